/*
 * Checks that EhcacheEvaluator turns the cluster nodes holding a cache's keys into scheduler
 * instance ids, using the node-to-instance map it is given. Key 1 is put into "manager"/"cache"
 * and this JVM's node id is mapped to "holder". The test then expects "holder" for that cache,
 * nothing for "otherCache", and nothing once the map is emptied.
 */
package org.quarorio.modules.ehcache.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.Test;
import org.quartz.locality.constraint.EhcacheConstraint;
import org.quarorio.cluster.TerracottaClusterInfo;

public class EhcacheEvaluatorTest {

  @Test
  public void ranksInstancesWhoseNodeHoldsTheKeys() {
    TerracottaClusteredInstanceFactory.getExistingStore("manager", "cache").put(1, "one");
    ConcurrentMap<String, String> nodeIdToInstanceId = new ConcurrentHashMap<String, String>();
    // waitUntilNodeJoinsCluster yields this JVM's node, which is the node that just stored key 1,
    // so its id is the one expected to be reported.
    nodeIdToInstanceId.put(new TerracottaClusterInfo().waitUntilNodeJoinsCluster().getId(), "holder");
    EhcacheEvaluator evaluator = new EhcacheEvaluator(nodeIdToInstanceId);

    assertEquals(Collections.singletonList("holder"), evaluator.suitedNodes(new EhcacheConstraint("manager", "cache", 1, "1", 2)));
    assertTrue(evaluator.suitedNodes(new EhcacheConstraint("manager", "otherCache", 1)).isEmpty());
    // The evaluator reads the map it was built with, so clearing it after construction changes the
    // next result.
    nodeIdToInstanceId.clear();
    assertTrue("nodes without an instance are dropped", evaluator.suitedNodes(new EhcacheConstraint("manager", "cache", 1)).isEmpty());
  }
}
