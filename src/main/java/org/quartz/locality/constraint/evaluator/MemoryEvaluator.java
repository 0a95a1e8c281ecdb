/*
 * Publishes this instance's free heap to the shared map, first at initialize and then every PERIOD
 * milliseconds. suitedNodes picks the nodes whose last published value reaches a MemoryConstraint.
 */
package org.quartz.locality.constraint.evaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentMap;

import org.quartz.locality.constraint.MemoryConstraint;

/**
 * Keeps each instance's available memory, refreshed every few seconds.
 */
public class MemoryEvaluator extends EvaluatorTimerTask implements Evaluator<MemoryConstraint>, PersistentEvaluator<Long> {

  private static final long PERIOD = 5000;

  private String localNode;
  private ConcurrentMap<String, Long> storage;

  @Override
  public void initialize(String localNode, ConcurrentMap<String, Long> storage) {
    this.localNode = localNode;
    this.storage = storage;
    // Runs once right away so the entry exists before the first timer tick, which comes 5000 ms
    // later.
    run();
    startMonitoring(PERIOD);
  }

  @Override
  public void run() {
    Runtime runtime = Runtime.getRuntime();
    // The headroom is max heap minus used heap. For example, max 1024, total 512 and free 128 give
    // 1024 - 384 = 640.
    storage.put(localNode, runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()));
  }

  @Override
  public boolean matches(MemoryConstraint constraint) {
    return true;
  }

  @Override
  public List<String> suitedNodes(MemoryConstraint constraint) {
    List<String> nodes = new ArrayList<String>();
    for (Entry<String, Long> entry : storage.entrySet()) {
      // Inclusive, and based on values that may be up to one period old for each node.
      if (entry.getValue() >= constraint.getBytes()) {
        nodes.add(entry.getKey());
      }
    }
    return nodes;
  }

  @Override
  public void verify(MemoryConstraint constraint) {
  }

}
