// Stand-in for the cluster platform's cluster listener: this JVM is the only node of its cluster.
package org.quarorio.cluster;

public interface ClusterListener {
  void nodeJoined(ClusterEvent event);

  void nodeLeft(ClusterEvent event);

  void operationsEnabled(ClusterEvent event);

  void operationsDisabled(ClusterEvent event);
}
