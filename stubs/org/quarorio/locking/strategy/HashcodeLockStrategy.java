// Stand-in for the cluster platform's lock strategy: this JVM is the only node of its cluster.
package org.quarorio.locking.strategy;

public class HashcodeLockStrategy {
}
