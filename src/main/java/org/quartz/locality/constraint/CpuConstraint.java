/*
 * CpuEvaluator treats this count as inclusive, so a node with exactly this many free threads
 * passes.
 */
package org.quartz.locality.constraint;

/**
 * The minimum of free threads.
 */
public class CpuConstraint extends Constraint {

  private final int threads;

  public CpuConstraint(int threads) {
    this.threads = threads;
  }

  public int getThreads() {
    return threads;
  }

}
