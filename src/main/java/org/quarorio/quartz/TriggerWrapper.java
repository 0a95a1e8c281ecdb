/*
 * Pairs an OperableTrigger with this store's TriggerState, starting at WAITING with no client
 * recorded. setState changes both fields together, so the state always names who set it.
 */
package org.quarorio.quartz;

import org.quartz.JobKey;
import org.quartz.spi.OperableTrigger;

/**
 * A stored trigger with its state, and the client that last changed that state.
 */
class TriggerWrapper {

  private final OperableTrigger trigger;
  private TriggerState state = TriggerState.WAITING;
  /**
   * Null until the first setState call.
   */
  private String lastModifiedBy;

  TriggerWrapper(OperableTrigger trigger) {
    this.trigger = trigger;
  }

  OperableTrigger getTrigger() {
    return trigger;
  }

  JobKey getJobKey() {
    return trigger.getJobKey();
  }

  TriggerState getState() {
    return state;
  }

  String getLastModifiedBy() {
    return lastModifiedBy;
  }

  void setState(TriggerState state, String clientId) {
    this.state = state;
    this.lastModifiedBy = clientId;
  }

  @Override
  public String toString() {
    return "Trigger " + trigger.getKey() + " (" + state + ")";
  }
}
