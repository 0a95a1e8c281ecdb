// Stand-in for the cluster platform's clustered store factory: this JVM is the only node of its cluster.
package org.quarorio.modules.ehcache.store;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TerracottaClusteredInstanceFactory {

  // One store per (cacheManagerName, cacheName), made on first use.
  private static final ConcurrentMap<List<String>, ClusteredStore> STORES = new ConcurrentHashMap<List<String>, ClusteredStore>();

  public static ClusteredStore getExistingStore(String cacheManagerName, String cacheName) {
    return STORES.computeIfAbsent(Arrays.asList(cacheManagerName, cacheName), k -> new ClusteredStore());
  }
}
