/*
 * Starts a scheduler configured from example/quartz.properties, schedules three one-shot jobs that
 * all run PrintJob, waits, prints each trigger's state and shuts down. The first trigger carries
 * no placement. The second wraps an ordinary trigger in a DelegatingLocalityTrigger whose NodeSpec
 * asks for the running JVM's OS and the node group "here". The third has no spec at all, but its
 * trigger group "elsewhereTriggers" sends it away from this instance.
 */
package example;

import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.locality.DelegatingLocalityTrigger;
import org.quartz.locality.NodeSpec;
import org.quartz.locality.constraint.NodeGroupConstraint;
import org.quartz.locality.constraint.OsConstraint;
import org.quartz.spi.OperableTrigger;

/**
 * Runs a Quartz scheduler on the locality store: a plain job, a trigger that asks for this OS and
 * the node group "here" of quartzLocality.properties, and a trigger whose group maps elsewhere.
 */
public class LocalityExample {

  public static class PrintJob implements Job {
    @Override
    public void execute(JobExecutionContext context) {
      // Printing both keys shows which of the three schedules made the job run.
      System.out.println("ran " + context.getJobDetail().getKey() + " by " + context.getTrigger().getKey());
    }
  }

  public static void main(String[] args) throws Exception {
    Scheduler scheduler = new StdSchedulerFactory("example/quartz.properties").getScheduler();
    scheduler.start();

    JobDetail plain = newJob(PrintJob.class).withIdentity("plainJob").build();
    Trigger plainTrigger = newTrigger().withIdentity("plainTrigger").startNow().build();
    scheduler.scheduleJob(plain, plainTrigger);

    JobDetail placed = newJob(PrintJob.class).withIdentity("placedJob").build();
    // Both constraints sit in one NodeSpec, so a node must satisfy each of them. Reading os.name
    // at run time makes the OS constraint match the JVM that runs the example.
    NodeSpec spec = new NodeSpec(new OsConstraint(System.getProperty("os.name")), new NodeGroupConstraint("here"));
    // DelegatingLocalityTrigger takes an OperableTrigger, so the built trigger is cast before it
    // is wrapped together with the spec.
    Trigger placedTrigger = new DelegatingLocalityTrigger((OperableTrigger) newTrigger().withIdentity("placedTrigger")
        .startNow().build(), spec);
    scheduler.scheduleJob(placed, placedTrigger);

    // Mapped to the node group "elsewhere", whose instance is not running: the trigger goes to ERROR.
    JobDetail elsewhere = newJob(PrintJob.class).withIdentity("elsewhereJob").build();
    Trigger elsewhereTrigger = newTrigger().withIdentity("elsewhereTrigger", "elsewhereTriggers").startNow().build();
    scheduler.scheduleJob(elsewhere, elsewhereTrigger);

    // The fixed pause gives the startNow triggers time to fire before their states are read.
    Thread.sleep(2000);
    for (Trigger trigger : new Trigger[] { plainTrigger, placedTrigger, elsewhereTrigger }) {
      System.out.println(trigger.getKey() + " state: " + scheduler.getTriggerState(trigger.getKey()));
    }
    // shutdown(true) waits for running jobs, so the final message prints only after they have
    // ended.
    scheduler.shutdown(true);
    System.out.println("scheduler shut down");
  }
}
