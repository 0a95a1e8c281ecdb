/*
 * Job store contract that also receives cluster membership events and accepts misfire and trigger
 * acquisition timing settings.
 */
package org.quarorio.quartz;

import org.quartz.spi.JobStore;
import org.quarorio.cluster.ClusterListener;

interface ClusteredJobStore extends JobStore, ClusterListener {

  void setMisfireThreshold(long misfireThreshold);

  void setEstimatedTimeToReleaseAndAcquireTrigger(long estimate);

}
