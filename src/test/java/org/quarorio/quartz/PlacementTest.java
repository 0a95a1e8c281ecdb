/*
 * Tests how the locality handler places triggers. Placement can come from constraints on the
 * trigger and the job, from node groups mapped from trigger or job groups, and from the order in
 * which evaluators rank instances. Some tests run whole schedulers and wait for jobs to run or for
 * triggers to reach ERROR. Others drive an EnterpriseClusteredJobStore and its LocalityHandler
 * directly, moving trigger wrappers into an instance's bucket and acquiring from it, to check
 * thread accounting, batch size and pause behaviour. Evaluator registration depends on
 * quartzLocality.properties and userEvaluators.properties on the test class path.
 */
package org.quarorio.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.quarorio.quartz.Fixtures.RAN;
import static org.quarorio.quartz.Fixtures.SIGNALS;
import static org.quarorio.quartz.Fixtures.await;
import static org.quarorio.quartz.Fixtures.field;
import static org.quarorio.quartz.Fixtures.handlerOf;
import static org.quarorio.quartz.Fixtures.job;
import static org.quarorio.quartz.Fixtures.scheduler;
import static org.quarorio.quartz.Fixtures.store;
import static org.quarorio.quartz.Fixtures.trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.quartz.locality.DelegatingLocalityTrigger;
import org.quartz.locality.NodeSpec;
import org.quartz.locality.constraint.Constraint;
import org.quartz.locality.constraint.CpuConstraint;
import org.quartz.locality.constraint.EhcacheConstraint;
import org.quartz.locality.constraint.MemoryConstraint;
import org.quartz.locality.constraint.NodeGroupConstraint;
import org.quartz.locality.constraint.OsConstraint;
import org.quartz.locality.constraint.evaluator.Evaluator;
import org.quartz.spi.OperableTrigger;

public class PlacementTest {

  /**
   * Built from the running JVM's os.name, so a trigger with this constraint suits the instance
   * running the test.
   */
  private static final OsConstraint THIS_OS = new OsConstraint(System.getProperty("os.name"));

  /**
   * A constraint type with no built-in evaluator. It is registered only through
   * userEvaluators.properties.
   */
  public static class UserConstraint extends Constraint {
  }

  /**
   * Accepts every UserConstraint but lists no node. That is enough to prove it was registered; no
   * trigger is placed with it.
   */
  public static class UserEvaluator implements Evaluator<UserConstraint> {
    @Override
    public boolean matches(UserConstraint constraint) {
      return true;
    }

    @Override
    public List<String> suitedNodes(UserConstraint constraint) {
      return new ArrayList<String>();
    }

    @Override
    public void verify(UserConstraint constraint) {
    }
  }

  private static OperableTrigger placed(String name, JobKey jobKey, Constraint... constraints) {
    // The trigger is due now. The null group puts it in Quartz's default trigger group.
    return new DelegatingLocalityTrigger(trigger(name, null, jobKey, System.currentTimeMillis()), new NodeSpec(constraints));
  }

  @Test
  public void placesByConstraintsHereOrInError() throws Exception {
    Scheduler scheduler = scheduler("constraints", 2);
    scheduler.start();
    scheduler.scheduleJob(job("suited", false), placed("suited", new JobKey("suited"), new CpuConstraint(1)));
    // No node can match this OS, so the trigger is expected to end in ERROR instead of running.
    Trigger unsuited = placed("unsuited", new JobKey("unsuited"), new OsConstraint("no such OS"));
    scheduler.scheduleJob(job("unsuited", true), unsuited);
    // The trigger's OS constraint replaces the job's.
    JobDetail otherOsJob = new Fixtures.LocalityJobDetail("merged", new NodeSpec(new OsConstraint("no such OS")));
    // After merging, the OS constraint comes from the trigger and matches this JVM, so the job
    // runs here despite its own OS constraint.
    scheduler.scheduleJob(otherOsJob, placed("merged", otherOsJob.getKey(), THIS_OS));
    await(() -> RAN.containsAll(Arrays.asList("suited", "merged")));
    await(() -> scheduler.getTriggerState(unsuited.getKey()) == TriggerState.ERROR);
    assertFalse(RAN.contains("unsuited"));
    scheduler.shutdown(true);
  }

  @Test
  public void waitsInOwnBucketAndSignalsWhenThreadsAreTaken() throws Exception {
    // One thread, so taking it leaves the instance with none free.
    EnterpriseClusteredJobStore store = store("busy", 1);
    LocalityHandler handler = (LocalityHandler) field(store, "localityHandler");
    store.storeJobAndTrigger(job("busy", false), placed("busy", new JobKey("busy"), THIS_OS));
    // Takes the only thread, as a starting job would, so the handler has no free thread for the
    // stored trigger.
    handler.jobToBeExecuted();
    // Cleared after storing, so only signals caused by the following acquisition are checked.
    SIGNALS.clear();
    // While no thread is free nothing is handed out, and the handler is expected to signal a
    // scheduling change so the scheduler asks again.
    assertTrue(store.acquireNextTriggers(System.currentTimeMillis() + 1000, 1, 0).isEmpty());
    await(() -> SIGNALS.contains("signalSchedulingChange"));
    // Gives the thread back, so the next acquisition returns the waiting trigger.
    handler.jobWasExecuted();
    List<OperableTrigger> acquired = store.acquireNextTriggers(System.currentTimeMillis() + 1000, 1, 0);
    assertEquals(new TriggerKey("busy"), acquired.get(0).getKey());
    store.shutdown();
  }

  @Test
  public void placesByNodeGroupOfTriggerOrJobGroup() throws Exception {
    // quartzLocality.properties puts "nodeGroups" in the node group "here".
    Scheduler scheduler = scheduler("nodeGroups", 2);
    scheduler.start();
    long now = System.currentTimeMillis();
    // The group "hereTriggers" is expected to map to a node group that includes this instance, so
    // the trigger runs.
    scheduler.scheduleJob(job("here", false), trigger("here", "hereTriggers", new JobKey("here"), now));
    // A null group lands in the default group, which no mapping covers, so the trigger runs here
    // as well.
    scheduler.scheduleJob(job("unmapped", false), trigger("unmapped", null, new JobKey("unmapped"), now));
    // "elsewhereTriggers" maps to a node group with no running instance, so this trigger is
    // expected to go to ERROR.
    Trigger elsewhere = trigger("elsewhere", "elsewhereTriggers", new JobKey("elsewhere"), now);
    scheduler.scheduleJob(job("elsewhere", true), elsewhere);
    // Here the trigger stays in the default group and only the job group "elsewhereJobs" maps
    // away. This shows the job's group is consulted too.
    JobKey elsewhereJob = new JobKey("byJobGroup", "elsewhereJobs");
    // The durable job is stored first because scheduleJob(trigger) needs the trigger's job to
    // exist already.
    scheduler.addJob(org.quartz.JobBuilder.newJob(Fixtures.RecordingJob.class).withIdentity(elsewhereJob).storeDurably().build(), false);
    Trigger byJobGroup = trigger("byJobGroup", null, elsewhereJob, now);
    scheduler.scheduleJob(byJobGroup);
    await(() -> RAN.containsAll(Arrays.asList("here", "unmapped")));
    await(() -> scheduler.getTriggerState(elsewhere.getKey()) == TriggerState.ERROR
                 && scheduler.getTriggerState(byJobGroup.getKey()) == TriggerState.ERROR);
    scheduler.shutdown(true);
  }

  @Test
  public void registersBuiltInThenUserEvaluators() throws Exception {
    Scheduler scheduler = scheduler("evaluators", 1);
    // With the default properties the handler registers exactly these five constraint types.
    assertEquals(new HashSet<Class<?>>(Arrays.asList(NodeGroupConstraint.class, CpuConstraint.class, OsConstraint.class,
                                                     MemoryConstraint.class, EhcacheConstraint.class)),
                 handlerOf(scheduler).getRegisteredConstraints());
    scheduler.shutdown();
    // The locality properties path is taken from this system property when a scheduler is built,
    // so it is set before the next scheduler(...) call.
    System.setProperty("org.quartz.locality.properties", getClass().getResource("/userEvaluators.properties").getPath());
    try {
      Scheduler withUser = scheduler("userEvaluators", 1);
      assertTrue(handlerOf(withUser).getRegisteredConstraints().contains(UserConstraint.class));
      withUser.shutdown();
      // A path that does not exist makes scheduler creation fail with a RuntimeException.
      System.setProperty("org.quartz.locality.properties", "no/such/quartzLocality.properties");
      assertThrows(RuntimeException.class, () -> scheduler("missingProperties", 1));
    } finally {
      // Cleared in finally so later tests in the JVM get the default properties even if an
      // assertion fails.
      System.clearProperty("org.quartz.locality.properties");
    }
  }

  @Test
  public void acquiresNoMoreThanAskedAndStandbyHandsBucketBack() throws Exception {
    EnterpriseClusteredJobStore store = store("standby", 2);
    // realStore is the store behind the locality layer. Its due triggers are moved into the
    // "standby" bucket by hand, bypassing placement.
    DefaultClusteredJobStore realStore = (DefaultClusteredJobStore) field(store, "realStore");
    LocalityHandler handler = (LocalityHandler) field(store, "localityHandler");
    long now = System.currentTimeMillis();
    store.storeJobAndTrigger(job("standby", false), trigger("first", null, new JobKey("standby"), now));
    store.storeTrigger(trigger("standby", null, new JobKey("standby"), now + 1), false);
    // Both triggers, "first" at now and "standby" 1 ms later, are due before now + 1000, so both
    // land in the bucket.
    for (TriggerWrapper tw : realStore.getNextTriggerWrappers(now + 1000, 2, 0)) {
      handler.moveToBucket("standby", tw);
    }
    // Asking for one trigger out of a bucket of two returns only the earliest, "first".
    List<OperableTrigger> acquired = store.acquireNextTriggers(now + 1000, 1, 0);
    assertEquals(1, acquired.size());
    assertEquals(new TriggerKey("first"), acquired.get(0).getKey());
    // Pausing hands back the triggers held in the local bucket, so the bucket is empty afterwards.
    store.schedulerPaused();
    assertEquals(0, handler.getLocalTriggers().size());
    store.schedulerResumed();
    // After resume, the trigger handed back is acquirable again.
    assertEquals(new TriggerKey("standby"), store.acquireNextTriggers(now + 1000, 1, 0).get(0).getKey());
    store.shutdown();
  }

  @Test
  public void mergesSpecsAndRanksPausedInstancesLast() throws Exception {
    // A handler built by hand with one thread, a fresh DefaultClusteredJobStore and the instance
    // id "a".
    LocalityHandler handler = new LocalityHandler();
    handler.setAvailableThreads(1);
    DefaultClusteredJobStore realStore = new DefaultClusteredJobStore(false);
    handler.initialize(Fixtures.signaler(), realStore, "a");
    OsConstraint triggerOs = new OsConstraint("trigger OS");
    CpuConstraint cpu = new CpuConstraint(1);
    MemoryConstraint memory = new MemoryConstraint(1);
    // The job's spec and the trigger's spec are merged, with a null spec in between. The trigger's
    // OS replaces the job's OS and comes first, followed by the job's CPU and then the trigger's
    // memory. The result is one constraint per type, three in all.
    List<Constraint> merged = handler.merge(new NodeSpec(new OsConstraint("job OS"), cpu), null, new NodeSpec(memory, triggerOs));
    assertEquals(3, merged.size());
    assertSame(triggerOs, merged.get(0));
    assertSame(cpu, merged.get(1));
    assertSame(memory, merged.get(2));

    // The evaluators map is written directly, so these fixed evaluators replace the built-in ones
    // for OS and CPU.
    handler.getEvaluators().put(OsConstraint.class, fixed("a", "b", "c"));
    handler.getEvaluators().put(CpuConstraint.class, fixed("c", "a"));
    handler.switchStatus(LocalityHandler.InstanceStatus.STARTED);
    // Only nodes listed by every evaluator remain. "b" drops out because the CPU evaluator lacks
    // it. While the handler is STARTED its own instance "a" ranks first, giving ["a", "c"].
    assertEquals(Arrays.asList("a", "c"), handler.bestSuitedNodes(Arrays.<Constraint> asList(triggerOs, cpu)));
    handler.switchStatus(LocalityHandler.InstanceStatus.PAUSED);
    // Once PAUSED, the own instance "a" ranks last, so the order becomes ["c", "a"].
    assertEquals(Arrays.asList("c", "a"), handler.bestSuitedNodes(Arrays.<Constraint> asList(triggerOs, cpu)));
    handler.shutdown(realStore);
  }

  private static Evaluator<Constraint> fixed(final String... nodes) {
    return new Evaluator<Constraint>() {
      @Override
      public boolean matches(Constraint constraint) {
        return true;
      }

      @Override
      public List<String> suitedNodes(Constraint constraint) {
        // A fresh list on each call, so a caller changing the result cannot alter what later calls
        // return.
        return new ArrayList<String>(Arrays.asList(nodes));
      }

      @Override
      public void verify(Constraint constraint) {
      }
    };
  }
}
