/*
 * NodeGroupEvaluator returns the instance ids configured for this name, or none if the name is
 * unknown.
 */
package org.quartz.locality.constraint;

public class NodeGroupConstraint extends Constraint {

  private final String nodeGroup;

  public NodeGroupConstraint(String nodeGroup) {
    this.nodeGroup = nodeGroup;
  }

  public String getNodeGroup() {
    return nodeGroup;
  }

}
