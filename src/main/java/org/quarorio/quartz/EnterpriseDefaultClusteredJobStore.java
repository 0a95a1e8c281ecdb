/*
 * Clustered job store that keeps trigger locality when a job is recovered. The recovery trigger it
 * builds fires immediately for the same job. When the trigger being recovered carried a node spec,
 * the new trigger is wrapped so that it carries the same spec.
 */
package org.quarorio.quartz;

import java.util.Date;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.locality.DelegatingLocalityTrigger;
import org.quartz.locality.LocalityTrigger;
import org.quartz.spi.OperableTrigger;

class EnterpriseDefaultClusteredJobStore extends DefaultClusteredJobStore {

  public EnterpriseDefaultClusteredJobStore(boolean synchWrite) {
    super(synchWrite);
  }

  @Override
  protected OperableTrigger createRecoveryTrigger(OperableTrigger recoveredTrigger, JobDetail jobDetail, String name) {
    // The recovery trigger fires now, in the scheduler's recovery group, for the same job.
    SimpleTriggerImpl recoveryTrigger = new SimpleTriggerImpl(name, Scheduler.DEFAULT_RECOVERY_GROUP, new Date());
    // The job name and group come from jobDetail's key, not from the recovered trigger.
    recoveryTrigger.setJobName(jobDetail.getKey().getName());
    recoveryTrigger.setJobGroup(jobDetail.getKey().getGroup());

    if (recoveredTrigger instanceof LocalityTrigger) {
      return new DelegatingLocalityTrigger(recoveryTrigger, ((LocalityTrigger) recoveredTrigger).getNodeSpec());
    } else {
      return recoveryTrigger;
    }
  }

}
