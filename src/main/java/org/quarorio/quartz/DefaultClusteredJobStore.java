/*
 * Keeps jobs, triggers, calendars and pause and block bookkeeping in in-memory maps guarded by one
 * reentrant lock, and answers the scheduler's JobStore calls from them. Every public operation
 * runs through locked, and nested calls reenter the same lock, so compound operations such as
 * storeJobsAndTriggers stay atomic. A trigger is stored into the time-ordered waiting set, taken
 * out and marked ACQUIRED by acquireNextTriggers, then fired by triggersFired, which records a
 * fired copy under its fire instance id and either re-queues the trigger or blocks its job.
 * triggeredJobComplete then unblocks the job and applies the completion instruction, while
 * pausing, blocking and misfire handling move triggers out of or back into the waiting set.
 * nodeLeft hands a departed node's acquired and running work back, creating recovery triggers
 * where jobs ask for them.
 */
package org.quarorio.quartz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.Calendar;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.matchers.StringMatcher;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.SchedulerSignaler;
import org.quartz.spi.TriggerFiredBundle;
import org.quartz.spi.TriggerFiredResult;
import org.quartz.utils.Key;
import org.quarorio.cluster.ClusterEvent;
import org.quarorio.cluster.ClusterInfo;
import org.quarorio.cluster.TerracottaClusterInfo;

/**
 * Holds the whole schedule in this JVM's memory, the only node of its cluster. A waiting trigger is
 * in the waiting set or in a locality bucket; acquired ones are in neither.
 */
class DefaultClusteredJobStore implements ClusteredJobStore {

  /**
   * Lets an outside candidate list drop a trigger whenever this store stops considering it for
   * firing; unschedule calls it.
   */
  interface TriggerRemovedFromCandidateFiringListHandler {
    boolean removeCandidateTrigger(TriggerWrapper ttw);
  }

  /**
   * Body run while storeLock is held; declaring the checked exception lets the lambdas below throw
   * it through locked.
   */
  private interface Locked<T> {
    T run() throws JobPersistenceException;
  }

  /**
   * Seeded with the current time in milliseconds and incremented once per acquisition; being
   * static, it is shared by every store instance in the JVM.
   */
  private static final AtomicLong FIRE_INSTANCE_IDS = new AtomicLong(System.currentTimeMillis());

  /**
   * Guards every map and set below; it must be reentrant because public methods call each other
   * while already holding it.
   */
  private final ReentrantLock storeLock = new ReentrantLock();
  private final Map<JobKey, JobWrapper> jobs = new HashMap<JobKey, JobWrapper>();
  /**
   * Insertion-ordered, so trigger group listings and per-job trigger lookups follow the order
   * triggers were stored in.
   */
  private final Map<TriggerKey, TriggerWrapper> triggers = new LinkedHashMap<TriggerKey, TriggerWrapper>();
  private final Map<String, Calendar> calendars = new HashMap<String, Calendar>();
  /**
   * Remembered paused group names; storeTrigger checks both sets, so a trigger stored later into a
   * paused group starts paused.
   */
  private final Set<String> pausedTriggerGroups = new HashSet<String>();
  private final Set<String> pausedJobGroups = new HashSet<String>();
  /**
   * Jobs that disallow concurrent execution and have a firing in progress; their waiting triggers
   * are held BLOCKED until triggeredJobComplete or nodeLeft unblocks the job.
   */
  private final Set<JobKey> blockedJobs = new HashSet<JobKey>();
  /**
   * Fire instance id to a copy of the fired trigger; its last modifier is the node running the job.
   */
  private final Map<String, TriggerWrapper> firedTriggers = new HashMap<String, TriggerWrapper>();
  /**
   * Time-ordered waiting triggers; acquisition drains entries from its front.
   */
  private final TimeTriggerSet timeTriggers = new TimeTriggerSet();
  private final ClusterInfo dsoCluster = new TerracottaClusterInfo();
  /**
   * This node's id, recorded as last modifier on every state change made here; nodeLeft compares
   * departed node ids against these records.
   */
  private final String clientId = dsoCluster.getUniversallyUniqueClientID();
  private SchedulerSignaler signaler;
  private TriggerRemovedFromCandidateFiringListHandler candidateHandler;
  /**
   * Milliseconds a fire time may lag the clock before applyMisfire treats it as missed; 60000 is
   * one minute.
   */
  private volatile long misfireThreshold = 60000L;
  /**
   * Only stored and reported back through the getter; nothing else here reads it.
   */
  private volatile long estimatedTimeToReleaseAndAcquireTrigger = 15L;

  /**
   * In one JVM every write is synchronous, whatever synchWrite says.
   */
  public DefaultClusteredJobStore(boolean synchWrite) {
    // Prepares the waiting set before any store call can add to it.
    timeTriggers.initialize();
  }

  /**
   * Package-level lock for callers that need several operations under one lock; every lock must be
   * paired with unlock, normally in a finally block.
   */
  void lock() throws JobPersistenceException {
    storeLock.lock();
  }

  void unlock() {
    storeLock.unlock();
  }

  /**
   * Runs op under storeLock and always releases it, even when op throws; reentrancy lets op call
   * other public methods of this store.
   */
  private <T> T locked(Locked<T> op) throws JobPersistenceException {
    lock();
    try {
      return op.run();
    } finally {
      unlock();
    }
  }

  @Override
  public void initialize(ClassLoadHelper loadHelper, SchedulerSignaler schedulerSignaler) {
    // Must run before any removal, misfire or completion, because those paths notify through the
    // signaler.
    this.signaler = schedulerSignaler;
  }

  /**
   * Optional; while unset, unschedule only clears the waiting set.
   */
  void setTriggerRemovedFromCandidateFiringListHandler(TriggerRemovedFromCandidateFiringListHandler handler) {
    this.candidateHandler = handler;
  }

  ClusterInfo getDsoCluster() {
    return dsoCluster;
  }

  @Override
  public void schedulerStarted() {
    // Membership events are subscribed to only once the scheduler starts, so nodeLeft recovery can
    // happen only after that.
    dsoCluster.addClusterListener(this);
  }

  @Override
  public void schedulerPaused() {
  }

  @Override
  public void schedulerResumed() {
  }

  @Override
  public void shutdown() {
  }

  @Override
  public boolean supportsPersistence() {
    // In-memory only; nothing survives a JVM restart.
    return false;
  }

  @Override
  public long getEstimatedTimeToReleaseAndAcquireTrigger() {
    return estimatedTimeToReleaseAndAcquireTrigger;
  }

  @Override
  public void setEstimatedTimeToReleaseAndAcquireTrigger(long estimate) {
    this.estimatedTimeToReleaseAndAcquireTrigger = estimate;
  }

  @Override
  public void setMisfireThreshold(long misfireThreshold) {
    this.misfireThreshold = misfireThreshold;
  }

  @Override
  public boolean isClustered() {
    // Reported as clustered even though all state lives in this JVM's maps.
    return true;
  }

  @Override
  public void setInstanceId(String schedInstId) {
  }

  @Override
  public void setInstanceName(String schedName) {
  }

  @Override
  public void setThreadPoolSize(int poolSize) {
  }

  @Override
  public void storeJobAndTrigger(final JobDetail newJob, final OperableTrigger newTrigger) throws JobPersistenceException {
    locked(() -> {
      // The job goes in first because storeTrigger rejects a trigger whose job is absent; if
      // storing the trigger then throws, the job just stored stays.
      storeJob(newJob, false);
      storeTrigger(newTrigger, false);
      return null;
    });
  }

  @Override
  public void storeJob(final JobDetail newJob, final boolean replaceExisting) throws JobPersistenceException {
    locked(() -> {
      // A duplicate key without replaceExisting fails; with it, the wrapper is replaced while
      // existing triggers remain keyed to the same job.
      if (jobs.containsKey(newJob.getKey()) && !replaceExisting) { throw new ObjectAlreadyExistsException(newJob); }
      // Stores a clone, so later changes to the caller's JobDetail don't reach the stored copy.
      jobs.put(newJob.getKey(), new JobWrapper((JobDetail) newJob.clone()));
      return null;
    });
  }

  @Override
  public void storeJobsAndTriggers(final Map<JobDetail, List<Trigger>> triggersAndJobs, final boolean replace)
      throws JobPersistenceException {
    locked(() -> {
      // First pass checks every job and trigger for clashes before anything is written, so a
      // rejected batch leaves the store unchanged.
      for (Map.Entry<JobDetail, List<Trigger>> e : triggersAndJobs.entrySet()) {
        if (!replace && jobs.containsKey(e.getKey().getKey())) { throw new ObjectAlreadyExistsException(e.getKey()); }
        for (Trigger trigger : e.getValue()) {
          if (!replace && triggers.containsKey(trigger.getKey())) { throw new ObjectAlreadyExistsException(trigger); }
        }
      }
      for (Map.Entry<JobDetail, List<Trigger>> e : triggersAndJobs.entrySet()) {
        // Passes true because, when replace is false, clashes were already ruled out by the first
        // pass.
        storeJob(e.getKey(), true);
        for (Trigger trigger : e.getValue()) {
          storeTrigger((OperableTrigger) trigger, true);
        }
      }
      return null;
    });
  }

  @Override
  public boolean removeJob(final JobKey jobKey) throws JobPersistenceException {
    return locked(() -> {
      boolean found = false;
      // Triggers are removed without orphan cleanup, since the job itself is removed right after.
      for (TriggerWrapper tw : triggerWrappersForJob(jobKey)) {
        found |= removeTrigger(tw.getTrigger().getKey(), false);
      }
      // True if either the job or any of its triggers existed; a key matching neither yields
      // false.
      return jobs.remove(jobKey) != null || found;
    });
  }

  @Override
  public boolean removeJobs(final List<JobKey> jobKeys) throws JobPersistenceException {
    return locked(() -> {
      boolean allFound = true;
      for (JobKey key : jobKeys) {
        // removeJob is evaluated first so every key is processed even after a miss; the result
        // turns false if any key was absent.
        allFound = removeJob(key) && allFound;
      }
      return allFound;
    });
  }

  @Override
  public JobDetail retrieveJob(final JobKey jobKey) throws JobPersistenceException {
    return locked(() -> {
      JobWrapper jw = jobs.get(jobKey);
      // Returns a clone, so callers never hold the stored JobDetail.
      return jw == null ? null : (JobDetail) jw.getJobDetail().clone();
    });
  }

  /**
   * Returns the live wrapper rather than a copy; changes to it affect the store directly.
   */
  JobWrapper getJob(final JobKey jobKey) throws JobPersistenceException {
    return locked(() -> jobs.get(jobKey));
  }

  @Override
  public void storeTrigger(final OperableTrigger newTrigger, final boolean replaceExisting) throws JobPersistenceException {
    locked(() -> {
      TriggerKey key = newTrigger.getKey();
      JobKey jobKey = newTrigger.getJobKey();
      // Replacing removes the old trigger first, unscheduling it, but keeps its job even when that
      // job is non-durable.
      if (triggers.containsKey(key)) {
        if (!replaceExisting) { throw new ObjectAlreadyExistsException(newTrigger); }
        removeTrigger(key, false);
      }
      // A missing job fails the call; with replaceExisting the old trigger has already been
      // removed by this point.
      if (!jobs.containsKey(jobKey)) {
        throw new JobPersistenceException("The job (" + jobKey + ") referenced by the trigger does not exist.");
      }
      TriggerWrapper tw = new TriggerWrapper((OperableTrigger) newTrigger.clone());
      triggers.put(key, tw);
      // Group pauses apply to new triggers: a trigger stored into group g while g is paused starts
      // PAUSED, or PAUSED_BLOCKED if its job is also running non-concurrently.
      boolean paused = pausedTriggerGroups.contains(key.getGroup()) || pausedJobGroups.contains(jobKey.getGroup());
      boolean blocked = blockedJobs.contains(jobKey);
      if (paused) {
        tw.setState(blocked ? TriggerState.PAUSED_BLOCKED : TriggerState.PAUSED, clientId);
      } else if (blocked) {
        tw.setState(TriggerState.BLOCKED, clientId);
      } else {
        // Only an unpaused, unblocked trigger enters the waiting set, and acquisition later takes
        // it only while its state is WAITING.
        timeTriggers.add(tw);
      }
      return null;
    });
  }

  @Override
  public boolean removeTrigger(final TriggerKey triggerKey) throws JobPersistenceException {
    // The public removal also drops a non-durable job left with no triggers.
    return locked(() -> removeTrigger(triggerKey, true));
  }

  /**
   * With removeOrphanedJob, a non-durable job goes with its last trigger.
   */
  private boolean removeTrigger(TriggerKey key, boolean removeOrphanedJob) {
    // Removing from the map first means any leftover entry in a bucket fails the identity check in
    // getNextTriggerWrappers.
    TriggerWrapper tw = triggers.remove(key);
    if (tw == null) { return false; }
    unschedule(tw);
    JobWrapper jw = jobs.get(tw.getJobKey());
    // The orphan check runs after removal, so triggerWrappersForJob no longer sees this trigger;
    // only then is the job deleted and listeners told.
    if (removeOrphanedJob && jw != null && !jw.getJobDetail().isDurable() && triggerWrappersForJob(tw.getJobKey()).isEmpty()) {
      jobs.remove(tw.getJobKey());
      signaler.notifySchedulerListenersJobDeleted(tw.getJobKey());
    }
    return true;
  }

  @Override
  public boolean removeTriggers(final List<TriggerKey> triggerKeys) throws JobPersistenceException {
    return locked(() -> {
      boolean allFound = true;
      for (TriggerKey key : triggerKeys) {
        // Each removal may also drop an orphaned non-durable job; the result is false if any key
        // was missing.
        allFound = removeTrigger(key, true) && allFound;
      }
      return allFound;
    });
  }

  @Override
  public boolean replaceTrigger(final TriggerKey triggerKey, final OperableTrigger newTrigger) throws JobPersistenceException {
    return locked(() -> {
      TriggerWrapper old = triggers.get(triggerKey);
      if (old == null) { return false; }
      // The replacement must target the same job; otherwise nothing changes and the call fails.
      if (!old.getJobKey().equals(newTrigger.getJobKey())) {
        throw new JobPersistenceException("New trigger is not related to the same job as the old trigger.");
      }
      // Removed without orphan cleanup so a non-durable job survives the moment between removal
      // and storing the new trigger.
      removeTrigger(triggerKey, false);
      try {
        storeTrigger(newTrigger, false);
      } catch (JobPersistenceException e) {
        // If the new trigger can't be stored, the old one is stored again and the original error
        // is rethrown.
        storeTrigger(old.getTrigger(), false);
        throw e;
      }
      return true;
    });
  }

  @Override
  public OperableTrigger retrieveTrigger(final TriggerKey triggerKey) throws JobPersistenceException {
    return locked(() -> {
      TriggerWrapper tw = triggers.get(triggerKey);
      // Returns a copy; changing it has no effect until it is stored again.
      return tw == null ? null : (OperableTrigger) tw.getTrigger().clone();
    });
  }

  @Override
  public boolean checkExists(final JobKey jobKey) throws JobPersistenceException {
    return locked(() -> jobs.containsKey(jobKey));
  }

  @Override
  public boolean checkExists(final TriggerKey triggerKey) throws JobPersistenceException {
    return locked(() -> triggers.containsKey(triggerKey));
  }

  @Override
  public void clearAllSchedulingData() throws JobPersistenceException {
    locked(() -> {
      // Each trigger is unscheduled first so the waiting set and any candidate list drop it before
      // the maps are emptied.
      for (TriggerWrapper tw : triggers.values()) {
        unschedule(tw);
      }
      triggers.clear();
      jobs.clear();
      calendars.clear();
      pausedTriggerGroups.clear();
      pausedJobGroups.clear();
      blockedJobs.clear();
      return null;
    });
  }

  @Override
  public void storeCalendar(final String name, final Calendar calendar, final boolean replaceExisting,
                            final boolean updateTriggers) throws JobPersistenceException {
    locked(() -> {
      Calendar old = calendars.get(name);
      // A name clash without replaceExisting fails before anything changes.
      if (old != null && !replaceExisting) {
        throw new ObjectAlreadyExistsException("Calendar with name '" + name + "' already exists.");
      }
      Calendar copy = (Calendar) calendar.clone();
      calendars.put(name, copy);
      // Triggers are recomputed only when an existing calendar is replaced and updateTriggers is
      // set; a new name touches no trigger.
      if (old != null && updateTriggers) {
        for (TriggerWrapper tw : triggers.values()) {
          if (name.equals(tw.getTrigger().getCalendarName())) {
            // Taken out before its fire time changes, since the waiting set is ordered by that
            // time, and re-added only if still WAITING.
            unschedule(tw);
            tw.getTrigger().updateWithNewCalendar(copy, misfireThreshold);
            if (tw.getState() == TriggerState.WAITING) {
              timeTriggers.add(tw);
            }
          }
        }
      }
      return null;
    });
  }

  @Override
  public boolean removeCalendar(final String calName) throws JobPersistenceException {
    return locked(() -> {
      // Any trigger naming the calendar prevents removal, whatever that trigger's state.
      for (TriggerWrapper tw : triggers.values()) {
        if (calName.equals(tw.getTrigger().getCalendarName())) {
          throw new JobPersistenceException("Calendar cannot be removed while a trigger refers to it.");
        }
      }
      return calendars.remove(calName) != null;
    });
  }

  @Override
  public Calendar retrieveCalendar(final String calName) throws JobPersistenceException {
    return locked(() -> {
      Calendar calendar = calendars.get(calName);
      return calendar == null ? null : (Calendar) calendar.clone();
    });
  }

  @Override
  public int getNumberOfJobs() throws JobPersistenceException {
    return locked(() -> jobs.size());
  }

  @Override
  public int getNumberOfTriggers() throws JobPersistenceException {
    return locked(() -> triggers.size());
  }

  @Override
  public int getNumberOfCalendars() throws JobPersistenceException {
    return locked(() -> calendars.size());
  }

  @Override
  public Set<JobKey> getJobKeys(final GroupMatcher<JobKey> matcher) throws JobPersistenceException {
    // Returns a new set of matching keys rather than a view of the map.
    return locked(() -> matching(matcher, jobs.keySet()));
  }

  @Override
  public Set<TriggerKey> getTriggerKeys(final GroupMatcher<TriggerKey> matcher) throws JobPersistenceException {
    return locked(() -> matching(matcher, triggers.keySet()));
  }

  @Override
  public List<String> getJobGroupNames() throws JobPersistenceException {
    // Each group name appears once, however many jobs share it.
    return locked(() -> new ArrayList<String>(groups(jobs.keySet())));
  }

  @Override
  public List<String> getTriggerGroupNames() throws JobPersistenceException {
    return locked(() -> new ArrayList<String>(groups(triggers.keySet())));
  }

  @Override
  public List<String> getCalendarNames() throws JobPersistenceException {
    return locked(() -> new ArrayList<String>(calendars.keySet()));
  }

  @Override
  public List<OperableTrigger> getTriggersForJob(final JobKey jobKey) throws JobPersistenceException {
    return locked(() -> {
      List<OperableTrigger> result = new ArrayList<OperableTrigger>();
      for (TriggerWrapper tw : triggerWrappersForJob(jobKey)) {
        result.add((OperableTrigger) tw.getTrigger().clone());
      }
      return result;
    });
  }

  @Override
  public Trigger.TriggerState getTriggerState(final TriggerKey triggerKey) throws JobPersistenceException {
    return locked(() -> {
      TriggerWrapper tw = triggers.get(triggerKey);
      // An unknown key gives NONE; otherwise the wrapper's own state is mapped to the Quartz enum.
      return tw == null ? Trigger.TriggerState.NONE : tw.getState().getQuartzState();
    });
  }

  @Override
  public void pauseTrigger(final TriggerKey triggerKey) throws JobPersistenceException {
    locked(() -> {
      // A missing key passes null, which pause ignores.
      pause(triggers.get(triggerKey));
      return null;
    });
  }

  @Override
  public Collection<String> pauseTriggers(final GroupMatcher<TriggerKey> matcher) throws JobPersistenceException {
    // Matching trigger groups are remembered and their triggers paused; the returned list holds
    // only groups that were not already paused.
    return locked(() -> pauseGroups(groupsFor(matcher, triggers.keySet()), pausedTriggerGroups, false));
  }

  @Override
  public void pauseJob(final JobKey jobKey) throws JobPersistenceException {
    locked(() -> {
      // Pauses only the job's current triggers; no group is remembered, so triggers stored for the
      // job later are not paused.
      for (TriggerWrapper tw : triggerWrappersForJob(jobKey)) {
        pause(tw);
      }
      return null;
    });
  }

  @Override
  public Collection<String> pauseJobs(final GroupMatcher<JobKey> matcher) throws JobPersistenceException {
    // Triggers are matched by their job's group here, so they pause regardless of their own
    // trigger group.
    return locked(() -> pauseGroups(groupsFor(matcher, jobs.keySet()), pausedJobGroups, true));
  }

  @Override
  public void resumeTrigger(final TriggerKey triggerKey) throws JobPersistenceException {
    locked(() -> {
      resume(triggers.get(triggerKey));
      return null;
    });
  }

  @Override
  public Collection<String> resumeTriggers(final GroupMatcher<TriggerKey> matcher) throws JobPersistenceException {
    return locked(() -> {
      // Starts from remembered paused groups the matcher accepts, then adds groups of matching
      // existing triggers, so the result covers both.
      Set<String> groups = matchingGroups(matcher, pausedTriggerGroups);
      for (TriggerWrapper tw : triggers.values()) {
        if (matches(matcher, tw.getTrigger().getKey().getGroup())) {
          groups.add(tw.getTrigger().getKey().getGroup());
          // A trigger of a paused job group stays paused.
          if (!pausedJobGroups.contains(tw.getJobKey().getGroup())) {
            resume(tw);
          }
        }
      }
      // Forgotten only after the loop, which clears every matched group, including remembered ones
      // that had no triggers.
      pausedTriggerGroups.removeAll(groups);
      return new ArrayList<String>(groups);
    });
  }

  @Override
  public Set<String> getPausedTriggerGroups() throws JobPersistenceException {
    return locked(() -> new HashSet<String>(pausedTriggerGroups));
  }

  @Override
  public void resumeJob(final JobKey jobKey) throws JobPersistenceException {
    locked(() -> {
      for (TriggerWrapper tw : triggerWrappersForJob(jobKey)) {
        // Resumes the triggers even if their trigger group or job group is still remembered as
        // paused.
        resume(tw);
      }
      return null;
    });
  }

  @Override
  public Collection<String> resumeJobs(final GroupMatcher<JobKey> matcher) throws JobPersistenceException {
    return locked(() -> {
      // Only remembered job groups are returned; a matching group that was never paused still has
      // its triggers resumed but isn't listed.
      Set<String> groups = matchingGroups(matcher, pausedJobGroups);
      pausedJobGroups.removeAll(groups);
      for (TriggerWrapper tw : triggers.values()) {
        // Resumes each matching job's triggers even when their own trigger group is still paused.
        if (matches(matcher, tw.getJobKey().getGroup())) {
          resume(tw);
        }
      }
      return groups;
    });
  }

  @Override
  public void pauseAll() throws JobPersistenceException {
    locked(() -> {
      // Pauses each existing trigger group by exact name, so every one is remembered as paused;
      // pausedJobGroups is left unchanged.
      for (String group : groups(triggers.keySet())) {
        pauseTriggers(GroupMatcher.triggerGroupEquals(group));
      }
      return null;
    });
  }

  @Override
  public void resumeAll() throws JobPersistenceException {
    locked(() -> {
      // Job groups are cleared first so resumeTriggers no longer skips triggers belonging to
      // paused job groups.
      pausedJobGroups.clear();
      for (String group : groups(triggers.keySet())) {
        resumeTriggers(GroupMatcher.triggerGroupEquals(group));
      }
      // Cleared completely afterwards, which also forgets paused trigger groups that had no
      // triggers.
      pausedTriggerGroups.clear();
      return null;
    });
  }

  @Override
  public List<OperableTrigger> acquireNextTriggers(final long noLaterThan, final int maxCount, final long timeWindow)
      throws JobPersistenceException {
    return locked(() -> {
      List<OperableTrigger> result = new ArrayList<OperableTrigger>();
      // Selected wrappers are marked ACQUIRED under the same lock, so no other caller can take
      // them in between.
      for (TriggerWrapper tw : getNextTriggerWrappers(noLaterThan, maxCount, timeWindow)) {
        result.add(markAndCloneTrigger(tw));
      }
      return result;
    });
  }

  List<TriggerWrapper> getNextTriggerWrappers(long noLaterThan, int maxCount, long timeWindow)
      throws JobPersistenceException {
    return getNextTriggerWrappers(timeTriggers, noLaterThan, maxCount, timeWindow);
  }

  /**
   * Takes out of the set, in order, up to maxCount triggers due by noLaterThan + timeWindow. A set
   * may still hold triggers that were removed, paused or taken since they went in: those are dropped.
   */
  List<TriggerWrapper> getNextTriggerWrappers(final TimeTriggerSet set, final long noLaterThan, final int maxCount,
                                              final long timeWindow) throws JobPersistenceException {
    return locked(() -> {
      List<TriggerWrapper> result = new ArrayList<TriggerWrapper>();
      List<TriggerWrapper> passedOver = new ArrayList<TriggerWrapper>();
      // Keys of non-concurrent jobs already chosen in this batch; a second trigger for the same
      // job is passed over.
      Set<JobKey> nonConcurrentJobs = new HashSet<JobKey>();
      TriggerWrapper tw;
      // Stops at maxCount or when the set is empty; each pass removes one entry from the front.
      while (result.size() < maxCount && (tw = set.removeFirst()) != null) {
        OperableTrigger trigger = tw.getTrigger();
        // The key now maps to another wrapper or none, the trigger isn't WAITING, or it has no
        // next fire time: the entry is discarded without re-adding.
        if (triggers.get(trigger.getKey()) != tw || tw.getState() != TriggerState.WAITING || trigger.getNextFireTime() == null) {
          continue;
        }
        // A bucket's trigger may be back in the waiting set too, after a pause and resume.
        timeTriggers.remove(tw);
        // A misfire that moved the fire time re-queues the trigger under its new time; one that
        // ended it, now COMPLETE, leaves it out.
        if (applyMisfire(tw)) {
          if (trigger.getNextFireTime() != null) {
            set.add(tw);
          }
          continue;
        }
        // The first trigger beyond the window goes back and ends the scan, since later entries are
        // due even later. With noLaterThan 1000 and timeWindow 50, a fire time of 1060 exceeds
        // 1050 and stops it.
        if (trigger.getNextFireTime().getTime() > noLaterThan + timeWindow) {
          set.add(tw);
          break;
        }
        // The job is assumed present, since storeTrigger requires it and removeJob removes its
        // triggers first.
        JobDetail job = jobs.get(tw.getJobKey()).getJobDetail();
        if (job.isConcurrentExectionDisallowed() && !nonConcurrentJobs.add(job.getKey())) {
          passedOver.add(tw);
          continue;
        }
        result.add(tw);
      }
      // Passed-over triggers return only after the loop, so none is taken again during this scan.
      for (TriggerWrapper passed : passedOver) {
        set.add(passed);
      }
      return result;
    });
  }

  OperableTrigger markAndCloneTrigger(TriggerWrapper tw) {
    // ACQUIRED fails the WAITING check if a leftover copy is met later, and records this node as
    // modifier for nodeLeft.
    tw.setState(TriggerState.ACQUIRED, clientId);
    // A new id per acquisition; it later keys the fired copy in firedTriggers.
    tw.getTrigger().setFireInstanceId(String.valueOf(FIRE_INSTANCE_IDS.incrementAndGet()));
    // The clone carries the id to the scheduler, which hands it back to triggersFired and
    // triggeredJobComplete.
    return (OperableTrigger) tw.getTrigger().clone();
  }

  /**
   * Adds to the waiting set without taking storeLock or checking state; acquisition later discards
   * it unless it is the current WAITING wrapper.
   */
  void injectTriggerWrapper(TriggerWrapper tw) {
    timeTriggers.add(tw);
  }

  @Override
  public void releaseAcquiredTrigger(final OperableTrigger trigger) throws JobPersistenceException {
    locked(() -> {
      TriggerWrapper tw = triggers.get(trigger.getKey());
      // Only an ACQUIRED trigger goes back; one that was paused, removed or already fired since
      // acquisition is left alone.
      if (tw != null && tw.getState() == TriggerState.ACQUIRED) {
        tw.setState(TriggerState.WAITING, clientId);
        timeTriggers.add(tw);
      }
      return null;
    });
  }

  @Override
  public List<TriggerFiredResult> triggersFired(final List<OperableTrigger> firedTriggerList) throws JobPersistenceException {
    return locked(() -> {
      List<TriggerFiredResult> results = new ArrayList<TriggerFiredResult>();
      for (OperableTrigger trigger : firedTriggerList) {
        // A trigger that can't fire yields a result with a null bundle instead of failing the
        // batch.
        results.add(new TriggerFiredResult(fire(trigger)));
      }
      return results;
    });
  }

  /**
   * Null when the trigger can't fire now; the scheduler then releases it.
   */
  private TriggerFiredBundle fire(OperableTrigger trigger) {
    TriggerWrapper tw = triggers.get(trigger.getKey());
    // Removed or no longer ACQUIRED, for example paused since acquisition: null bundle.
    if (tw == null || tw.getState() != TriggerState.ACQUIRED) { return null; }
    JobDetail job = jobs.get(tw.getJobKey()).getJobDetail();
    // Another firing of this non-concurrent job is running, so the trigger waits BLOCKED until
    // unblock re-queues it.
    if (job.isConcurrentExectionDisallowed() && blockedJobs.contains(job.getKey())) {
      tw.setState(TriggerState.BLOCKED, clientId);
      return null;
    }
    Calendar cal = null;
    // A named calendar that no longer exists stops the firing; the trigger stays ACQUIRED.
    if (trigger.getCalendarName() != null && (cal = calendars.get(trigger.getCalendarName())) == null) { return null; }
    // Captured before triggered() advances the times: afterwards getPreviousFireTime is the time
    // firing now, passed as the scheduled time, while this value is the firing before.
    Date prevFireTime = trigger.getPreviousFireTime();
    // Both the stored trigger and the caller's copy advance, so the scheduler's copy carries the
    // same next fire time.
    tw.getTrigger().triggered(cal);
    trigger.triggered(cal);
    tw.setState(TriggerState.WAITING, clientId);
    // The fired copy keeps ACQUIRED and this node as modifier, which nodeLeft uses to recover the
    // job if this node leaves.
    TriggerWrapper fired = new TriggerWrapper((OperableTrigger) trigger.clone());
    fired.setState(TriggerState.ACQUIRED, clientId);
    firedTriggers.put(trigger.getFireInstanceId(), fired);
    // For a non-concurrent job, every WAITING trigger of the job, including this one just set
    // WAITING, becomes BLOCKED and leaves the waiting set.
    if (job.isConcurrentExectionDisallowed()) {
      blockedJobs.add(job.getKey());
      for (TriggerWrapper other : triggerWrappersForJob(job.getKey())) {
        if (other.getState() == TriggerState.WAITING) {
          other.setState(TriggerState.BLOCKED, clientId);
          unschedule(other);
        } else if (other.getState() == TriggerState.PAUSED) {
          other.setState(TriggerState.PAUSED_BLOCKED, clientId);
        }
      }
    } else if (tw.getTrigger().getNextFireTime() != null) {
      timeTriggers.add(tw);
    }
    // Recovery triggers are recognised by their group name, and the bundle is marked as
    // recovering.
    boolean recovering = trigger.getKey().getGroup().equals(Scheduler.DEFAULT_RECOVERY_GROUP);
    return new TriggerFiredBundle((JobDetail) job.clone(), trigger, cal, recovering, new Date(), trigger.getPreviousFireTime(),
                                  prevFireTime, trigger.getNextFireTime());
  }

  @Override
  public void triggeredJobComplete(final OperableTrigger trigger, final JobDetail jobDetail,
                                   final Trigger.CompletedExecutionInstruction triggerInstCode) throws JobPersistenceException {
    locked(() -> {
      // Dropped first, so nodeLeft can no longer recover this run.
      firedTriggers.remove(trigger.getFireInstanceId());
      JobWrapper jw = jobs.get(jobDetail.getKey());
      // Job data changed by the run is copied back only for jobs marked to persist it; the dirty
      // flag is cleared on the copy.
      if (jw != null && jw.getJobDetail().isPersistJobDataAfterExecution()) {
        JobDataMap data = (JobDataMap) jobDetail.getJobDataMap().clone();
        data.clearDirtyFlag();
        ((JobDetailImpl) jw.getJobDetail()).setJobDataMap(data);
      }
      // Uses the flag on the caller's JobDetail; unblocking re-queues the job's BLOCKED triggers
      // and signals the scheduler.
      if (jobDetail.isConcurrentExectionDisallowed()) {
        unblock(jobDetail.getKey());
      }
      TriggerWrapper tw = triggers.get(trigger.getKey());
      // A trigger removed while its job ran needs no instruction applied.
      if (tw == null) { return null; }
      switch (triggerInstCode) {
        case DELETE_TRIGGER:
          // A trigger rescheduled since it fired is kept.
          if (trigger.getNextFireTime() != null || tw.getTrigger().getNextFireTime() == null) {
            removeTrigger(trigger.getKey(), true);
          }
          break;
        case SET_TRIGGER_COMPLETE:
          // COMPLETE and ERROR states also take the affected triggers out of the waiting set
          // through setStateOf.
          setStateOf(Collections.singletonList(tw), TriggerState.COMPLETE);
          break;
        case SET_TRIGGER_ERROR:
          setStateOf(Collections.singletonList(tw), TriggerState.ERROR);
          break;
        case SET_ALL_JOB_TRIGGERS_COMPLETE:
          setStateOf(triggerWrappersForJob(trigger.getJobKey()), TriggerState.COMPLETE);
          break;
        case SET_ALL_JOB_TRIGGERS_ERROR:
          setStateOf(triggerWrappersForJob(trigger.getJobKey()), TriggerState.ERROR);
          break;
        default:
          // Other instructions, such as NOOP or RE_EXECUTE_JOB, change nothing and skip the
          // signal.
          return null;
      }
      // A zero delay asks the scheduler to recheck its next fire time at once.
      signaler.signalSchedulingChange(0L);
      return null;
    });
  }

  @Override
  public void nodeJoined(ClusterEvent clusterEvent) {
  }

  /**
   * What the departed node had acquired waits again, and each job it was running that requests
   * recovery gets a recovery trigger.
   */
  @Override
  public void nodeLeft(ClusterEvent clusterEvent) {
    final String nodeId = clusterEvent.getNode().getId();
    try {
      locked(() -> {
        for (TriggerWrapper tw : triggers.values()) {
          // Acquired but not yet fired by the departed node: back to WAITING and into the waiting
          // set.
          if (tw.getState() == TriggerState.ACQUIRED && nodeId.equals(tw.getLastModifiedBy())) {
            tw.setState(TriggerState.WAITING, clientId);
            timeTriggers.add(tw);
          }
        }
        for (Iterator<TriggerWrapper> it = firedTriggers.values().iterator(); it.hasNext();) {
          TriggerWrapper fired = it.next();
          JobWrapper jw = jobs.get(fired.getJobKey());
          // Handles only fired records last modified by the departed node whose job still exists;
          // all others stay untouched.
          if (!nodeId.equals(fired.getLastModifiedBy()) || jw == null) {
            continue;
          }
          // Removed before recovery, so each record is handled once.
          it.remove();
          // Releases a non-concurrent job the departed node was running, re-queuing its blocked
          // triggers.
          unblock(fired.getJobKey());
          if (jw.getJobDetail().requestsRecovery()) {
            // Combining node id and fire instance id gives each interrupted run its own trigger
            // key.
            String name = "recover_" + nodeId + "_" + fired.getTrigger().getFireInstanceId();
            OperableTrigger recovery = createRecoveryTrigger(fired.getTrigger(), jw.getJobDetail(), name);
            // With no calendar, the first fire time is the start time, which is now.
            recovery.computeFirstFireTime(null);
            // A store failure ends the whole pass and is logged below, leaving the remaining
            // records in firedTriggers.
            storeTrigger(recovery, false);
          }
        }
        return null;
      });
    } catch (JobPersistenceException e) {
      // Listener callbacks can't throw the checked exception, so it is logged instead.
      LogWrapperFactory.getLogger(getClass()).error("Couldn't recover the jobs of node " + nodeId, e);
    }
  }

  @Override
  public void operationsEnabled(ClusterEvent clusterEvent) {
  }

  @Override
  public void operationsDisabled(ClusterEvent clusterEvent) {
  }

  protected OperableTrigger createRecoveryTrigger(OperableTrigger recoveredTrigger, JobDetail jobDetail, String name) {
    // Fires once, now, in the recovery group, for the recovered job; nothing from the recovered
    // trigger is copied onto it here.
    SimpleTriggerImpl recoveryTrigger = new SimpleTriggerImpl(name, Scheduler.DEFAULT_RECOVERY_GROUP, new Date());
    recoveryTrigger.setJobKey(jobDetail.getKey());
    return recoveryTrigger;
  }

  /**
   * True when the trigger misfired and its fire time changed or ended; false if not late by more
   * than misfireThreshold, ignoring misfires, or left unchanged. With threshold 60000 and now
   * 200000, a fire time of 130000 is below 140000, so it misfired.
   */
  private boolean applyMisfire(TriggerWrapper tw) {
    OperableTrigger trigger = tw.getTrigger();
    Date nextFireTime = trigger.getNextFireTime();
    if (nextFireTime == null || nextFireTime.getTime() > System.currentTimeMillis() - misfireThreshold
        || trigger.getMisfireInstruction() == Trigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY) { return false; }
    signaler.notifyTriggerListenersMisfired((OperableTrigger) trigger.clone());
    // The policy recomputes the next fire time, using the trigger's calendar when one is named.
    trigger.updateAfterMisfire(trigger.getCalendarName() == null ? null : calendars.get(trigger.getCalendarName()));
    if (trigger.getNextFireTime() == null) {
      // No more fire times: the trigger is COMPLETE, so callers don't re-queue it.
      tw.setState(TriggerState.COMPLETE, clientId);
      signaler.notifySchedulerListenersFinalized(trigger);
      return true;
    }
    // A policy that kept the same time reports no change, so the caller fires it as usual.
    return !nextFireTime.equals(trigger.getNextFireTime());
  }

  private void pause(TriggerWrapper tw) {
    // Completed and already PAUSED_BLOCKED triggers are left alone.
    if (tw == null || tw.getState() == TriggerState.COMPLETE || tw.getState() == TriggerState.PAUSED_BLOCKED) { return; }
    // BLOCKED becomes PAUSED_BLOCKED so unblock later turns it into PAUSED rather than WAITING;
    // every other state, including ACQUIRED or ERROR, becomes PAUSED.
    tw.setState(tw.getState() == TriggerState.BLOCKED ? TriggerState.PAUSED_BLOCKED : TriggerState.PAUSED, clientId);
    unschedule(tw);
  }

  /**
   * The groups are remembered as paused, and the triggers in them, or of jobs in them, are paused.
   */
  private List<String> pauseGroups(Set<String> groups, Set<String> pausedGroups, boolean jobGroups) {
    List<String> newlyPaused = new ArrayList<String>();
    for (String group : groups) {
      // Only groups not yet remembered are reported, but triggers in all the given groups are
      // paused.
      if (pausedGroups.add(group)) {
        newlyPaused.add(group);
      }
    }
    for (TriggerWrapper tw : triggers.values()) {
      // jobGroups decides whether a trigger is matched by its job's group or by its own group.
      if (groups.contains(jobGroups ? tw.getJobKey().getGroup() : tw.getTrigger().getKey().getGroup())) {
        pause(tw);
      }
    }
    return newlyPaused;
  }

  private void resume(TriggerWrapper tw) {
    // Only paused triggers resume; any other state, including ACQUIRED or COMPLETE, is untouched.
    if (tw == null || (tw.getState() != TriggerState.PAUSED && tw.getState() != TriggerState.PAUSED_BLOCKED)) { return; }
    // While the job is still running non-concurrently, the trigger stays BLOCKED until unblock.
    if (blockedJobs.contains(tw.getJobKey())) {
      tw.setState(TriggerState.BLOCKED, clientId);
      return;
    }
    tw.setState(TriggerState.WAITING, clientId);
    // The trigger may have been paused past its fire time, so misfire is applied first; if that
    // ended it, it stays out of the waiting set.
    applyMisfire(tw);
    if (tw.getState() == TriggerState.WAITING) {
      timeTriggers.add(tw);
    }
  }

  private void unblock(JobKey jobKey) {
    // Does nothing, and sends no signal, if the job wasn't blocked.
    if (!blockedJobs.remove(jobKey)) { return; }
    for (TriggerWrapper tw : triggerWrappersForJob(jobKey)) {
      if (tw.getState() == TriggerState.BLOCKED) {
        tw.setState(TriggerState.WAITING, clientId);
        timeTriggers.add(tw);
      } else if (tw.getState() == TriggerState.PAUSED_BLOCKED) {
        // Paused-blocked triggers become plain PAUSED and stay out of the waiting set.
        tw.setState(TriggerState.PAUSED, clientId);
      }
    }
    signaler.signalSchedulingChange(0L);
  }

  private void setStateOf(List<TriggerWrapper> tws, TriggerState state) {
    for (TriggerWrapper tw : tws) {
      // Each trigger gets the new state and is then removed from the waiting set and any candidate
      // list.
      tw.setState(state, clientId);
      unschedule(tw);
    }
  }

  /**
   * The trigger stops being a candidate for firing, here and in any locality bucket.
   */
  private void unschedule(TriggerWrapper tw) {
    // Removes the trigger from the main waiting set, then asks the candidate handler, if any, to
    // drop it too.
    timeTriggers.remove(tw);
    if (candidateHandler != null) {
      candidateHandler.removeCandidateTrigger(tw);
    }
  }

  /**
   * Linear scan of every trigger in storage order, so its cost grows with the total trigger count.
   */
  private List<TriggerWrapper> triggerWrappersForJob(JobKey jobKey) {
    List<TriggerWrapper> result = new ArrayList<TriggerWrapper>();
    for (TriggerWrapper tw : triggers.values()) {
      if (tw.getJobKey().equals(jobKey)) {
        result.add(tw);
      }
    }
    return result;
  }

  private static boolean matches(GroupMatcher<?> matcher, String group) {
    // Applies the matcher's string operator to one group name.
    return matcher.getCompareWithOperator().evaluate(group, matcher.getCompareToValue());
  }

  private static <K extends Key<K>> Set<K> matching(GroupMatcher<K> matcher, Collection<K> keys) {
    Set<K> result = new HashSet<K>();
    for (K key : keys) {
      if (matches(matcher, key.getGroup())) {
        result.add(key);
      }
    }
    return result;
  }

  private static Set<String> matchingGroups(GroupMatcher<?> matcher, Set<String> groups) {
    Set<String> result = new HashSet<String>();
    for (String group : groups) {
      if (matches(matcher, group)) {
        result.add(group);
      }
    }
    return result;
  }

  /**
   * Distinct group names in first-seen order.
   */
  private static Set<String> groups(Collection<? extends Key<?>> keys) {
    Set<String> groups = new LinkedHashSet<String>();
    for (Key<?> key : keys) {
      groups.add(key.getGroup());
    }
    return groups;
  }

  /**
   * An equality matcher names its group even before anything is in it, so the group is remembered.
   */
  private static Set<String> groupsFor(GroupMatcher<?> matcher, Collection<? extends Key<?>> keys) {
    // pauseTriggers with group equals g records g even when g has no triggers yet, so triggers
    // stored into it later start paused.
    if (matcher.getCompareWithOperator() == StringMatcher.StringOperatorName.EQUALS) {
      return new HashSet<String>(Collections.singleton(matcher.getCompareToValue()));
    }
    return matchingGroups(matcher, groups(keys));
  }
}
