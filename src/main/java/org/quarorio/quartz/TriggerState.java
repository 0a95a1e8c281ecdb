/*
 * Internal states are finer than the ones Quartz sees. WAITING and ACQUIRED both report NORMAL,
 * and PAUSED_BLOCKED reports PAUSED, so callers cannot tell acquired triggers apart.
 */
package org.quarorio.quartz;

import org.quartz.Trigger;

/**
 * The store's own trigger states, each with the Quartz state that getTriggerState reports.
 */
enum TriggerState {
  WAITING(Trigger.TriggerState.NORMAL), ACQUIRED(Trigger.TriggerState.NORMAL), BLOCKED(Trigger.TriggerState.BLOCKED),
  PAUSED(Trigger.TriggerState.PAUSED), PAUSED_BLOCKED(Trigger.TriggerState.PAUSED),
  COMPLETE(Trigger.TriggerState.COMPLETE), ERROR(Trigger.TriggerState.ERROR);

  private final Trigger.TriggerState quartzState;

  TriggerState(Trigger.TriggerState quartzState) {
    this.quartzState = quartzState;
  }

  Trigger.TriggerState getQuartzState() {
    return quartzState;
  }
}
