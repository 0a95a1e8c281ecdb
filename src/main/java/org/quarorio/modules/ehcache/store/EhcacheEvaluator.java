/*
 * Ranks scheduler instances by how many of a constraint's cache keys their cluster node holds.
 * suitedNodes turns the keys into portable keys of the named clustered store and asks the
 * Terracotta distributed cache which nodes hold each one. It tallies the distinct keys per node in
 * Occurrence objects, sorts them with the most keys first, and maps each node id to a scheduler
 * instance id through the shared map. matches accepts every constraint, and verify checks nothing.
 */
package org.quarorio.modules.ehcache.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.quartz.locality.constraint.EhcacheConstraint;
import org.quartz.locality.constraint.evaluator.Evaluator;
import org.quarorio.cache.TerracottaDistributedCache;
import org.quarorio.cluster.ClusterNode;

public class EhcacheEvaluator implements Evaluator<EhcacheConstraint> {

  /**
   * Shared map from cluster node id to scheduler instance id; a node with no entry here is left
   * out of the suitedNodes result.
   */
  private final ConcurrentMap<String, String> nodeIdToInstanceId;

  public EhcacheEvaluator(final ConcurrentMap<String, String> nodeIdToInstanceId) {
    this.nodeIdToInstanceId = nodeIdToInstanceId;
  }

  @Override
  public boolean matches(EhcacheConstraint constraint) {
    return true;
  }

  @Override
  public List<String> suitedNodes(EhcacheConstraint constraint) {
    //Retrieve the clustered store
    ClusteredStore store = getClusteredStore(constraint.getCacheManagerName(), constraint.getCacheName());

    //build the result
    Map<ClusterNode, Occurrence> counter = new HashMap<ClusterNode, Occurrence>();

    // A set, so keys that map to the same portable key are looked up only once.
    Set<String> portableKeys = new HashSet<String>();

    //Retrieve the portable keys
    for (Object key: constraint.getKeys()) {
      // Each portable key must be a String, or this cast throws ClassCastException.
      portableKeys.add((String)store.generatePortableKeyFor(key));
    }

    //clustered with Terracotta so this is the hook we need to find who has a copy of the keys
    TerracottaDistributedCache terracottaDistributedCache = store.getBackend().getTerracottaDistributedCache();

    //retrieve
    Map<Object, Set<ClusterNode>> rawResult = terracottaDistributedCache.getNodesWithKeys(portableKeys);

    //build the occurrences
    for (Map.Entry<Object, Set<ClusterNode>> entry : rawResult.entrySet()) {
      for (ClusterNode clusterNode : entry.getValue()) {
        // Example: with keys a, b and c, where node N1 holds a and b and node N2 holds c, N1 ends
        // with count 2 and N2 with count 1.
        Occurrence occurrence = counter.get(clusterNode);
        if (occurrence == null) {
          occurrence = new Occurrence(clusterNode);

          counter.put(occurrence.getClusterNode(), occurrence);
        }

        occurrence.addKey(entry.getKey());
      }
    }

    //order it
    List<Occurrence> sortedResult = new ArrayList<Occurrence>(counter.values());
    // Sorts by count, highest first, so N1 above comes before N2; nodes with equal counts keep the
    // unspecified iteration order of the HashMap.
    Collections.sort(sortedResult);

    //now switch to Quartz beast
    List<String> result = new ArrayList<String>();

    for (Occurrence occurrence : sortedResult) {
      String instanceId = nodeIdToInstanceId.get(occurrence.getClusterNode().getId());
      if (instanceId != null) {
        result.add(instanceId);
      }
    }

    //return
    return result;
  }

  @Override
  public void verify(EhcacheConstraint constraint) {
  }

  private ClusteredStore getClusteredStore(String cacheManagerName, String cacheName) {
    return TerracottaClusteredInstanceFactory.getExistingStore(cacheManagerName, cacheName);
  }

  private static final class Occurrence implements Comparable<Occurrence> {

    private final ClusterNode clusterNode;
    private final Set<Object> keys = new HashSet<Object>();

    private Occurrence(ClusterNode clusterNode) {
      this.clusterNode = clusterNode;
    }

    public boolean addKey(Object key) {
      return keys.add(key);
    }

    public Integer getCount() {
      return keys.size();
    }

    public ClusterNode getClusterNode() {
      return clusterNode;
    }

    @Override
    public int compareTo(Occurrence o) {
      // The operands are reversed on purpose: comparing the other count to this one sorts the
      // largest count first.
      return o.getCount().compareTo(getCount());
    }
  }
}
