// Stand-in for the cluster platform's clustered cache store: this JVM is the only node of its cluster.
package org.quarorio.modules.ehcache.store;

import org.quarorio.cache.TerracottaDistributedCache;

public class ClusteredStore {

  private final TerracottaDistributedCache cache = new TerracottaDistributedCache();

  public Object generatePortableKeyFor(Object key) {
    return String.valueOf(key);
  }

  public Backend getBackend() {
    return () -> cache;
  }

  public void put(Object key, Object value) {
    cache.put(generatePortableKeyFor(key), value);
  }

  public interface Backend {
    TerracottaDistributedCache getTerracottaDistributedCache();
  }
}
