// Stand-in for the cluster platform's lock types: this JVM is the only node of its cluster.
package org.quarorio.locking;

public enum LockType {
  WRITE
}
