/*
 * MemoryEvaluator treats this as inclusive, so a node with exactly this many free bytes passes.
 */
package org.quartz.locality.constraint;

/**
 * The minimum of available memory, in bytes.
 */
public class MemoryConstraint extends Constraint {

  private final long bytes;

  public MemoryConstraint(long bytes) {
    this.bytes = bytes;
  }

  public long getBytes() {
    return bytes;
  }

}
