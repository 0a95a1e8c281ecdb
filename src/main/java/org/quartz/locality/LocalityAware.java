/*
 * Lets a job or trigger expose a NodeSpec holding its locality constraints.
 */
package org.quartz.locality;

/**
 * A job or trigger that states where it should run.
 */
public interface LocalityAware {

  NodeSpec getNodeSpec();

}
