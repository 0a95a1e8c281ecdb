/*
 * Checks that with node-group evaluation turned off the handler registers no NodeGroupConstraint
 * evaluator. In that case a trigger in "elsewhereTriggers", which otherwise goes to ERROR on this
 * instance, simply runs here. The system property must already be set in the JVM when the
 * scheduler is built.
 */
package org.quarorio.quartz;

import static org.junit.Assert.assertFalse;
import static org.quarorio.quartz.Fixtures.RAN;
import static org.quarorio.quartz.Fixtures.await;
import static org.quarorio.quartz.Fixtures.handlerOf;
import static org.quarorio.quartz.Fixtures.job;
import static org.quarorio.quartz.Fixtures.scheduler;
import static org.quarorio.quartz.Fixtures.trigger;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.locality.constraint.NodeGroupConstraint;

/**
 * Runs in its own JVM with -Dorg.quarorio.quartz.locality.skipNodeGroupEvaluator=true (see pom.xml).
 */
public class SkipNodeGroupEvaluatorTest {

  @Test
  public void startsWithoutNodeGroupEvaluatorAndFiresMappedGroupsAsUsual() throws Exception {
    Scheduler scheduler = scheduler("skipNodeGroups", 1);
    assertFalse(handlerOf(scheduler).getRegisteredConstraints().contains(NodeGroupConstraint.class));
    scheduler.start();
    // This is the same group that PlacementTest expects to reach ERROR; here it must run.
    scheduler.scheduleJob(job("skipped", false), trigger("skipped", "elsewhereTriggers", new JobKey("skipped"),
                                                         System.currentTimeMillis()));
    await(() -> RAN.contains("skipped"));
    scheduler.shutdown(true);
  }
}
