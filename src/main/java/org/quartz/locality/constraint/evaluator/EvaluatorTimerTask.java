/*
 * Runs the subclass's run method on its own daemon timer thread, named after the subclass, so that
 * it never keeps the JVM alive.
 */
package org.quartz.locality.constraint.evaluator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An evaluator that refreshes its value periodically on a daemon timer.
 */
public abstract class EvaluatorTimerTask extends TimerTask {

  private Timer timer;

  protected void startMonitoring(long period) {
    timer = new Timer(getClass().getSimpleName(), true);
    // The first run comes after one period. A TimerTask can be scheduled only once, so a second
    // call throws IllegalStateException.
    timer.schedule(this, period, period);
  }

  public void cancelMonitoring() {
    if (timer != null) {
      timer.cancel();
    }
  }

}
