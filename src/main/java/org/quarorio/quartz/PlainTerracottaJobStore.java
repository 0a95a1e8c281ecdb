/*
 * Adapts a ClusteredJobStore to Quartz's JobStore. Configuration arrives through setters.
 * initialize then builds the concrete store chosen by a subclass, configures it and starts it, and
 * every later JobStore call is forwarded to it unchanged. The setters must run before initialize,
 * because their values reach the store only there. Every forwarding method reads the field that
 * initialize sets. Subclasses supply only createNewJobStoreInstance, and this class adds no
 * locking of its own.
 */
package org.quarorio.quartz;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.SchedulerConfigException;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.JobStore;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.SchedulerSignaler;
import org.quartz.spi.TriggerFiredResult;

/**
 * The store that Quartz creates by class name. Its bean properties (org.quartz.jobStore.*) and the
 * scheduler's instance id, name and pool size are handed to the clustered store made in initialize.
 */
public abstract class PlainTerracottaJobStore<T extends ClusteredJobStore> implements JobStore {

  /**
   * Null until initialize succeeds, so any forwarding call made earlier throws
   * NullPointerException. It is volatile so that threads other than the one that ran initialize
   * see the store fully configured, since the assignment comes after every configuration call.
   */
  private volatile T clusteredJobStore;
  /**
   * Copied into the store in initialize, along with the two fields below; setter calls made after
   * that never reach the store.
   */
  private String     instanceId;
  private String     instanceName;
  private int        threadPoolSize;
  /**
   * Boxed so that null can mean the property was never set; in that case initialize leaves the
   * store's own value untouched.
   */
  private Long       misfireThreshold;
  private Long       estimatedTimeToReleaseAndAcquireTrigger;
  /**
   * Read only in initialize, where it is handed to createNewJobStoreInstance and so shapes how the
   * store is built.
   */
  private boolean    synchronousWrite;

  public PlainTerracottaJobStore() {
  }

  /**
   * initialize applies every collected setting to the returned store afterwards and then
   * initializes it, so this method only has to build the object.
   */
  protected abstract T createNewJobStoreInstance(boolean synchWrite);

  /**
   * Gives code in this package the concrete store; returns null before initialize has completed.
   */
  T getClusteredJobStore() {
    return clusteredJobStore;
  }

  /**
   * The long is autoboxed into the Long field, so after any call, even with zero, the value is
   * passed to the store.
   */
  public void setMisfireThreshold(long misfireThreshold) {
    this.misfireThreshold = misfireThreshold;
  }

  /**
   * Same rule as the misfire threshold: once set, the value is always passed on, and an unset one
   * leaves the store's value as it is.
   */
  public void setEstimatedTimeToReleaseAndAcquireTrigger(long estimate) {
    this.estimatedTimeToReleaseAndAcquireTrigger = estimate;
  }

  public void setSynchronousWrite(boolean synchronousWrite) {
    this.synchronousWrite = synchronousWrite;
  }

  /**
   * Only stored here; the value reaches the store when initialize runs.
   */
  @Override
  public void setInstanceId(String schedInstId) {
    this.instanceId = schedInstId;
  }

  @Override
  public void setInstanceName(String schedName) {
    this.instanceName = schedName;
  }

  @Override
  public void setThreadPoolSize(int poolSize) {
    this.threadPoolSize = poolSize;
  }

  /**
   * The order of steps matters. Settings go in before store.initialize so the store starts with
   * them, and the field is assigned last, so a store whose initialize throws is never published. A
   * failed first call leaves the field null.
   */
  @Override
  public void initialize(ClassLoadHelper loadHelper, SchedulerSignaler signaler) throws SchedulerConfigException {
    T store = createNewJobStoreInstance(synchronousWrite);
    store.setInstanceId(instanceId);
    store.setInstanceName(instanceName);
    store.setThreadPoolSize(threadPoolSize);
    // Skipped when the org.quartz.jobStore property was never given, so the store keeps whatever
    // it already holds.
    if (misfireThreshold != null) {
      store.setMisfireThreshold(misfireThreshold);
    }
    if (estimatedTimeToReleaseAndAcquireTrigger != null) {
      store.setEstimatedTimeToReleaseAndAcquireTrigger(estimatedTimeToReleaseAndAcquireTrigger);
    }
    store.initialize(loadHelper, signaler);
    this.clusteredJobStore = store;
  }

  /**
   * Scheduler lifecycle events go straight to the wrapped store; each one needs initialize to have
   * run.
   */
  @Override
  public void schedulerStarted() throws SchedulerException {
    clusteredJobStore.schedulerStarted();
  }

  @Override
  public void schedulerPaused() {
    clusteredJobStore.schedulerPaused();
  }

  @Override
  public void schedulerResumed() {
    clusteredJobStore.schedulerResumed();
  }

  @Override
  public void shutdown() {
    clusteredJobStore.shutdown();
  }

  /**
   * Reported by the wrapped store, unlike isClustered, which is fixed here.
   */
  @Override
  public boolean supportsPersistence() {
    return clusteredJobStore.supportsPersistence();
  }

  @Override
  public long getEstimatedTimeToReleaseAndAcquireTrigger() {
    return clusteredJobStore.getEstimatedTimeToReleaseAndAcquireTrigger();
  }

  /**
   * Always true, whatever the wrapped store is; the delegate is not asked.
   */
  @Override
  public boolean isClustered() {
    return true;
  }

  /**
   * From here on, each method passes its arguments, its result and any JobPersistenceException
   * straight through, so the wrapped store's rules on duplicates, replacement and missing keys
   * apply exactly as they are.
   */
  @Override
  public void storeJobAndTrigger(JobDetail newJob, OperableTrigger newTrigger) throws JobPersistenceException {
    clusteredJobStore.storeJobAndTrigger(newJob, newTrigger);
  }

  @Override
  public void storeJob(JobDetail newJob, boolean replaceExisting) throws JobPersistenceException {
    clusteredJobStore.storeJob(newJob, replaceExisting);
  }

  /**
   * The map pairs each job with its triggers; replace is passed through and is not interpreted
   * here.
   */
  @Override
  public void storeJobsAndTriggers(Map<JobDetail, List<Trigger>> triggersAndJobs, boolean replace)
      throws JobPersistenceException {
    clusteredJobStore.storeJobsAndTriggers(triggersAndJobs, replace);
  }

  @Override
  public boolean removeJob(JobKey jobKey) throws JobPersistenceException {
    return clusteredJobStore.removeJob(jobKey);
  }

  @Override
  public boolean removeJobs(List<JobKey> jobKeys) throws JobPersistenceException {
    return clusteredJobStore.removeJobs(jobKeys);
  }

  @Override
  public JobDetail retrieveJob(JobKey jobKey) throws JobPersistenceException {
    return clusteredJobStore.retrieveJob(jobKey);
  }

  @Override
  public void storeTrigger(OperableTrigger newTrigger, boolean replaceExisting) throws JobPersistenceException {
    clusteredJobStore.storeTrigger(newTrigger, replaceExisting);
  }

  @Override
  public boolean removeTrigger(TriggerKey triggerKey) throws JobPersistenceException {
    return clusteredJobStore.removeTrigger(triggerKey);
  }

  @Override
  public boolean removeTriggers(List<TriggerKey> triggerKeys) throws JobPersistenceException {
    return clusteredJobStore.removeTriggers(triggerKeys);
  }

  @Override
  public boolean replaceTrigger(TriggerKey triggerKey, OperableTrigger newTrigger) throws JobPersistenceException {
    return clusteredJobStore.replaceTrigger(triggerKey, newTrigger);
  }

  @Override
  public OperableTrigger retrieveTrigger(TriggerKey triggerKey) throws JobPersistenceException {
    return clusteredJobStore.retrieveTrigger(triggerKey);
  }

  @Override
  public boolean checkExists(JobKey jobKey) throws JobPersistenceException {
    return clusteredJobStore.checkExists(jobKey);
  }

  @Override
  public boolean checkExists(TriggerKey triggerKey) throws JobPersistenceException {
    return clusteredJobStore.checkExists(triggerKey);
  }

  /**
   * Removes jobs, triggers and calendars in the wrapped store, which is shared by every instance
   * using it.
   */
  @Override
  public void clearAllSchedulingData() throws JobPersistenceException {
    clusteredJobStore.clearAllSchedulingData();
  }

  /**
   * updateTriggers is passed on as given; this class never touches triggers itself.
   */
  @Override
  public void storeCalendar(String name, Calendar calendar, boolean replaceExisting, boolean updateTriggers)
      throws JobPersistenceException {
    clusteredJobStore.storeCalendar(name, calendar, replaceExisting, updateTriggers);
  }

  @Override
  public boolean removeCalendar(String calName) throws JobPersistenceException {
    return clusteredJobStore.removeCalendar(calName);
  }

  @Override
  public Calendar retrieveCalendar(String calName) throws JobPersistenceException {
    return clusteredJobStore.retrieveCalendar(calName);
  }

  @Override
  public int getNumberOfJobs() throws JobPersistenceException {
    return clusteredJobStore.getNumberOfJobs();
  }

  @Override
  public int getNumberOfTriggers() throws JobPersistenceException {
    return clusteredJobStore.getNumberOfTriggers();
  }

  @Override
  public int getNumberOfCalendars() throws JobPersistenceException {
    return clusteredJobStore.getNumberOfCalendars();
  }

  @Override
  public Set<JobKey> getJobKeys(GroupMatcher<JobKey> matcher) throws JobPersistenceException {
    return clusteredJobStore.getJobKeys(matcher);
  }

  @Override
  public Set<TriggerKey> getTriggerKeys(GroupMatcher<TriggerKey> matcher) throws JobPersistenceException {
    return clusteredJobStore.getTriggerKeys(matcher);
  }

  @Override
  public List<String> getJobGroupNames() throws JobPersistenceException {
    return clusteredJobStore.getJobGroupNames();
  }

  @Override
  public List<String> getTriggerGroupNames() throws JobPersistenceException {
    return clusteredJobStore.getTriggerGroupNames();
  }

  @Override
  public List<String> getCalendarNames() throws JobPersistenceException {
    return clusteredJobStore.getCalendarNames();
  }

  @Override
  public List<OperableTrigger> getTriggersForJob(JobKey jobKey) throws JobPersistenceException {
    return clusteredJobStore.getTriggersForJob(jobKey);
  }

  @Override
  public Trigger.TriggerState getTriggerState(TriggerKey triggerKey) throws JobPersistenceException {
    return clusteredJobStore.getTriggerState(triggerKey);
  }

  @Override
  public void pauseTrigger(TriggerKey triggerKey) throws JobPersistenceException {
    clusteredJobStore.pauseTrigger(triggerKey);
  }

  /**
   * The returned group names are whatever the wrapped store reports; this class keeps no
   * paused-group bookkeeping.
   */
  @Override
  public Collection<String> pauseTriggers(GroupMatcher<TriggerKey> matcher) throws JobPersistenceException {
    return clusteredJobStore.pauseTriggers(matcher);
  }

  @Override
  public void pauseJob(JobKey jobKey) throws JobPersistenceException {
    clusteredJobStore.pauseJob(jobKey);
  }

  @Override
  public Collection<String> pauseJobs(GroupMatcher<JobKey> groupMatcher) throws JobPersistenceException {
    return clusteredJobStore.pauseJobs(groupMatcher);
  }

  @Override
  public void resumeTrigger(TriggerKey triggerKey) throws JobPersistenceException {
    clusteredJobStore.resumeTrigger(triggerKey);
  }

  @Override
  public Collection<String> resumeTriggers(GroupMatcher<TriggerKey> matcher) throws JobPersistenceException {
    return clusteredJobStore.resumeTriggers(matcher);
  }

  @Override
  public Set<String> getPausedTriggerGroups() throws JobPersistenceException {
    return clusteredJobStore.getPausedTriggerGroups();
  }

  @Override
  public void resumeJob(JobKey jobKey) throws JobPersistenceException {
    clusteredJobStore.resumeJob(jobKey);
  }

  @Override
  public Collection<String> resumeJobs(GroupMatcher<JobKey> matcher) throws JobPersistenceException {
    return clusteredJobStore.resumeJobs(matcher);
  }

  /**
   * Like the group methods above, this acts on the wrapped store's data, not on any state held
   * here.
   */
  @Override
  public void pauseAll() throws JobPersistenceException {
    clusteredJobStore.pauseAll();
  }

  @Override
  public void resumeAll() throws JobPersistenceException {
    clusteredJobStore.resumeAll();
  }

  /**
   * Start of Quartz's firing cycle. The scheduler thread acquires up to maxCount triggers due no
   * later than noLaterThan plus timeWindow. It then passes them to triggersFired, or hands each
   * one back through releaseAcquiredTrigger.
   */
  @Override
  public List<OperableTrigger> acquireNextTriggers(long noLaterThan, int maxCount, long timeWindow)
      throws JobPersistenceException {
    return clusteredJobStore.acquireNextTriggers(noLaterThan, maxCount, timeWindow);
  }

  /**
   * Returns an acquired trigger that will not be fired, so the wrapped store can offer it again.
   */
  @Override
  public void releaseAcquiredTrigger(OperableTrigger trigger) throws JobPersistenceException {
    clusteredJobStore.releaseAcquiredTrigger(trigger);
  }

  /**
   * Acquired triggers come back here just before their jobs run; the results are the wrapped
   * store's, one per trigger.
   */
  @Override
  public List<TriggerFiredResult> triggersFired(List<OperableTrigger> triggers) throws JobPersistenceException {
    return clusteredJobStore.triggersFired(triggers);
  }

  /**
   * Called after the job has run, with the instruction the trigger gave; this closes the cycle
   * begun by acquireNextTriggers.
   */
  @Override
  public void triggeredJobComplete(OperableTrigger trigger, JobDetail jobDetail,
                                   Trigger.CompletedExecutionInstruction triggerInstCode) throws JobPersistenceException {
    clusteredJobStore.triggeredJobComplete(trigger, jobDetail, triggerInstCode);
  }
}
