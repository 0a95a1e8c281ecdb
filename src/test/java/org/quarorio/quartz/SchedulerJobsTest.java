/*
 * Runs real schedulers on the store to check the ordinary Scheduler API through the locality
 * layer. It covers running jobs and returning their threads; managing jobs, triggers, groups,
 * pauses and calendars; refusing constraints that no evaluator knows; counting threads around a
 * vetoed firing; and shutdown stopping the handler's signal thread. The handler's thread count and
 * buckets are read through Fixtures.handlerOf. RELEASE is static, so every BlockingJob stays
 * blocked until countsThreadsWhileRunningAndAfterVeto releases it.
 */
package org.quarorio.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.quarorio.quartz.Fixtures.RAN;
import static org.quarorio.quartz.Fixtures.await;
import static org.quarorio.quartz.Fixtures.field;
import static org.quarorio.quartz.Fixtures.handlerOf;
import static org.quarorio.quartz.Fixtures.job;
import static org.quarorio.quartz.Fixtures.scheduler;
import static org.quarorio.quartz.Fixtures.storeOf;
import static org.quarorio.quartz.Fixtures.trigger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.quartz.impl.calendar.HolidayCalendar;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.listeners.TriggerListenerSupport;
import org.quartz.locality.DelegatingLocalityTrigger;
import org.quartz.locality.LocalityException;
import org.quartz.locality.NodeSpec;
import org.quartz.locality.constraint.Constraint;

public class SchedulerJobsTest {

  /**
   * A single-use latch: once counted down it stays open for every later BlockingJob.
   */
  static final CountDownLatch RELEASE = new CountDownLatch(1);

  public static class BlockingJob implements Job {
    @Override
    public void execute(JobExecutionContext context) {
      RAN.add(context.getTrigger().getKey().getName());
      try {
        // The wait returns after 10 s at most, even if the latch is never released.
        RELEASE.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the worker thread still sees the interruption.
        Thread.currentThread().interrupt();
      }
    }
  }

  @Test
  public void runsJobsAndGivesEachThreadBackAtJobEnd() throws Exception {
    Scheduler scheduler = scheduler("run", 2);
    scheduler.start();
    scheduler.scheduleJob(job("runJob", false), trigger("runTrigger", null, new JobKey("runJob"), System.currentTimeMillis()));
    await(() -> RAN.contains("runTrigger"));
    // shutdown(true) waits for the job to end, so its thread has been returned by the time the
    // count is read.
    scheduler.shutdown(true);
    assertEquals(2, handlerOf(scheduler).getLocallyAvailableThreads());
  }

  @Test
  public void managesSchedulingData() throws Exception {
    Scheduler scheduler = scheduler("manage", 1);
    // One hour ahead, so none of these triggers can fire during the test; this scheduler is also
    // never started.
    long later = System.currentTimeMillis() + 3600000L;
    JobKey jobKey = new JobKey("managed");
    // Durable so the job can be added without a trigger and is kept after its triggers are
    // unscheduled.
    scheduler.addJob(job("managed", true), false);
    Trigger trigger = trigger("t", "g", jobKey, later);
    scheduler.scheduleJob(trigger);
    assertEquals(Collections.singleton(jobKey), scheduler.getJobKeys(GroupMatcher.jobGroupEquals(JobKey.DEFAULT_GROUP)));
    assertEquals(Collections.singleton(trigger.getKey()), scheduler.getTriggerKeys(GroupMatcher.triggerGroupStartsWith("g")));
    assertEquals(Collections.singletonList("g"), scheduler.getTriggerGroupNames());

    scheduler.pauseTriggers(GroupMatcher.triggerGroupEquals("g"));
    assertEquals(TriggerState.PAUSED, scheduler.getTriggerState(trigger.getKey()));
    assertEquals(Collections.singleton("g"), scheduler.getPausedTriggerGroups());
    // resumeAll lifts the group pause first, so the PAUSED state that follows comes from pauseJob
    // alone.
    scheduler.resumeAll();
    scheduler.pauseJob(jobKey);
    assertEquals(TriggerState.PAUSED, scheduler.getTriggerState(trigger.getKey()));
    scheduler.resumeJob(jobKey);
    assertEquals(TriggerState.NORMAL, scheduler.getTriggerState(trigger.getKey()));

    scheduler.addCalendar("holidays", new HolidayCalendar(), false, false);
    assertEquals(Collections.singletonList("holidays"), scheduler.getCalendarNames());
    assertTrue(scheduler.deleteCalendar("holidays"));

    Trigger replacement = trigger("t2", "g", jobKey, later);
    // The old trigger is removed and the replacement is stored for the same job.
    scheduler.rescheduleJob(trigger.getKey(), replacement);
    assertFalse(scheduler.checkExists(trigger.getKey()));
    assertTrue(scheduler.unscheduleJob(replacement.getKey()));
    assertTrue("a durable job outlives its triggers", scheduler.checkExists(jobKey));
    assertTrue(scheduler.deleteJob(jobKey));
    // Nothing ran, because this scheduler was never started.
    assertEquals(0, scheduler.getMetaData().getNumberOfJobsExecuted());

    // Clearing empties the store and the locality buckets.
    scheduler.scheduleJob(job("cleared", false), trigger("cleared", null, new JobKey("cleared"), later));
    EnterpriseClusteredJobStore store = storeOf(scheduler);
    DefaultClusteredJobStore realStore = (DefaultClusteredJobStore) field(store, "realStore");
    LocalityHandler handler = handlerOf(scheduler);
    // Moves the new trigger's wrapper by hand into the bucket of "manage", the instance id
    // Fixtures gave this scheduler, so clear has something to empty.
    handler.moveToBucket("manage", realStore.getNextTriggerWrappers(later, 1, 0).get(0));
    scheduler.clear();
    assertEquals(0, handler.getLocalTriggers().size());
    assertTrue(scheduler.getJobGroupNames().isEmpty());
    scheduler.shutdown();
  }

  @Test
  public void refusesConstraintsWithoutEvaluatorUnlessSkipped() throws Exception {
    Scheduler scheduler = scheduler("verify", 1);
    // An anonymous constraint type that no registered evaluator handles.
    Constraint unknown = new Constraint() {};
    NodeSpec spec = new NodeSpec(unknown);
    long later = System.currentTimeMillis() + 3600000L;
    JobDetail job = job("plain", true);
    Trigger localityTrigger = new DelegatingLocalityTrigger(trigger("local", null, job.getKey(), later), spec);
    scheduler.addJob(job, false);

    // Four entry points are checked: a job carrying the spec, a locality trigger for a stored job,
    // a job together with a locality trigger, and scheduleJobs. Each must reject the spec and name
    // the unknown constraint.
    List<Exception> refusals = java.util.Arrays.<Exception> asList(
        assertThrows(LocalityException.class, () -> scheduler.addJob(new Fixtures.LocalityJobDetail("spec", spec), false)),
        assertThrows(LocalityException.class, () -> scheduler.scheduleJob(localityTrigger)),
        assertThrows(LocalityException.class, () -> scheduler.scheduleJob(job("other", true), new DelegatingLocalityTrigger(
            trigger("other", null, new JobKey("other"), later), spec))),
        assertThrows(LocalityException.class, () -> scheduler.scheduleJobs(Collections.<JobDetail, List<Trigger>> singletonMap(
            new Fixtures.LocalityJobDetail("spec", spec), Collections.<Trigger> emptyList()), false)));
    for (Exception refusal : refusals) {
      assertSame(unknown, ((LocalityException) refusal).getConstraint());
    }
    // The refused trigger is not left behind in the store.
    assertFalse(scheduler.checkExists(localityTrigger.getKey()));
    scheduler.shutdown();

    // Set before the scheduler is built and cleared in finally. With it, the same trigger is
    // accepted without verification.
    System.setProperty("org.quarorio.quartz.locality.test.skip", "true");
    try {
      Scheduler unchecked = scheduler("verifySkipped", 1);
      unchecked.addJob(job, false);
      unchecked.scheduleJob(localityTrigger);
      assertTrue(unchecked.checkExists(localityTrigger.getKey()));
      unchecked.shutdown();
    } finally {
      System.clearProperty("org.quarorio.quartz.locality.test.skip");
    }
  }

  @Test
  public void countsThreadsWhileRunningAndAfterVeto() throws Exception {
    Scheduler scheduler = scheduler("threads", 2);
    scheduler.getListenerManager().addTriggerListener(new TriggerListenerSupport() {
      @Override
      public String getName() {
        return "vetoer";
      }

      @Override
      public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
        // Only the trigger named "vetoed" is vetoed; the blocking job runs normally.
        return trigger.getKey().getName().equals("vetoed");
      }
    });
    scheduler.start();
    LocalityHandler handler = handlerOf(scheduler);
    scheduler.scheduleJob(org.quartz.JobBuilder.newJob(BlockingJob.class).withIdentity("blocking").build(),
                          trigger("blocking", null, new JobKey("blocking"), System.currentTimeMillis()));
    await(() -> RAN.contains("blocking"));
    // One of the two threads stays taken while BlockingJob waits on RELEASE.
    assertEquals(1, handler.getLocallyAvailableThreads());

    scheduler.scheduleJob(job("vetoed", false), trigger("vetoed", null, new JobKey("vetoed"), System.currentTimeMillis()));
    // The vetoed one-shot trigger is expected to be removed once its firing is vetoed.
    await(() -> !scheduler.checkExists(new TriggerKey("vetoed")));
    assertFalse(RAN.contains("vetoed"));
    // Releases BlockingJob so that shutdown(true) can finish waiting for it.
    RELEASE.countDown();
    scheduler.shutdown(true);
    // Both the blocking job's thread and the vetoed firing's thread have been given back.
    assertEquals(2, handler.getLocallyAvailableThreads());
  }

  @Test
  public void shutdownCompletesAndStopsTheSignalListener() throws Exception {
    Scheduler scheduler = scheduler("shutdown", 1);
    scheduler.start();
    // Reads the handler's private signalerThread to check its lifetime directly.
    Thread listener = (Thread) field(handlerOf(scheduler), "signalerThread");
    assertTrue(listener.isAlive());
    scheduler.shutdown(true);
    assertTrue(scheduler.isShutdown());
    // By the time shutdown(true) returns, the listener thread has ended.
    assertFalse(listener.isAlive());
  }
}
