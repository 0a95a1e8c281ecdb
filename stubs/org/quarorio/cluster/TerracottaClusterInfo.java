// Stand-in for the cluster platform's cluster view: this JVM is the only node of its cluster.
package org.quarorio.cluster;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class TerracottaClusterInfo implements ClusterInfo {

  // Fixed for the JVM's whole life; the node id is the client id.
  private static final String ID = UUID.randomUUID().toString();
  private static final ClusterNode NODE = () -> ID;

  @Override
  public void addClusterListener(ClusterListener listener) {
    // One node: no joins or leaves to report.
  }

  @Override
  public String getUniversallyUniqueClientID() {
    return ID;
  }

  public ClusterNode waitUntilNodeJoinsCluster() {
    return NODE;
  }

  public ClusterTopology getClusterTopology() {
    return () -> Collections.singleton(NODE);
  }

  public interface ClusterTopology {
    Collection<ClusterNode> getNodes();
  }
}
