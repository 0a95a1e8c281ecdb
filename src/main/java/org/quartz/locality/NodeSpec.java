/*
 * Holds the constraints of a job or trigger as a single Serializable value.
 */
package org.quartz.locality;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.quartz.locality.constraint.Constraint;

/**
 * The constraints a node must satisfy.
 */
public class NodeSpec implements Serializable {

  private final List<Constraint> constraints;

  public NodeSpec(Constraint... constraints) {
    // The list is fixed in size: adding or removing throws UnsupportedOperationException.
    this.constraints = Arrays.asList(constraints);
  }

  public List<Constraint> getConstraints() {
    return constraints;
  }

}
