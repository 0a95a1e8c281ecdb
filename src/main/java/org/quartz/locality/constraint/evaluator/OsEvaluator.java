/*
 * Publishes this instance's os.name to the shared map once, at initialize. suitedNodes matches an
 * OsConstraint against every instance's stored name.
 */
package org.quartz.locality.constraint.evaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentMap;

import org.quartz.locality.constraint.OsConstraint;

/**
 * Keeps each instance's os.name.
 */
public class OsEvaluator implements Evaluator<OsConstraint>, PersistentEvaluator<String> {

  private ConcurrentMap<String, String> storage;

  @Override
  public void initialize(String localNode, ConcurrentMap<String, String> storage) {
    // The local id is not kept, because this value never changes after initialize.
    this.storage = storage;
    storage.put(localNode, System.getProperty("os.name"));
  }

  @Override
  public boolean matches(OsConstraint constraint) {
    return true;
  }

  @Override
  public List<String> suitedNodes(OsConstraint constraint) {
    List<String> nodes = new ArrayList<String>();
    for (Entry<String, String> entry : storage.entrySet()) {
      // An exact, case-sensitive comparison of the whole name.
      if (entry.getValue().equals(constraint.getOs())) {
        nodes.add(entry.getKey());
      }
    }
    return nodes;
  }

  @Override
  public void verify(OsConstraint constraint) {
  }

}
