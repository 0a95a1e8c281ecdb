/*
 * initialize hands over this instance's id and the shared map; implementations write their own
 * entry under that id and read every entry.
 */
package org.quartz.locality.constraint.evaluator;

import java.io.Serializable;
import java.util.concurrent.ConcurrentMap;

/**
 * An evaluator whose values live in a storage shared by all instances, each under its instance id.
 */
public interface PersistentEvaluator<V extends Serializable> {

  void initialize(String localNode, ConcurrentMap<String, V> storage);

}
