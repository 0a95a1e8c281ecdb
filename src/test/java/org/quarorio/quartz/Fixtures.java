/*
 * Shared helpers for the quartz store tests. They build schedulers or bare stores backed by
 * EnterprisePlainTerracottaJobStore and EnterpriseClusteredJobStore, and reach their private
 * internals by reflection. They also record which triggers ran jobs and which signaler methods
 * were called. RAN and SIGNALS are static and shared by every test in the JVM, so tests use
 * distinct trigger names and clear SIGNALS before relying on it. await polls a condition so
 * asynchronous firing can be asserted without fixed sleeps.
 */
package org.quarorio.quartz;

import static org.junit.Assert.assertTrue;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.locality.LocalityAware;
import org.quartz.locality.NodeSpec;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.SchedulerSignaler;

/**
 * Schedulers on the store, as Quartz builds them, and the parts of them that the tests look into.
 */
final class Fixtures {

  /**
   * A concurrent set, because scheduler worker threads add to it while the test thread reads it.
   * No test clears it, so trigger names must be unique across tests.
   */
  static final Set<String>  RAN     = ConcurrentHashMap.newKeySet();
  /**
   * Copy-on-write, so the proxy can append from scheduler threads while a test calls contains or
   * clear.
   */
  static final List<String> SIGNALS = new CopyOnWriteArrayList<String>();

  interface Check {
    boolean ok() throws Exception;
  }

  public static class RecordingJob implements Job {
    @Override
    public void execute(JobExecutionContext context) {
      // Records the trigger's name rather than the job's, so a test can tell which of several
      // triggers of one job fired.
      RAN.add(context.getTrigger().getKey().getName());
    }
  }

  /**
   * A JobDetail that carries a NodeSpec through LocalityAware. Tests use it to give job-level
   * constraints that the store merges with the trigger's constraints.
   */
  public static class LocalityJobDetail extends JobDetailImpl implements LocalityAware {
    private final NodeSpec nodeSpec;

    LocalityJobDetail(String name, NodeSpec nodeSpec) {
      setKey(new JobKey(name));
      setJobClass(RecordingJob.class);
      // Durable so the job can be stored without any trigger.
      setDurability(true);
      this.nodeSpec = nodeSpec;
    }

    @Override
    public NodeSpec getNodeSpec() {
      return nodeSpec;
    }
  }

  /**
   * Instance name and instance id are the same string. Tests pass that string wherever the handler
   * expects an instance id, for example moveToBucket("manage", ...). The misfire threshold is 1000
   * ms.
   */
  static Scheduler scheduler(String instanceId, int threads) throws Exception {
    Properties p = new Properties();
    p.setProperty("org.quartz.scheduler.instanceName", instanceId);
    p.setProperty("org.quartz.scheduler.instanceId", instanceId);
    p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
    p.setProperty("org.quartz.threadPool.threadCount", String.valueOf(threads));
    p.setProperty("org.quartz.jobStore.class", EnterprisePlainTerracottaJobStore.class.getName());
    p.setProperty("org.quartz.jobStore.misfireThreshold", "1000");
    return new StdSchedulerFactory(p).getScheduler();
  }

  static EnterpriseClusteredJobStore storeOf(Scheduler scheduler) throws Exception {
    // Reads the scheduler's private "sched" field and then its "resources" field to reach the
    // configured job store. This depends on the field names of the Quartz classes in use.
    QuartzSchedulerResources resources = (QuartzSchedulerResources) field(field(scheduler, "sched"), "resources");
    return ((EnterprisePlainTerracottaJobStore) resources.getJobStore()).getClusteredJobStore();
  }

  static LocalityHandler handlerOf(Scheduler scheduler) throws Exception {
    return (LocalityHandler) field(storeOf(scheduler), "localityHandler");
  }

  /**
   * A store as Quartz sets it up, without the scheduler around it.
   */
  static EnterpriseClusteredJobStore store(String instanceId, int threads) throws Exception {
    EnterpriseClusteredJobStore store = new EnterpriseClusteredJobStore(false);
    store.setInstanceId(instanceId);
    store.setThreadPoolSize(threads);
    // The class load helper is null here, and the signaler is the recording proxy.
    // schedulerStarted is called so that acquisition behaves as it does after a scheduler start.
    store.initialize(null, signaler());
    store.schedulerStarted();
    return store;
  }

  static Object field(Object target, String name) throws Exception {
    // getDeclaredField sees only fields declared on the runtime class itself, not inherited ones,
    // so a field declared in a superclass throws NoSuchFieldException.
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  static SchedulerSignaler signaler() {
    // Every SchedulerSignaler method is answered by recording its name and returning null. This
    // works because those methods return void.
    return (SchedulerSignaler) Proxy.newProxyInstance(Fixtures.class.getClassLoader(),
                                                      new Class<?>[] { SchedulerSignaler.class }, (proxy, method, args) -> {
                                                        SIGNALS.add(method.getName());
                                                        return null;
                                                      });
  }

  static JobDetail job(String name, boolean durable) {
    return newJob(RecordingJob.class).withIdentity(name).storeDurably(durable).build();
  }

  static OperableTrigger trigger(String name, String group, JobKey jobKey, long startTime) {
    OperableTrigger trigger = (OperableTrigger) newTrigger().withIdentity(name, group).forJob(jobKey)
        .startAt(new Date(startTime)).build();
    // Sets the next fire time from the start time. The store orders and acquires triggers by that
    // time. A null calendar excludes no times.
    trigger.computeFirstFireTime(null);
    return trigger;
  }

  static void await(Check check) throws Exception {
    // Polls up to 100 times, 50 ms apart (about 5 s), and stops as soon as the check passes.
    for (int i = 0; i < 100 && !check.ok(); i++) {
      Thread.sleep(50);
    }
    // Evaluates the check once more, so a timeout ends in a failed assertion instead of passing
    // silently.
    assertTrue(check.ok());
  }
}
