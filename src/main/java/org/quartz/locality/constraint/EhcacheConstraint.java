/*
 * Names a cache by its manager and cache name, together with the keys that matter. All three
 * values are stored exactly as passed to the constructor.
 */
package org.quartz.locality.constraint;

import java.util.Arrays;
import java.util.List;

/**
 * Prefers the nodes holding most of the given keys of a cache.
 */
public class EhcacheConstraint extends Constraint {

  private final String cacheManagerName;
  private final String cacheName;
  private final List<Object> keys;

  public EhcacheConstraint(String cacheManagerName, String cacheName, Object... keys) {
    this.cacheManagerName = cacheManagerName;
    this.cacheName = cacheName;
    // A fixed-size list view of the varargs array; passing no keys gives an empty list.
    this.keys = Arrays.asList(keys);
  }

  public String getCacheManagerName() {
    return cacheManagerName;
  }

  public String getCacheName() {
    return cacheName;
  }

  public List<Object> getKeys() {
    return keys;
  }

}
