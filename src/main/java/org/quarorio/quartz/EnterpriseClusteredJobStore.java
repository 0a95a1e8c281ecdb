/*
 * Adds trigger locality to a clustered Quartz job store by combining a wrapped store with a
 * LocalityHandler. Almost every job, trigger and calendar call goes straight to the wrapped store.
 * Stores of LocalityAware jobs and triggers are first checked by the handler, and
 * acquireNextTriggers splits firing between triggers held locally and triggers the handler may
 * dispatch. The handler also counts free worker threads: a thread is taken when a trigger is
 * acquired and given back when its job was executed or the trigger is released. Steps that touch
 * both the handler's trigger sets and the store run under the store's lock.
 */
package org.quarorio.quartz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.SchedulerConfigException;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.locality.LocalityAware;
import org.quartz.locality.LocalityException;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.SchedulerSignaler;
import org.quartz.spi.TriggerFiredResult;
import org.quarorio.cluster.ClusterEvent;
import org.quarorio.cluster.ClusterInfo;
import org.quarorio.cluster.TerracottaClusterInfo;

class EnterpriseClusteredJobStore implements ClusteredJobStore {

  /**
   * The wrapped store; its lock and unlock guard every step here that changes both the handler's
   * trigger sets and this store.
   */
  private final DefaultClusteredJobStore realStore;
  private final LocalityHandler          localityHandler;
  /**
   * Read once at construction: locality checks on store run unless the system property
   * org.quarorio.quartz.locality.test.skip is the string true, case ignored.
   */
  private final boolean                  verifyLocalityOnStore  = !Boolean.getBoolean("org.quarorio.quartz.locality.test.skip");

  /**
   * Set by setInstanceId; it is used to mark failed dispatches as ERROR and is handed to the
   * handler in initialize.
   */
  private transient volatile String         schedulerInstanceId;
  private transient volatile LoggerWrapper  logger;

  public EnterpriseClusteredJobStore(boolean synchWrite) {
    this.realStore = new EnterpriseDefaultClusteredJobStore(synchWrite);
    this.localityHandler = new LocalityHandler();
  }

  @Override
  public void initialize(ClassLoadHelper loadHelper, SchedulerSignaler schedulerSignaler) throws SchedulerConfigException {
    // The wrapped store is initialized first, so the handler receives a ready store and is told of
    // triggers the store drops from its candidate firing list; the handler gets the instance id as
    // it stands at this call.
    realStore.initialize(loadHelper, schedulerSignaler);
    realStore.setTriggerRemovedFromCandidateFiringListHandler(localityHandler);
    localityHandler.initialize(schedulerSignaler, realStore, schedulerInstanceId);
  }

  @Override
  public List<OperableTrigger> acquireNextTriggers(long noLaterThan, int maxCount, long timeWindow)
      throws JobPersistenceException {
    // Each pass holds the store lock. Local triggers come first; then general triggers are fetched
    // in rounds, and each one is either dispatched by the handler or acquired here. A pass that
    // dispatched nothing returns what it has; otherwise the loop retries only when nothing was
    // acquired.
    final List<OperableTrigger> result = new ArrayList<OperableTrigger>();

    do {
      realStore.lock();
      try {
        TimeTriggerSet localTriggers = localityHandler.getLocalTriggers();
        // Local triggers are taken first, up to the smaller of maxCount and the locally free
        // threads.
        List<TriggerWrapper> local = realStore
            .getNextTriggerWrappers(localTriggers, noLaterThan, Math.min(maxCount, localityHandler
                .getLocallyAvailableThreads()), timeWindow);
        for (TriggerWrapper tw : local) {
          // Takes one locally available thread; releaseAcquiredTrigger or jobWasExecuted gives it
          // back.
          localityHandler.jobToBeExecuted();
          result.add(realStore.markAndCloneTrigger(tw));
        }

        // Returning inside try still runs the finally block, so the lock is released.
        if (result.size() == maxCount) { return result; }

        int numDispatchLoopRuns = 0;
        int numDispatches = 0;
        boolean foundDispatchables;
        // Rounds continue while the last fetch found wrappers, the result isn't full, and fewer
        // than maxCount + 1 rounds have run; with maxCount 3 that is at most 4 rounds, which
        // bounds the loop when every fetched trigger is dispatched.
        do {
          numDispatchLoopRuns++;
          // Asks only for the free slots: with maxCount 5 and 2 local triggers already taken, at
          // most 3 wrappers are fetched.
          List<TriggerWrapper> triggerWrappers = realStore.getNextTriggerWrappers(noLaterThan, maxCount - result.size(),
                                                                                timeWindow);
          foundDispatchables = !triggerWrappers.isEmpty();
          for (TriggerWrapper tw : triggerWrappers) {
            try {
              // false means the trigger stays with this instance and is acquired like a local one;
              // true means the handler took it, so it is not returned here.
              boolean dispatched = localityHandler.dispatch(tw, realStore.getJob(tw.getJobKey()));
              if (!dispatched) {
                localityHandler.jobToBeExecuted();
                result.add(realStore.markAndCloneTrigger(tw));
              } else {
                numDispatches++;
              }
            } catch (LocalityException le) {
              // A trigger whose locality can't be handled is set to ERROR for this instance
              // instead of failing the whole acquisition.
              tw.setState(TriggerState.ERROR, schedulerInstanceId);
            }
          }
        } while (foundDispatchables && (numDispatchLoopRuns < maxCount + 1) && result.size() < maxCount);

        // With no dispatch, even an empty result is returned at once; a retry happens only when
        // triggers were dispatched and nothing was acquired.
        if (numDispatches == 0) return result;
      } finally {
        realStore.unlock();
      }
    } while (waitAndRetryNeeded(result));

    return result;
  }

  private boolean waitAndRetryNeeded(List<OperableTrigger> result) {
    // Any acquired trigger ends the retry loop; an empty result sleeps 100 ms and asks for another
    // pass, which runs only after the lock was released.
    if (!result.isEmpty()) { return false; }

    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
      // Restores the interrupt status; the method still reports that a retry is needed.
      Thread.currentThread().interrupt();
    }

    return true;
  }

  @Override
  public void setMisfireThreshold(long misfireThreshold) {
    realStore.setMisfireThreshold(misfireThreshold);
  }

  @Override
  public void setEstimatedTimeToReleaseAndAcquireTrigger(long estimate) {
    realStore.setEstimatedTimeToReleaseAndAcquireTrigger(estimate);
  }

  @Override
  public void setThreadPoolSize(int size) {
    // Feeds the handler's thread count, which caps how many local triggers one acquisition takes;
    // the wrapped store is not told the size.
    localityHandler.setAvailableThreads(size);
  }

  public void nodeJoined(ClusterEvent clusterEvent) {
  }

  /**
   * Needs to be atomic.
   */
  public void nodeLeft(final ClusterEvent clusterEvent) {
    final String nodeLeft = clusterEvent.getNode().getId();
    // A node the handler doesn't know is ignored without taking the lock.
    if (localityHandler.isClusterNodeKnown(nodeLeft)) {
      try {
        realStore.lock();
      } catch (JobPersistenceException e) {
        // If the lock can't be taken, the event is logged and dropped.
        getLog().error("Job store is disabled, not processing nodeLeft() for " + nodeLeft, e);
        return;
      }

      try {
        localityHandler.nodeLeft(clusterEvent, realStore);
      } finally {
        realStore.unlock();
      }
    }
  }

  public void operationsEnabled(ClusterEvent clusterEvent) {
  }

  public void operationsDisabled(ClusterEvent clusterEvent) {
  }

  @Override
  public void schedulerStarted() throws SchedulerException {
    ClusterInfo dsoCluster = new TerracottaClusterInfo();
    // Registers this store for cluster events, which is how nodeLeft gets called.
    dsoCluster.addClusterListener(this);

    realStore.schedulerStarted();
    // The triggers the handler holds for paused instances go back into the wrapped store only when
    // switchStatus returns true.
    if (localityHandler.switchStatus(LocalityHandler.InstanceStatus.STARTED)) {
      rescheduleLocalTriggersFromPausedInstances();
    }
  }

  @Override
  public void schedulerPaused() {
    realStore.schedulerPaused();
    if (localityHandler.switchStatus(LocalityHandler.InstanceStatus.PAUSED)) {
      try {
        // Moves every local trigger back to the wrapped store; the checked exception is wrapped
        // because this method declares none.
        rescheduleLocalTriggers();
      } catch (JobPersistenceException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public void schedulerResumed() {
    realStore.schedulerResumed();
    if (localityHandler.switchStatus(LocalityHandler.InstanceStatus.STARTED)) {
      try {
        rescheduleLocalTriggersFromPausedInstances();
      } catch (JobPersistenceException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void rescheduleLocalTriggers() throws JobPersistenceException {
    realStore.lock();
    try {
      TimeTriggerSet localTriggers = localityHandler.getLocalTriggers();
      TriggerWrapper triggerWrapper;
      // Drains the set: removeFirst returns null once it is empty, and each removed wrapper is put
      // back into the wrapped store.
      while ((triggerWrapper = localTriggers.removeFirst()) != null) {
        realStore.injectTriggerWrapper(triggerWrapper);
      }
    } finally {
      realStore.unlock();
    }
  }

  private void rescheduleLocalTriggersFromPausedInstances() throws JobPersistenceException {
    realStore.lock();
    try {
      // Every set the handler keeps for paused instances is drained the same way.
      for (TimeTriggerSet timeTriggerSet : localityHandler.getTriggersForPausedInstances()) {
        TriggerWrapper triggerWrapper;
        while ((triggerWrapper = timeTriggerSet.removeFirst()) != null) {
          realStore.injectTriggerWrapper(triggerWrapper);
        }
      }
    } finally {
      realStore.unlock();
    }
  }

  @Override
  public void shutdown() {
    // The handler shuts down first, while the wrapped store is still running.
    localityHandler.shutdown(realStore);
    realStore.shutdown();
  }

  public boolean supportsPersistence() {
    return realStore.supportsPersistence();
  }

  @Override
  public long getEstimatedTimeToReleaseAndAcquireTrigger() {
    return realStore.getEstimatedTimeToReleaseAndAcquireTrigger();
  }

  public boolean isClustered() {
    return realStore.isClustered();
  }

  @Override
  public void storeJobAndTrigger(JobDetail newJob, OperableTrigger newTrigger) throws ObjectAlreadyExistsException,
      JobPersistenceException {
    // The checks run before the wrapped store is called, so a check that throws leaves nothing
    // stored.
    if (verifyLocalityOnStore) {
      if (newJob instanceof LocalityAware) {
        localityHandler.verify((LocalityAware) newJob);
      }
      if (newTrigger instanceof LocalityAware) {
        localityHandler.verify((LocalityAware) newTrigger);
      }
    }
    realStore.storeJobAndTrigger(newJob, newTrigger);
  }

  @Override
  public void storeJob(JobDetail newJob, boolean replaceExisting) throws ObjectAlreadyExistsException,
      JobPersistenceException {
    if (verifyLocalityOnStore) {
      if (newJob instanceof LocalityAware) {
        localityHandler.verify((LocalityAware) newJob);
      }
    }
    realStore.storeJob(newJob, replaceExisting);
  }

  @Override
  public boolean removeJob(JobKey jobKey) throws JobPersistenceException {
    return realStore.removeJob(jobKey);
  }

  @Override
  public boolean removeJobs(List<JobKey> jobKeys) throws JobPersistenceException {
    return realStore.removeJobs(jobKeys);
  }

  @Override
  public boolean removeTriggers(List<TriggerKey> triggerKeys) throws JobPersistenceException {
    return realStore.removeTriggers(triggerKeys);
  }

  @Override
  public void storeJobsAndTriggers(Map<JobDetail, List<Trigger>> triggersAndJobs, boolean replace)
      throws ObjectAlreadyExistsException, JobPersistenceException {
    if (verifyLocalityOnStore) {
      // Every job and trigger in the map is checked before any of them is stored.
      for (Map.Entry<JobDetail, List<Trigger>> entry : triggersAndJobs.entrySet()) {
        if (entry.getKey() instanceof LocalityAware) {
          localityHandler.verify((LocalityAware) entry.getKey());
        }

        for (Trigger trigger : entry.getValue()) {
          if (trigger instanceof LocalityAware) {
            localityHandler.verify((LocalityAware) trigger);
          }
        }
      }
    }
    realStore.storeJobsAndTriggers(triggersAndJobs, replace);
  }

  @Override
  public JobDetail retrieveJob(JobKey jobKey) throws JobPersistenceException {
    return realStore.retrieveJob(jobKey);
  }

  @Override
  public void storeTrigger(OperableTrigger newTrigger, boolean replaceExisting) throws ObjectAlreadyExistsException,
      JobPersistenceException {
    if (verifyLocalityOnStore) {
      if (newTrigger instanceof LocalityAware) {
        localityHandler.verify((LocalityAware) newTrigger);
      }
    }
    realStore.storeTrigger(newTrigger, replaceExisting);
  }

  @Override
  public boolean removeTrigger(TriggerKey triggerKey) throws JobPersistenceException {
    return realStore.removeTrigger(triggerKey);
  }

  @Override
  public boolean replaceTrigger(TriggerKey triggerKey, OperableTrigger newTrigger) throws JobPersistenceException {
    return realStore.replaceTrigger(triggerKey, newTrigger);
  }

  @Override
  public OperableTrigger retrieveTrigger(TriggerKey triggerKey) throws JobPersistenceException {
    return realStore.retrieveTrigger(triggerKey);
  }

  @Override
  public boolean checkExists(JobKey jobKey) throws JobPersistenceException {
    return realStore.checkExists(jobKey);
  }

  @Override
  public boolean checkExists(TriggerKey triggerKey) throws JobPersistenceException {
    return realStore.checkExists(triggerKey);
  }

  @Override
  public void clearAllSchedulingData() throws JobPersistenceException {
    realStore.lock();
    try {
      // Both are cleared under one lock, so an acquisition, which takes the same lock, sees either
      // both cleared or neither.
      localityHandler.clearAllBuckets();
      realStore.clearAllSchedulingData();
    } finally {
      realStore.unlock();
    }

  }

  @Override
  public void storeCalendar(String name, Calendar calendar, boolean replaceExisting, boolean updateTriggers)
      throws ObjectAlreadyExistsException, JobPersistenceException {
    realStore.storeCalendar(name, calendar, replaceExisting, updateTriggers);
  }

  @Override
  public boolean removeCalendar(String calName) throws JobPersistenceException {
    return realStore.removeCalendar(calName);
  }

  @Override
  public Calendar retrieveCalendar(String calName) throws JobPersistenceException {
    return realStore.retrieveCalendar(calName);
  }

  @Override
  public int getNumberOfJobs() throws JobPersistenceException {
    return realStore.getNumberOfJobs();
  }

  @Override
  public int getNumberOfTriggers() throws JobPersistenceException {
    return realStore.getNumberOfTriggers();
  }

  @Override
  public int getNumberOfCalendars() throws JobPersistenceException {
    return realStore.getNumberOfCalendars();
  }

  @Override
  public Set<JobKey> getJobKeys(GroupMatcher<JobKey> matcher) throws JobPersistenceException {
    return realStore.getJobKeys(matcher);
  }

  @Override
  public Set<TriggerKey> getTriggerKeys(GroupMatcher<TriggerKey> matcher) throws JobPersistenceException {
    return realStore.getTriggerKeys(matcher);
  }

  @Override
  public List<String> getJobGroupNames() throws JobPersistenceException {
    return realStore.getJobGroupNames();
  }

  @Override
  public List<String> getTriggerGroupNames() throws JobPersistenceException {
    return realStore.getTriggerGroupNames();
  }

  @Override
  public List<String> getCalendarNames() throws JobPersistenceException {
    return realStore.getCalendarNames();
  }

  @Override
  public List<OperableTrigger> getTriggersForJob(JobKey jobKey) throws JobPersistenceException {
    return realStore.getTriggersForJob(jobKey);
  }

  @Override
  public Trigger.TriggerState getTriggerState(TriggerKey triggerKey) throws JobPersistenceException {
    return realStore.getTriggerState(triggerKey);
  }

  @Override
  public void pauseTrigger(TriggerKey triggerKey) throws JobPersistenceException {
    realStore.pauseTrigger(triggerKey);
  }

  @Override
  public Collection<String> pauseTriggers(GroupMatcher<TriggerKey> matcher) throws JobPersistenceException {
    return realStore.pauseTriggers(matcher);
  }

  @Override
  public void pauseJob(JobKey jobKey) throws JobPersistenceException {
    realStore.pauseJob(jobKey);
  }

  @Override
  public Collection<String> pauseJobs(GroupMatcher<JobKey> matcher) throws JobPersistenceException {
    return realStore.pauseJobs(matcher);
  }

  @Override
  public void resumeTrigger(TriggerKey triggerKey) throws JobPersistenceException {
    realStore.resumeTrigger(triggerKey);
  }

  @Override
  public Collection<String> resumeTriggers(GroupMatcher<TriggerKey> matcher) throws JobPersistenceException {
    return realStore.resumeTriggers(matcher);
  }

  @Override
  public Set<String> getPausedTriggerGroups() throws JobPersistenceException {
    return realStore.getPausedTriggerGroups();
  }

  @Override
  public void resumeJob(JobKey jobKey) throws JobPersistenceException {
    realStore.resumeJob(jobKey);
  }

  @Override
  public Collection<String> resumeJobs(GroupMatcher<JobKey> matcher) throws JobPersistenceException {
    return realStore.resumeJobs(matcher);
  }

  @Override
  public void pauseAll() throws JobPersistenceException {
    realStore.pauseAll();
  }

  @Override
  public void resumeAll() throws JobPersistenceException {
    realStore.resumeAll();
  }

  @Override
  public void releaseAcquiredTrigger(OperableTrigger trigger) throws JobPersistenceException {
    // Gives back the thread taken when the trigger was acquired.
    localityHandler.jobWasExecuted();
    realStore.releaseAcquiredTrigger(trigger);
  }

  @Override
  public List<TriggerFiredResult> triggersFired(List<OperableTrigger> triggers) throws JobPersistenceException {
    return realStore.triggersFired(triggers);
  }

  @Override
  public void triggeredJobComplete(OperableTrigger trigger, JobDetail jobDetail,
                                   Trigger.CompletedExecutionInstruction triggerInstCode) throws JobPersistenceException {
    realStore.triggeredJobComplete(trigger, jobDetail, triggerInstCode);
  }

  @Override
  public void setInstanceId(String schedInstId) {
    // Not passed on to the wrapped store; initialize reads it when setting up the handler.
    this.schedulerInstanceId = schedInstId;
  }

  public void setInstanceName(String schedName) {
    realStore.setInstanceName(schedName);
  }

  private LoggerWrapper getLog() {
    if (logger == null) {
      // Created on first use.
      logger = LogWrapperFactory.getLogger(getClass());
    }

    return logger;
  }

  /**
   * Threads are counted when triggers are acquired, not here.
   */
  public void jobToBeExecuted(JobExecutionContext context) {
    // do nothing
  }

  public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
    // Reached through the job listener after a job ran; it returns the job's thread to the
    // handler's count.
    localityHandler.jobWasExecuted();
  }

}
