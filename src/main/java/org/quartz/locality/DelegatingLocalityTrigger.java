/*
 * Turns any OperableTrigger into a LocalityTrigger. The wrapper holds only the delegate and a
 * NodeSpec, and every trigger method runs on the delegate, including setters, equality, ordering
 * and printing. No state is copied, so a change made through either object shows in the other. The
 * NodeSpec plays no part in equality or hashing.
 */
package org.quartz.locality;

import java.util.Date;

import org.quartz.Calendar;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.spi.OperableTrigger;

/**
 * Adds a NodeSpec to any trigger; everything else goes to the wrapped trigger.
 */
public class DelegatingLocalityTrigger implements LocalityTrigger {

  private final OperableTrigger delegate;
  /**
   * Kept by reference, so clones share the same NodeSpec instance.
   */
  private final NodeSpec nodeSpec;

  public DelegatingLocalityTrigger(OperableTrigger delegate, NodeSpec nodeSpec) {
    this.delegate = delegate;
    this.nodeSpec = nodeSpec;
  }

  public NodeSpec getNodeSpec() { return nodeSpec; }

  // A clone keeps the locality.
  @Override
  public Object clone() { return new DelegatingLocalityTrigger((OperableTrigger) delegate.clone(), nodeSpec); }

  @Override
  public boolean equals(Object other) {
    // Unwraps another wrapper before comparing. Two wrappers around equal delegates are therefore
    // equal whatever their NodeSpecs, and a wrapper equals any bare trigger its delegate equals.
    return delegate.equals(other instanceof DelegatingLocalityTrigger ? ((DelegatingLocalityTrigger) other).delegate : other);
  }

  /**
   * Consistent with equals: equal delegates give equal hashes.
   */
  @Override
  public int hashCode() { return delegate.hashCode(); }

  /**
   * Ordering comes from the delegate; the argument is passed on as given.
   */
  public int compareTo(Trigger other) { return delegate.compareTo(other); }

  /**
   * Prints the delegate only; the NodeSpec does not appear.
   */
  @Override
  public String toString() { return delegate.toString(); }

  /**
   * Firing-cycle calls update the delegate's fire times in place; the wrapper keeps no times of
   * its own.
   */
  public void triggered(Calendar calendar) { delegate.triggered(calendar); }
  public Date computeFirstFireTime(Calendar calendar) { return delegate.computeFirstFireTime(calendar); }
  public CompletedExecutionInstruction executionComplete(JobExecutionContext context, JobExecutionException result) { return delegate.executionComplete(context, result); }
  public void updateAfterMisfire(Calendar cal) { delegate.updateAfterMisfire(cal); }
  public void updateWithNewCalendar(Calendar cal, long misfireThreshold) { delegate.updateWithNewCalendar(cal, misfireThreshold); }
  public void validate() throws SchedulerException { delegate.validate(); }
  /**
   * The fire instance id lives on the delegate, so setting it here or there changes the same
   * value.
   */
  public void setFireInstanceId(String id) { delegate.setFireInstanceId(id); }
  public String getFireInstanceId() { return delegate.getFireInstanceId(); }
  public void setNextFireTime(Date nextFireTime) { delegate.setNextFireTime(nextFireTime); }
  public void setPreviousFireTime(Date previousFireTime) { delegate.setPreviousFireTime(previousFireTime); }

  /**
   * Setters write straight to the delegate, so, for example, setKey changes the key seen by anyone
   * holding the delegate.
   */
  public void setKey(TriggerKey key) { delegate.setKey(key); }
  public void setJobKey(JobKey key) { delegate.setJobKey(key); }
  public void setDescription(String description) { delegate.setDescription(description); }
  public void setCalendarName(String calendarName) { delegate.setCalendarName(calendarName); }
  public void setJobDataMap(JobDataMap jobDataMap) { delegate.setJobDataMap(jobDataMap); }
  public void setPriority(int priority) { delegate.setPriority(priority); }
  public void setStartTime(Date startTime) { delegate.setStartTime(startTime); }
  public void setEndTime(Date endTime) { delegate.setEndTime(endTime); }
  public void setMisfireInstruction(int misfireInstruction) { delegate.setMisfireInstruction(misfireInstruction); }

  /**
   * Getters read the delegate live, so they reflect any later change made to it directly.
   */
  public TriggerKey getKey() { return delegate.getKey(); }
  public JobKey getJobKey() { return delegate.getJobKey(); }
  public String getDescription() { return delegate.getDescription(); }
  public String getCalendarName() { return delegate.getCalendarName(); }
  public JobDataMap getJobDataMap() { return delegate.getJobDataMap(); }
  public int getPriority() { return delegate.getPriority(); }
  public boolean mayFireAgain() { return delegate.mayFireAgain(); }
  public Date getStartTime() { return delegate.getStartTime(); }
  public Date getEndTime() { return delegate.getEndTime(); }
  public Date getNextFireTime() { return delegate.getNextFireTime(); }
  public Date getPreviousFireTime() { return delegate.getPreviousFireTime(); }
  public Date getFireTimeAfter(Date afterTime) { return delegate.getFireTimeAfter(afterTime); }
  public Date getFinalFireTime() { return delegate.getFinalFireTime(); }
  public int getMisfireInstruction() { return delegate.getMisfireInstruction(); }
  /**
   * Both builders are the delegate's own.
   */
  public TriggerBuilder<? extends Trigger> getTriggerBuilder() { return delegate.getTriggerBuilder(); }
  public ScheduleBuilder<? extends Trigger> getScheduleBuilder() { return delegate.getScheduleBuilder(); }

}
