/*
 * Serializable base class for every constraint that a NodeSpec holds.
 */
package org.quartz.locality.constraint;

import java.io.Serializable;

/**
 * Constraints of the same class are equal, so a later one replaces an earlier one when specs merge.
 */
public abstract class Constraint implements Serializable {

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass();
  }

  @Override
  public int hashCode() {
    // Built from the class name so it agrees with equals; CpuConstraint(2) and CpuConstraint(8)
    // hash alike.
    return getClass().getName().hashCode();
  }

}
