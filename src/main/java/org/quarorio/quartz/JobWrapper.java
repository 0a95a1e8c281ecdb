/*
 * Holds one Quartz JobDetail; toString prints its key, for example "Job group.name".
 */
package org.quarorio.quartz;

import org.quartz.JobDetail;

class JobWrapper {

  private final JobDetail jobDetail;

  JobWrapper(JobDetail jobDetail) {
    this.jobDetail = jobDetail;
  }

  JobDetail getJobDetail() {
    return jobDetail;
  }

  @Override
  public String toString() {
    return "Job " + jobDetail.getKey();
  }
}
