/*
 * OsEvaluator compares this with each instance's os.name by exact equality.
 */
package org.quartz.locality.constraint;

/**
 * The os.name a node must run.
 */
public class OsConstraint extends Constraint {

  private final String os;

  public OsConstraint(String os) {
    this.os = os;
  }

  public String getOs() {
    return os;
  }

}
