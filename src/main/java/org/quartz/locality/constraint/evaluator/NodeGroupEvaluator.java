/*
 * Builds three maps once, in the constructor, from the locality configuration stream: node group
 * to instance ids, trigger group to node group, and job group to node group. The lookup methods
 * and suitedNodes only read these maps, so changes to the configuration after construction are not
 * seen.
 */
package org.quartz.locality.constraint.evaluator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.quartz.locality.constraint.NodeGroupConstraint;
import org.quarorio.quartz.LocalityHandler;

/**
 * Reads node groups, and the trigger and job groups mapped to them, from the locality properties.
 */
public class NodeGroupEvaluator implements Evaluator<NodeGroupConstraint> {

  private static final String PREFIX         = "org.quarorio.quartz.locality.nodeGroup.";
  private static final String TRIGGER_GROUPS = ".triggerGroups";
  private static final String JOB_GROUPS     = ".jobGroups";

  private final Map<String, List<String>> nodeGroups = new HashMap<String, List<String>>();
  private final Map<String, String> triggerGroups = new HashMap<String, String>();
  private final Map<String, String> jobGroups = new HashMap<String, String>();

  public NodeGroupEvaluator() {
    InputStream in = LocalityHandler.getConfigInputStream();
    // With no configuration, all maps stay empty: every lookup gives null or false, and
    // suitedNodes gives an empty list.
    if (in == null) { return; }
    Properties props = new Properties();
    try {
      try {
        props.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new RuntimeException("Couldn't read the node groups", e);
    }
    for (String key : props.stringPropertyNames()) {
      if (!key.startsWith(PREFIX)) {
        continue;
      }
      // The key's suffix decides which map gets the values. With value "a, b", the prefix plus
      // "fast" lists instances a and b, while the prefix plus "fast.triggerGroups" maps trigger
      // groups a and b to node group fast.
      String group = key.substring(PREFIX.length());
      List<String> values = split(props.getProperty(key));
      if (group.endsWith(TRIGGER_GROUPS)) {
        map(triggerGroups, values, group.substring(0, group.length() - TRIGGER_GROUPS.length()));
      } else if (group.endsWith(JOB_GROUPS)) {
        map(jobGroups, values, group.substring(0, group.length() - JOB_GROUPS.length()));
      } else {
        nodeGroups.put(group, values);
      }
    }
  }

  private static List<String> split(String value) {
    List<String> result = new ArrayList<String>();
    // Each part is trimmed, and an empty value gives one empty string, not an empty list.
    for (String s : value.split(",")) {
      result.add(s.trim());
    }
    return result;
  }

  private static void map(Map<String, String> map, List<String> keys, String nodeGroup) {
    for (String key : keys) {
      // A group listed under two node groups keeps whichever is read last, and the order of
      // property names is not fixed.
      map.put(key, nodeGroup);
    }
  }

  public String getNodeGroupForTriggerGroup(String triggerGroup) {
    return triggerGroups.get(triggerGroup);
  }

  public String getNodeGroupForJobGroup(String jobGroup) {
    return jobGroups.get(jobGroup);
  }

  public boolean isNodeInGroup(String instanceId, String group) {
    List<String> nodes = nodeGroups.get(group);
    return nodes != null && nodes.contains(instanceId);
  }

  @Override
  public boolean matches(NodeGroupConstraint constraint) {
    return true;
  }

  @Override
  public List<String> suitedNodes(NodeGroupConstraint constraint) {
    List<String> nodes = nodeGroups.get(constraint.getNodeGroup());
    // Always a fresh copy, so callers may change it without touching the map.
    return nodes == null ? new ArrayList<String>() : new ArrayList<String>(nodes);
  }

  @Override
  public void verify(NodeGroupConstraint constraint) {
  }

}
