/*
 * Terracotta job store whose clustered store is an EnterpriseClusteredJobStore. It also acts as a
 * job listener and forwards each job callback to that store, so the store's count of free threads
 * follows job executions.
 */
package org.quarorio.quartz;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

public class EnterprisePlainTerracottaJobStore extends PlainTerracottaJobStore<EnterpriseClusteredJobStore> implements
    JobListener {

  @Override
  protected EnterpriseClusteredJobStore createNewJobStoreInstance(boolean synchWrite) {
    return new EnterpriseClusteredJobStore(synchWrite);
  }

  @Override
  public String getName() {
    // The class name serves as this listener's name.
    return getClass().getName();
  }

  @Override
  public void jobToBeExecuted(JobExecutionContext context) {
    // The clustered store does nothing here, because it already counted the thread when the
    // trigger was acquired.
    getClusteredJobStore().jobToBeExecuted(context);
  }

  @Override
  public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
    getClusteredJobStore().jobWasExecuted(context, jobException);
  }

  @Override
  public void jobExecutionVetoed(JobExecutionContext context) {
    // A vetoed job took a thread when its trigger was acquired, and gives it back here.
    getClusteredJobStore().jobWasExecuted(context, null);
  }

}
