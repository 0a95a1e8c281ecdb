/*
 * Tracks free worker threads per instance in the shared map. initialize writes this instance's
 * starting count, and threadAcquired and threadReleased adjust only that entry. suitedNodes scans
 * every instance's entry.
 */
package org.quartz.locality.constraint.evaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentMap;

import org.quartz.locality.constraint.CpuConstraint;

/**
 * Keeps each instance's count of free threads.
 */
public class CpuEvaluator implements Evaluator<CpuConstraint>, PersistentEvaluator<Integer> {

  private final int availableThreads;
  private String localNode;
  private ConcurrentMap<String, Integer> storage;

  public CpuEvaluator(int availableThreads) {
    this.availableThreads = availableThreads;
  }

  @Override
  public void initialize(String localNode, ConcurrentMap<String, Integer> storage) {
    this.localNode = localNode;
    this.storage = storage;
    // Overwrites any value already stored under this id with the full count.
    storage.put(localNode, availableThreads);
  }

  public void threadAcquired() {
    add(-1);
  }

  public void threadReleased() {
    add(1);
  }

  /**
   * Compare-and-set loop: replace succeeds only if the value is still the one read, so concurrent
   * changes are not lost. For example, acquiring with 4 free reads 4, writes 3, and retries if
   * another writer got in first.
   */
  private void add(int delta) {
    Integer current;
    do {
      current = storage.get(localNode);
    } while (!storage.replace(localNode, current, current + delta));
  }

  public int getAvailableThreads() {
    return storage.get(localNode);
  }

  /**
   * True when this instance has more free threads than triggers waiting in its bucket.
   */
  public boolean hasAvailableThread(int bucketSize) {
    // Strict comparison: 3 free threads with 3 waiting triggers gives false.
    return getAvailableThreads() > bucketSize;
  }

  public boolean hasAvailableThread(String instanceId) {
    Integer threads = storage.get(instanceId);
    // An unknown instance id gives false.
    return threads != null && threads > 0;
  }

  @Override
  public boolean matches(CpuConstraint constraint) {
    return true;
  }

  @Override
  public List<String> suitedNodes(CpuConstraint constraint) {
    List<String> nodes = new ArrayList<String>();
    for (Entry<String, Integer> entry : storage.entrySet()) {
      // Inclusive, so a node with exactly 2 free threads satisfies CpuConstraint(2).
      if (entry.getValue() >= constraint.getThreads()) {
        nodes.add(entry.getKey());
      }
    }
    return nodes;
  }

  @Override
  public void verify(CpuConstraint constraint) {
  }

}
