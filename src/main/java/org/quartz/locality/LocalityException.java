/*
 * A JobPersistenceException that also carries the Constraint it concerns, which callers read back
 * with getConstraint.
 */
package org.quartz.locality;

import org.quartz.JobPersistenceException;
import org.quartz.locality.constraint.Constraint;

public class LocalityException extends JobPersistenceException {

  private final Constraint constraint;

  public LocalityException(String message, Constraint constraint) {
    super(message);
    this.constraint = constraint;
  }

  public Constraint getConstraint() {
    return constraint;
  }

}
