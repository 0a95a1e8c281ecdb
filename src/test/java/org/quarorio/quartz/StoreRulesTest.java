/*
 * Checks the Quartz rules that EnterpriseDefaultClusteredJobStore keeps without a scheduler around
 * it. It covers misfire handling, non-concurrent jobs blocking their other triggers and keeping
 * their data, group pauses remembered for triggers stored later, completion instructions, and
 * recovery triggers for a departed node keeping the trigger's NodeSpec. Each test gets a fresh
 * store from setUp, with the recording signaler and a 1000 ms misfire threshold. fireNext walks
 * one trigger through the steps a scheduler uses: pick the next due wrapper, mark and clone it,
 * then fire it.
 */
package org.quarorio.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.quarorio.quartz.Fixtures.SIGNALS;
import static org.quarorio.quartz.Fixtures.job;
import static org.quarorio.quartz.Fixtures.trigger;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger.CompletedExecutionInstruction;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.locality.DelegatingLocalityTrigger;
import org.quartz.locality.LocalityTrigger;
import org.quartz.locality.NodeSpec;
import org.quartz.locality.constraint.OsConstraint;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;
import org.quarorio.cluster.ClusterNode;
import org.quarorio.cluster.TerracottaClusterInfo;

public class StoreRulesTest {

  /**
   * The store must block the job's other triggers while one fires, and keep the job's data map
   * after completion.
   */
  @DisallowConcurrentExecution
  @PersistJobDataAfterExecution
  public static class SerialJob implements Job {
    @Override
    public void execute(JobExecutionContext context) {
    }
  }

  private final EnterpriseDefaultClusteredJobStore store = new EnterpriseDefaultClusteredJobStore(false);
  /**
   * JUnit creates a new instance for each test, so every test measures its times from its own
   * moment.
   */
  private final long                               now   = System.currentTimeMillis();

  @Before
  public void setUp() {
    store.initialize(null, Fixtures.signaler());
    store.setMisfireThreshold(1000);
    // Cleared so a test sees only the signals caused by its own calls.
    SIGNALS.clear();
  }

  private TriggerFiredBundle fireNext() throws Exception {
    // Assumes a trigger is due by now + 1000; get(0) throws if none is.
    TriggerWrapper due = store.getNextTriggerWrappers(now + 1000, 1, 0).get(0);
    return store.triggersFired(Collections.singletonList(store.markAndCloneTrigger(due))).get(0).getTriggerFiredBundle();
  }

  @Test
  public void misfiredTriggersFireNowOrComplete() throws Exception {
    store.storeJob(job("job", true), false);
    // Ten seconds late, beyond the 1000 ms threshold, so it counts as misfired. The default policy
    // of a one-shot simple trigger fires it now.
    store.storeTrigger(trigger("late", null, new JobKey("job"), now - 10000), false);
    // NextWithRemainingCount on a one-shot trigger leaves no later fire time, so the misfire
    // completes the trigger instead of firing it.
    OperableTrigger gone = (OperableTrigger) newTrigger().withIdentity("gone").forJob("job").startAt(new Date(now - 10000))
        .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionNextWithRemainingCount()).build();
    gone.computeFirstFireTime(null);
    store.storeTrigger(gone, false);

    // Misfires are handled inside getNextTriggerWrappers. That is why only "late" comes back and
    // "gone" is already COMPLETE.
    List<TriggerWrapper> due = store.getNextTriggerWrappers(now + 1000, 5, 0);
    assertEquals(1, due.size());
    assertEquals("late", due.get(0).getTrigger().getKey().getName());
    // The misfired trigger's fire time is moved up to now or later.
    assertTrue(due.get(0).getTrigger().getNextFireTime().getTime() >= now);
    assertEquals(TriggerState.COMPLETE, store.getTriggerState(gone.getKey()));
    assertTrue(SIGNALS.contains("notifyTriggerListenersMisfired"));
    assertTrue(SIGNALS.contains("notifySchedulerListenersFinalized"));
  }

  @Test
  public void nonConcurrentJobBlocksItsOtherTriggersAndKeepsItsData() throws Exception {
    JobDetail serial = newJob(SerialJob.class).withIdentity("serial").storeDurably().usingJobData("runs", 0).build();
    store.storeJob(serial, false);
    store.storeTrigger(trigger("first", null, serial.getKey(), now), false);
    store.storeTrigger(trigger("second", null, serial.getKey(), now + 1), false);
    List<TriggerWrapper> batch = store.getNextTriggerWrappers(now + 1000, 5, 0);
    assertEquals("one trigger of the job per batch", 1, batch.size());
    store.injectTriggerWrapper(batch.get(0));
    SIGNALS.clear();

    TriggerFiredBundle bundle = fireNext();
    // Either trigger may be the one fired, so the other key is worked out from the fired one.
    TriggerKey other = new TriggerKey(bundle.getTrigger().getKey().getName().equals("first") ? "second" : "first");
    assertEquals(TriggerState.BLOCKED, store.getTriggerState(other));
    // The blocked trigger is not offered while the job is still running.
    assertTrue(store.getNextTriggerWrappers(now + 1000, 5, 0).isEmpty());

    // Changed on the fired bundle's job. Completion writes the data back because SerialJob
    // persists job data.
    bundle.getJobDetail().getJobDataMap().put("runs", 1);
    store.triggeredJobComplete(bundle.getTrigger(), bundle.getJobDetail(), CompletedExecutionInstruction.NOOP);
    // Completion unblocks the job's other trigger.
    assertEquals(TriggerState.NORMAL, store.getTriggerState(other));
    assertEquals(other, store.getNextTriggerWrappers(now + 1000, 5, 0).get(0).getTrigger().getKey());
    assertEquals(1, store.retrieveJob(serial.getKey()).getJobDataMap().getInt("runs"));
  }

  @Test
  public void pausedGroupsAreRememberedForLaterTriggers() throws Exception {
    JobKey jobKey = new JobKey("job", "pausedJobs");
    store.storeJob(newJob(SerialJob.class).withIdentity(jobKey).storeDurably().build(), false);
    store.pauseJobs(GroupMatcher.jobGroupEquals("pausedJobs"));
    // Pausing a trigger group that has no triggers yet records its name, so a trigger stored later
    // in "later" starts PAUSED.
    store.pauseTriggers(GroupMatcher.triggerGroupEquals("later"));
    OperableTrigger trigger = trigger("t", "later", jobKey, now);
    store.storeTrigger(trigger, false);
    assertEquals(TriggerState.PAUSED, store.getTriggerState(trigger.getKey()));

    store.resumeTriggers(GroupMatcher.triggerGroupEquals("later"));
    assertEquals("its job group is still paused", TriggerState.PAUSED, store.getTriggerState(trigger.getKey()));
    assertTrue(store.getPausedTriggerGroups().isEmpty());
    store.resumeJobs(GroupMatcher.jobGroupEquals("pausedJobs"));
    assertEquals(TriggerState.NORMAL, store.getTriggerState(trigger.getKey()));
    assertEquals(1, store.getNextTriggerWrappers(now + 1000, 5, 0).size());
  }

  @Test
  public void completionInstructions() throws Exception {
    // Not durable, so removing its only trigger removes the job too.
    store.storeJob(job("once", false), false);
    store.storeTrigger(trigger("once", null, new JobKey("once"), now), false);
    TriggerFiredBundle bundle = fireNext();
    store.triggeredJobComplete(bundle.getTrigger(), bundle.getJobDetail(), CompletedExecutionInstruction.DELETE_TRIGGER);
    assertFalse(store.checkExists(new TriggerKey("once")));
    assertFalse("a non-durable job goes with its last trigger", store.checkExists(new JobKey("once")));
    assertTrue(SIGNALS.contains("notifySchedulerListenersJobDeleted"));

    store.storeJob(job("failing", true), false);
    store.storeTrigger(trigger("a", null, new JobKey("failing"), now), false);
    // "b" is an hour out, yet SET_ALL_JOB_TRIGGERS_ERROR still reaches it because it covers every
    // trigger of the job.
    store.storeTrigger(trigger("b", null, new JobKey("failing"), now + 3600000L), false);
    bundle = fireNext();
    store.triggeredJobComplete(bundle.getTrigger(), bundle.getJobDetail(), CompletedExecutionInstruction.SET_ALL_JOB_TRIGGERS_ERROR);
    assertEquals(TriggerState.ERROR, store.getTriggerState(new TriggerKey("a")));
    assertEquals(TriggerState.ERROR, store.getTriggerState(new TriggerKey("b")));
    // Triggers in ERROR are not acquired, even with a window two hours ahead.
    assertTrue(store.getNextTriggerWrappers(now + 7200000L, 5, 0).isEmpty());
  }

  @Test
  public void recoveryTriggerOfDepartedNodeKeepsLocality() throws Exception {
    NodeSpec spec = new NodeSpec(new OsConstraint("some OS"));
    // requestRecovery asks the store to create a recovery trigger when the node running the job
    // leaves.
    store.storeJob(newJob(SerialJob.class).withIdentity("recovering").storeDurably().requestRecovery().build(), false);
    store.storeTrigger(new DelegatingLocalityTrigger(trigger("placed", null, new JobKey("recovering"), now), spec), false);
    // Firing leaves the job marked as running, and SerialJob's non-concurrency blocks it.
    assertNotNull(fireNext());

    // This JVM's own node is passed as the departed node, so the firing just made counts as
    // orphaned.
    final ClusterNode departed = new TerracottaClusterInfo().waitUntilNodeJoinsCluster();
    store.nodeLeft(() -> departed);
    OperableTrigger recovery = null;
    for (OperableTrigger trigger : store.getTriggersForJob(new JobKey("recovering"))) {
      // Recovery triggers are recognised by their "recover_" name prefix.
      if (trigger.getKey().getName().startsWith("recover_")) {
        recovery = trigger;
      }
    }
    assertTrue(recovery instanceof LocalityTrigger);
    // The recovery trigger keeps the very same NodeSpec instance as the trigger it replaces.
    assertSame(spec, ((LocalityTrigger) recovery).getNodeSpec());
    // Fires although the job was blocked by the departed node, and the job sees it is recovering.
    assertTrue(fireNext().isRecovering());
  }
}
