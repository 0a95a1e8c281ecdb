// Stand-in for the cluster platform's distributed map: this JVM is the only node of its cluster.
package org.quarorio.collections;

import java.util.concurrent.ConcurrentHashMap;

import org.quarorio.locking.LockType;
import org.quarorio.locking.strategy.HashcodeLockStrategy;

public class ConcurrentDistributedMap<K, V> extends ConcurrentHashMap<K, V> {

  public ConcurrentDistributedMap() {
  }

  public ConcurrentDistributedMap(LockType lockType, HashcodeLockStrategy lockStrategy, int concurrency) {
  }
}
