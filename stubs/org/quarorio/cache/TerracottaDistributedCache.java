// Stand-in for the cluster platform's distributed cache: this JVM is the only node of its cluster.
package org.quarorio.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.quarorio.cluster.ClusterNode;
import org.quarorio.cluster.TerracottaClusterInfo;

public class TerracottaDistributedCache {

  // Keyed by portable key.
  private final Map<Object, Object> entries = new ConcurrentHashMap<Object, Object>();

  public void put(Object portableKey, Object value) {
    entries.put(portableKey, value);
  }

  // Each held key maps to this JVM's node; keys not held are left out.
  public Map<Object, Set<ClusterNode>> getNodesWithKeys(Set<?> keys) {
    Set<ClusterNode> nodes = Collections.singleton(new TerracottaClusterInfo().waitUntilNodeJoinsCluster());
    Map<Object, Set<ClusterNode>> result = new HashMap<Object, Set<ClusterNode>>();
    for (Object key : keys) {
      if (entries.containsKey(key)) {
        result.put(key, nodes);
      }
    }
    return result;
  }
}
