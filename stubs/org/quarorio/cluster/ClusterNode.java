// Stand-in for the cluster platform's node: this JVM is the only node of its cluster.
package org.quarorio.cluster;

public interface ClusterNode {
  String getId();
}
