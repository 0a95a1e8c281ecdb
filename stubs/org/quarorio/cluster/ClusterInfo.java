// Stand-in for the cluster platform's cluster view: this JVM is the only node of its cluster.
package org.quarorio.cluster;

public interface ClusterInfo {
  void addClusterListener(ClusterListener listener);

  String getUniversallyUniqueClientID();
}
