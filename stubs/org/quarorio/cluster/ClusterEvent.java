// Stand-in for the cluster platform's cluster event: this JVM is the only node of its cluster.
package org.quarorio.cluster;

public interface ClusterEvent {
  ClusterNode getNode();
}
