// Stand-in for the cluster platform's distributed queue: this JVM is the only node of its cluster.
package org.quarorio.collections;

import java.util.concurrent.LinkedBlockingQueue;

public class ConcurrentBlockingQueue<E> extends LinkedBlockingQueue<E> {

  public ConcurrentBlockingQueue(int capacity) {
    super(capacity);
  }
}
