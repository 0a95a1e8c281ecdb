/*
 * Decides which scheduler instance in a cluster should fire each trigger, and keeps a bucket,
 * shared across the cluster, of the triggers handed to each instance. initialize must run first:
 * it derives the local instance id, registers it in the shared node-id and status maps, builds the
 * constraint evaluators and starts a daemon thread that feeds this instance's signal queue into
 * the SchedulerSignaler. dispatch checks the trigger's and job's NodeSpec constraints, or a node
 * group mapped from the trigger or job group, against the evaluators. If the local instance is
 * unsuited or out of threads, the trigger moves to another instance's bucket and its fire time
 * goes onto that instance's queue. When an instance leaves or shuts down, removeNode dispatches
 * its bucket again and drops its shared entries.
 */
package org.quarorio.quartz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.quartz.JobPersistenceException;
import org.quartz.SchedulerConfigException;
import org.quartz.locality.LocalityAware;
import org.quartz.locality.LocalityException;
import org.quartz.locality.NodeSpec;
import org.quartz.locality.constraint.Constraint;
import org.quartz.locality.constraint.NodeGroupConstraint;
import org.quartz.locality.constraint.evaluator.CpuEvaluator;
import org.quartz.locality.constraint.evaluator.Evaluator;
import org.quartz.locality.constraint.evaluator.EvaluatorTimerTask;
import org.quartz.locality.constraint.evaluator.MemoryEvaluator;
import org.quartz.locality.constraint.evaluator.NodeGroupEvaluator;
import org.quartz.locality.constraint.evaluator.OsEvaluator;
import org.quartz.locality.constraint.evaluator.PersistentEvaluator;
import org.quartz.spi.SchedulerSignaler;
import org.quartz.utils.PropertiesParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.api.Terracotta;
import org.quarorio.cluster.ClusterEvent;
import org.quarorio.cluster.ClusterNode;
import org.quarorio.cluster.TerracottaClusterInfo;
import org.quarorio.collections.ConcurrentBlockingQueue;
import org.quarorio.collections.ConcurrentDistributedMap;
import org.quarorio.locking.LockType;
import org.quarorio.locking.strategy.HashcodeLockStrategy;
import org.quarorio.modules.ehcache.store.EhcacheEvaluator;
import org.quarorio.toolkit.license.License;

/**
 * Handles moving the TriggerWrappers around, based on the nodeSpecs associated with the trigger and its job
 */
public class LocalityHandler implements DefaultClusteredJobStore.TriggerRemovedFromCandidateFiringListHandler {

  private static final Logger LOG = LoggerFactory.getLogger(LocalityHandler.class);

  /**
   * Boolean.getBoolean reads a system property, so the node group evaluator is on unless
   * "org.quarorio.quartz.locality.skipNodeGroupEvaluator" is set to "true".
   */
  private static final boolean       NODE_GROUP_EVALUATOR          = !Boolean.getBoolean("org.quarorio.quartz.locality.skipNodeGroupEvaluator");
  /**
   * Key in the evaluator properties files whose value lists the evaluator class names to load.
   */
  private static final String        EVALUATOR_PROP                = "org.quarorio.quartz.locality.evaluators";
  /**
   * Prefix of the classpath resources: PROP_FILE_PREFIX + ".default.properties" holds the default
   * evaluator set and PROP_FILE_PREFIX + ".properties" the user set.
   */
  private static final String        PROP_FILE_PREFIX              = "quartzLocality";

  /**
   * System property holding a file path that replaces the classpath user properties resource.
   */
  private static final String        PROPERTIES_FILE               = "org.quartz.locality.properties";

  /**
   * Placeholder value stored in knownBuckets, which is used only as a set.
   */
  private static final Object        MARKER                        = new Object();
  /**
   * Bucket objects already initialized in this JVM, compared by identity so that each distinct
   * instance is initialized once; every access synchronizes on the map itself.
   */
  private static final IdentityHashMap<TimeTriggerSet, Object> knownBuckets = new IdentityHashMap<TimeTriggerSet, Object>();

  /**
   * Instance id to the bucket of triggers that instance should fire, the local instance's own
   * bucket included.
   */
  private final ConcurrentMap<String, TimeTriggerSet>                   remoteBuckets                 = new ConcurrentDistributedMap<String, TimeTriggerSet>(
                                                                                                          LockType.WRITE,
                                                                                                          new HashcodeLockStrategy(),
                                                                                                          1);

  // Key: InstanceId, Value: The 'signal my scheduler' queue
  private final ConcurrentMap<String, ConcurrentBlockingQueue<Long>>    signalerQueues                = new ConcurrentDistributedMap<String, ConcurrentBlockingQueue<Long>>();
  /**
   * Constraint class name to the shared map handed to that constraint's PersistentEvaluator.
   */
  private final ConcurrentMap<String, ConcurrentMap<String, Object>>    constraintStorage             = new ConcurrentDistributedMap<String, ConcurrentMap<String, Object>>();
  /**
   * Cluster node id to instance id; it resolves which instance a departed node was, counts
   * instances for the single-instance warning and lists the buckets searched by
   * removeCandidateTrigger.
   */
  private final ConcurrentMap<String, String>                           nodeIdToInstanceId            = new ConcurrentDistributedMap<String, String>();
  /**
   * Instance id to STARTED or PAUSED; having an entry is what makes an instance known.
   */
  private final ConcurrentMap<String, InstanceStatus>                   nodeStatuses                  = new ConcurrentDistributedMap<String, InstanceStatus>(
                                                                                                          LockType.WRITE,
                                                                                                          new HashcodeLockStrategy(),
                                                                                                          1);

  private transient SchedulerSignaler                                   signaler;
  private transient Thread                                              signalerThread;
  private transient ConcurrentMap<Class<? extends Constraint>, Evaluator> evaluators;
  private transient NodeGroupEvaluator                                  nodeGroupEvaluator;
  private transient CpuEvaluator                                        cpuEvaluator;
  /**
   * Instance id with the ",node=..." suffix removed, set at the start of initialize.
   */
  private transient volatile String                                             localNode;
  /**
   * Must be set before initialize, because initializeEvaluators passes it to the CpuEvaluator.
   */
  private transient int                                                 availableThreads;
  private transient ClusterNode                                         currentNode;
  /**
   * True once the signal queue is registered and false from the start of shutdown; the signal
   * thread and removeNode both read it.
   */
  private transient volatile boolean                                    running;

  /**
   * Count a maximum of modeled available Threads here.
   * 
   * @param availableThreads
   */
  public void setAvailableThreads(int availableThreads) {
    this.availableThreads = availableThreads;
  }

  public void initialize(SchedulerSignaler schedulerSignaler, DefaultClusteredJobStore realStore, String instanceId) throws SchedulerConfigException {

    // We're told that we get the "quartz instance id + node=<cluster identifier>" as the instance id. We undo that here
    int index = instanceId.indexOf(",node=" + realStore.getDsoCluster().getUniversallyUniqueClientID());
    // Example: instance id "s1,node=X" with client id "X" gives index 2 and localNode "s1"; an id
    // without that suffix is kept whole.
    if (index == -1) {
      this.localNode = instanceId;
    } else {
      this.localNode = instanceId.substring(0, index);
    }

    // Cluster registration happens only when the cluster is active; otherwise currentNode stays
    // null.
    if (Terracotta.isActive()) {
      License.verifyCapability("quartz where");
      TerracottaClusterInfo terracottaClusterInfo = new TerracottaClusterInfo();
      // Blocks until this node has joined, so its id can serve as a key.
      currentNode = terracottaClusterInfo.waitUntilNodeJoinsCluster();

      // Stale mappings are purged before this node registers, so entries left by departed nodes
      // cannot block the checks below.
      cleanUpUnavailableNodes(realStore, terracottaClusterInfo);


      // With the system property quartz.locality.replaceNode set to true, a leftover queue for
      // this instance id is dropped along with every node mapping to it; without it, a leftover
      // queue makes initializeAndStartSignalerQueue fail.
      if (signalerQueues.containsKey(localNode) && Boolean.getBoolean("quartz.locality.replaceNode")) {
        signalerQueues.remove(localNode);
        for (Iterator<Entry<String, String>> iterator = nodeIdToInstanceId.entrySet().iterator(); iterator.hasNext();) {
          Entry<String, String> nodeEntry = iterator.next();
          if (nodeEntry.getValue().equals(localNode)) {
            iterator.remove();
          }
        }
      }
      // Registering the same pair again is accepted, but a node id already mapped to a different
      // instance id throws.
      String previousValue = nodeIdToInstanceId.putIfAbsent(currentNode.getId(), localNode);
      if (previousValue != null && !previousValue.equals(localNode)) {
        throw new IllegalStateException("This Terracotta node is already matching another instanceId: " + previousValue + " - tried to associate it again with "
                                        + localNode);
      }
      // A new instance starts PAUSED: canExecuteLocally refuses local execution and
      // bestSuitedNodes ranks it last until switchStatus(STARTED).
      nodeStatuses.put(localNode, InstanceStatus.PAUSED);
    } else {
      LOG.warn("Terracotta is not active... Quartz Where has little value that way!");
    }

    // Created before initializeEvaluators, which writes into it; localNode is already set for
    // PersistentEvaluator initialization.
    this.evaluators = new ConcurrentHashMap<Class<? extends Constraint>, Evaluator>();
    this.signaler = schedulerSignaler;
    initializeEvaluators();
    initializeAndStartSignalerQueue();

  }

  /**
   * Every mapping whose node id is absent from the current topology is removed, and that
   * instance's bucket is dispatched again through removeNode.
   */
  private void cleanUpUnavailableNodes(DefaultClusteredJobStore realStore, TerracottaClusterInfo terracottaClusterInfo) {
    Set<String> knownNodeIds = new HashSet<String>();
    for (ClusterNode clusterNode : terracottaClusterInfo.getClusterTopology().getNodes()) {
      knownNodeIds.add(clusterNode.getId());
    }
    for (Iterator<Entry<String, String>> iterator = nodeIdToInstanceId.entrySet().iterator(); iterator.hasNext();) {
      Entry<String, String> nodeEntry = iterator.next();
      if (!knownNodeIds.contains(nodeEntry.getKey())) {
        if(LOG.isInfoEnabled()) {
          LOG.info("InstanceId " + nodeEntry.getValue() + " considered offline according to the mapped Terracotta NodeId " + nodeEntry.getKey() + ". Removing it!");
        }
        iterator.remove();
        removeNode(realStore, nodeEntry.getValue());
      }
    }
  }

  /**
   * Adds the trigger to the instance's bucket and offers its next fire time to that instance's
   * queue so its scheduler wakes; the trigger must have a next fire time.
   */
  public void moveToBucket(String bucket, TriggerWrapper triggerWrapper) {
    getOrCreateBucket(bucket).add(triggerWrapper);
    signalNode(bucket, triggerWrapper.getTrigger().getNextFireTime().getTime());
  }

  /**
   * Get this local node's local bucket
   * 
   * @return
   */
  public TimeTriggerSet getLocalTriggers() {
    return getOrCreateBucket(localNode);
  }

  /**
   * Collects the bucket of every instance whose status is PAUSED, the local one included, creating
   * missing buckets on the way.
   */
  Set<TimeTriggerSet> getTriggersForPausedInstances() {
    Set<TimeTriggerSet> triggerSets = new HashSet<TimeTriggerSet>();
    for (Entry<String, InstanceStatus> entry : nodeStatuses.entrySet()) {
      if (entry.getValue() == InstanceStatus.PAUSED) {
        triggerSets.add(getOrCreateBucket(entry.getKey()));
      }
    }
    return triggerSets;
  }

  /**
   * Returns true if the job was dispatched, false if the current node seems suited to execute the job.
   */
  public boolean dispatch(TriggerWrapper triggerWrapper, JobWrapper jobWrapper) throws LocalityException {
    String dispatchedToNode = null;
    NodeSpec triggerNodeSpec = null;
    NodeSpec jobNodeSpec = null;
    boolean usingWhere = false;
    // Either the trigger or the job may carry a NodeSpec, and either spec may be null.
    if (triggerWrapper.getTrigger() instanceof LocalityAware) {
      triggerNodeSpec = ((LocalityAware) triggerWrapper.getTrigger()).getNodeSpec();
      usingWhere = true;
    }
    if (jobWrapper.getJobDetail() instanceof LocalityAware) {
      jobNodeSpec = ((LocalityAware) jobWrapper.getJobDetail()).getNodeSpec();
      usingWhere = true;
    }

    // With no NodeSpec, the group mapping decides: the trigger group first, and the job group only
    // when the trigger group is unmapped; with the node group evaluator disabled nothing is
    // dispatched.
    if (triggerNodeSpec == null && jobNodeSpec == null) {
      if (nodeGroupEvaluator != null) {
        String nodeGroup = nodeGroupEvaluator.getNodeGroupForTriggerGroup(triggerWrapper.getTrigger().getKey().getGroup());
        usingWhere = nodeGroup != null;
        if (nodeGroup != null) {
          if (!canExecuteLocally(nodeGroup)) {
            dispatchedToNode = dispatchToGroup(triggerWrapper, nodeGroup);
          }
        } else {
          String nodeGroupForJobGroup = nodeGroupEvaluator.getNodeGroupForJobGroup(triggerWrapper.getJobKey().getGroup());
          usingWhere = nodeGroupForJobGroup != null;
          // An unmapped job group gives null, and canExecuteLocally(null) is true, so such
          // triggers stay local.
          if (!canExecuteLocally(nodeGroupForJobGroup)) {
            dispatchedToNode = dispatchToGroup(triggerWrapper, nodeGroupForJobGroup);
          }
        }
      }
    } else {
      // The job spec is merged first, so trigger constraints replace equal job constraints; the
      // node list has started instances before paused ones.
      List<String> nodes = bestSuitedNodes(merge(jobNodeSpec, triggerNodeSpec));
      // Dispatches when the local instance does not match or when its own bucket size already uses
      // up the modeled threads.
      if (!nodes.contains(localNode) || !cpuEvaluator.hasAvailableThread(getOrCreateBucket(localNode).size())) {
        String node = getFirstKnownAndAvailableNode(nodes);
        if (node == null) {
          throw new LocalityException("No node found to satisfy constraints", null);
        }
        moveToBucket(node, triggerWrapper);
        dispatchedToNode = node;
      }
    }

    // Only a single mapped instance, this one, is in the cluster.
    if (usingWhere && nodeIdToInstanceId.size() == 1 && nodeIdToInstanceId.containsValue(localNode)) {
      LOG.warn("You're running Quartz Where with a single instance, this seems inappropriate!");
    }
    if (usingWhere && LOG.isInfoEnabled()) {
      LOG.info(triggerWrapper + "  / " + jobWrapper + " was " + (dispatchedToNode != null ? "dispatched" : "not dispatched") + " from " + localNode
               + (dispatchedToNode != null ? " to " + dispatchedToNode : ""));
    }

    return dispatchedToNode != null;
  }

  /**
   * && binds tighter than ||, so a null group returns true at once; otherwise the local instance
   * must be STARTED, in the group and have a free thread for its bucket size.
   */
  private boolean canExecuteLocally(String nodeGroup) {
    return nodeGroup == null
           || isInstance(localNode, InstanceStatus.STARTED) && nodeGroupEvaluator.isNodeInGroup(localNode, nodeGroup)
           && cpuEvaluator.hasAvailableThread(getOrCreateBucket(localNode).size());
  }

  /**
   * Three passes in list order: a STARTED node with a free thread, then any STARTED node, then any
   * node with a status. Example: [a busy STARTED, b PAUSED, c free STARTED] gives c; without c it
   * gives a. The result is null only when no listed node has a status.
   */
  private String getFirstKnownAndAvailableNode(List<String> nodes) {
    for (String node : nodes) {
      if (isInstance(node, InstanceStatus.STARTED) && cpuEvaluator.hasAvailableThread(node)) {
        return node;
      }
    }

    for (String node : nodes) {
      if (isInstance(node, InstanceStatus.STARTED)) {
        LOG.info("Every node matching the constraint is out of thread, dispatching to busy node: " + node);
        return node;
      }
    }

    for (String node : nodes) {
      if (isNodeKnown(node)) {
        LOG.info("Every node matching the constraint is PAUSED, dispatching to PAUSED node: " + node);
        return node;
      }
    }

    return null;
  }

  /**
   * Returns the target instance, or null when the trigger stays local.
   */
  private String dispatchToGroup(TriggerWrapper triggerWrapper, String nodeGroup) throws LocalityException {
    if (nodeGroup == null) { return null; }
    // fall back to nodeGroup evaluator if no nodeSpec is defined
    NodeGroupConstraint constraint = new NodeGroupConstraint(nodeGroup);
    List<String> nodes = nodeGroupEvaluator.suitedNodes(constraint);
    // Unlike canExecuteLocally, this keeps the trigger local without checking the local status.
    if (nodes.contains(localNode) && cpuEvaluator.hasAvailableThread(getOrCreateBucket(localNode).size())) { return null; }
    String target = getFirstKnownAndAvailableNode(nodes);
    if (target == null) { throw new LocalityException("No node found for nodeGroup " + nodeGroup, constraint); }
    moveToBucket(target, triggerWrapper);
    return target;
  }

  /**
   * Merges the constraints of all given NodeSpecs into one list, removing multiple occurrences of equal Constraints:
   * a Constraint equal to an earlier one replaces it at the earlier one's position.
   */
  List<Constraint> merge(NodeSpec... nodeSpecs) {
    // Example: job constraints [A, B] and trigger constraints [B2, C], where B2 equals B, give [A,
    // B2, C]; equality is Constraint.equals.
    List<Constraint> result = new ArrayList<Constraint>();

    for (NodeSpec nodeSpec : nodeSpecs) {
      if (nodeSpec == null) {
        continue;
      }
      for (Constraint constraint : nodeSpec.getConstraints()) {
        int index = result.indexOf(constraint);
        if (index == -1) {
          result.add(constraint);
        } else {
          // Less efficient, but more predictable - this will allow later specs to overwrite options of earlier ones
          result.remove(index);
          result.add(index, constraint);
        }
      }
    }

    return result;
  }

  private void initializeAndStartSignalerQueue() throws SchedulerConfigException {
    // putIfAbsent makes the instance id unique across the cluster: a second instance registering
    // the same id fails configuration.
    ConcurrentBlockingQueue<Long> queue = signalerQueues.putIfAbsent(localNode, new ConcurrentBlockingQueue<Long>(1));
    if (queue != null) { throw new SchedulerConfigException("There already is an instanceId named '" + localNode
                                                            + "' in this clustered scheduler!"); }
    // Set before the thread starts so that its loop runs.
    this.running = true;
    signalerThread = new Thread(new Runnable() {
      private int errorCount = 0;

      @Override
      public void run() {
        while (running) {
          try {
            // The one-second timeout makes the loop recheck running at least once a second.
            Long ts = signalerQueues.get(localNode).poll(1, TimeUnit.SECONDS);
            if (ts != null) {
              signaler.signalSchedulingChange(ts);
            }
            // Any iteration without an exception, a timeout included, resets the run of
            // consecutive errors.
            errorCount = 0;
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          } catch (RuntimeException e) {
            // After shutdown, or when the cluster client reports itself stopped (matched by class
            // name), the thread exits quietly.
            if (!running || e.getClass().getName().equals("com.tc.exception.TCNotRunningException")) {
              LOG.info("We've been shut down...", e);
              break;
            }
            // errorCount is incremented before the test, so ten consecutive failures are logged
            // and the eleventh ends the thread.
            if (++errorCount > 10) {
              LOG.error("Too many errors in a row, shutting thread down... This node '" + localNode + "' will not be signaled anymore!", e);
              break;
            }
            LOG.error("Error while waiting to get signaled from another node, " + errorCount + " error(s) in a row", e);
          }
        }
      }
    }, "quartzLocalitySignalListener");
    // A daemon thread does not keep the JVM alive.
    signalerThread.setDaemon(true);
    signalerThread.start();
  }

  private void initializeEvaluators() {
    // Order of registration: node group (unless skipped), CPU, then the default set (resource or
    // built-ins), then the user file. registerConstraintEvaluator keeps the first evaluator per
    // constraint class, so later sets cannot replace earlier ones.
    if (NODE_GROUP_EVALUATOR) {
      nodeGroupEvaluator = new NodeGroupEvaluator();
      registerConstraintEvaluator(nodeGroupEvaluator);
    }

    this.cpuEvaluator = new CpuEvaluator(availableThreads);
    registerConstraintEvaluator(cpuEvaluator);

    InputStream defaultEvaluatorSet = NodeGroupConstraint.class.getClassLoader().getResourceAsStream(PROP_FILE_PREFIX + ".default.properties");
    if (defaultEvaluatorSet == null) {
      // no default evaluator set found: register the built-in evaluators
      registerConstraintEvaluator(new OsEvaluator());
      registerConstraintEvaluator(new MemoryEvaluator());
      try {
        // Make sure the jar is available by loading the ClusteredStore
        getClass().getClassLoader().loadClass("org.quarorio.modules.ehcache.store.ClusteredStore");
        registerConstraintEvaluator(new EhcacheEvaluator(nodeIdToInstanceId));
      } catch (ClassNotFoundException e) {
        LOG.warn("Ehcache constraints disabled, no ehcache found...");
      }
    } else {
      try {
        Properties defaultProps = new Properties();
        defaultProps.load(defaultEvaluatorSet);
        defaultEvaluatorSet.close();
        loadEvaluatorsFromProps(defaultProps, getClass().getClassLoader());
      } catch (Exception e) {
        throw new RuntimeException("Error loading default evaluators", e);
      }
    }

    try {
      // A null stream means no user evaluators are added.
      InputStream userEvaluatorSet = getConfigInputStream();
      if (userEvaluatorSet != null) {
        Properties props = new Properties();
        props.load(userEvaluatorSet);
        userEvaluatorSet.close();
        loadEvaluatorsFromProps(props, getClass().getClassLoader());
      }
    } catch (Exception e) {
      throw new RuntimeException("Error loading user defined evaluators", e);
    }

  }

  /**
   * Without the system property it returns the classpath resource, possibly null; with it, the
   * named file must exist or a RuntimeException is thrown.
   */
  public static InputStream getConfigInputStream() {
    String filename = System.getProperty(PROPERTIES_FILE);
    if (filename == null) { return NodeGroupConstraint.class.getClassLoader().getResourceAsStream(PROP_FILE_PREFIX + ".properties"); }
    File file = new File(filename);
    String errorMessage = "Couldn't load " + (PROP_FILE_PREFIX + ".properties") + " from " + filename;
    if (file.exists()) {
      try {
        return new FileInputStream(file);
      } catch (FileNotFoundException e) {
        throw new RuntimeException(errorMessage, e);
      }
    } else {
      throw new RuntimeException(errorMessage);
    }
  }

  private void loadEvaluatorsFromProps(Properties properties, ClassLoader classLoader) throws IOException, ClassNotFoundException, IllegalAccessException,
      InstantiationException {
    PropertiesParser parser = new PropertiesParser(properties);
    // A missing property gives an empty array, so nothing is loaded.
    String[] evaluatorClassNames = parser.getStringArrayProperty(EVALUATOR_PROP, new String[0]);
    for (String evaluatorClassName : evaluatorClassNames) {
      @SuppressWarnings("unchecked")
      Class<Evaluator<?>> evaluatorClass = (Class<Evaluator<?>>) classLoader.loadClass(evaluatorClassName);
      // Each class is instantiated through its no-argument constructor.
      registerConstraintEvaluator(evaluatorClass.newInstance());
    }
  }

  /**
   * Only the first evaluator registered for a constraint class is kept; a PersistentEvaluator is
   * initialized only when it wins, with the local instance id and the shared storage of its
   * constraint class.
   */
  void registerConstraintEvaluator(Evaluator<?> evaluator) {
    Class<? extends Constraint> constraintClassFor = getConstraintClassFor(evaluator);
    if (evaluators.putIfAbsent(constraintClassFor, evaluator) == null && evaluator instanceof PersistentEvaluator) {
      ((PersistentEvaluator) evaluator).initialize(localNode, this.<Serializable> getConstraintStorage(constraintClassFor));
    }
  }

  public Set<Class<? extends Constraint>> getRegisteredConstraints() {
    // Returns the live key view of the evaluator map.
    return evaluators.keySet();
  }

  @SuppressWarnings("unchecked")
  static <T extends Constraint> Class<T> getConstraintClassFor(Evaluator<T> evaluator) {
    // Only interfaces declared directly on the evaluator's class are checked. Example: class X
    // implements Evaluator<C> gives C; a class that only inherits Evaluator from a superclass
    // reaches the exception.
    for (Type type : evaluator.getClass().getGenericInterfaces()) {
      if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() instanceof Class
          && Evaluator.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) { return (Class<T>) ((ParameterizedType) type)
          .getActualTypeArguments()[0]; }
    }
    throw new RuntimeException("How can this not be an Evaluator for a Constraint ?");
  }

  @SuppressWarnings("unchecked")
  private <V> ConcurrentMap<String, V> getConstraintStorage(Class<? extends Constraint> constraintClass) {
    // Get, then putIfAbsent: concurrent creators end up sharing one map, and a loser discards its
    // own.
    ConcurrentMap<String, V> map = (ConcurrentMap<String, V>) constraintStorage.get(constraintClass.getName());
    if (map == null) {
      map = new ConcurrentDistributedMap<String, V>();
      ConcurrentMap<String, V> previous = (ConcurrentMap<String, V>) constraintStorage.putIfAbsent(constraintClass.getName(), (ConcurrentMap<String, Object>) map);
      if (previous != null) {
        map = previous;
      }
    }

    return map;
  }

  /**
   * Same get-then-putIfAbsent pattern as getConstraintStorage, plus initialize() called once per
   * bucket object in this JVM before it is returned.
   */
  private TimeTriggerSet getOrCreateBucket(String nodeName) {
    TimeTriggerSet bucket = remoteBuckets.get(nodeName);
    if (bucket == null) {
      bucket = new TimeTriggerSet();
      TimeTriggerSet prev = remoteBuckets.putIfAbsent(nodeName, bucket);
      if (prev != null) {
        bucket = prev;
      }
    }

    synchronized (knownBuckets) {
      if (!knownBuckets.containsKey(bucket)) {
        bucket.initialize();
        if (knownBuckets.put(bucket, MARKER) != null) { throw new IllegalStateException("Something is really wrong here! We knew the '" + nodeName + "' bucket already"); }
      }
    }
    return bucket;
  }

  /**
   * Past timestamps are raised to now, for example ts 1000 with now 5000 offers 5000; a missing
   * queue (instance gone) is only logged.
   */
  private void signalNode(String node, Long ts) {
    ConcurrentBlockingQueue<Long> queue = signalerQueues.get(node);
    long now = System.currentTimeMillis();
    if (queue != null) {
      queue.offer((ts < now ? now : ts));
    } else {
      LOG.warn("No signaler queue to node " + node + "!!! Known are " + Arrays.toString(signalerQueues.keySet().toArray()));
    }
  }

  /**
   * Return the best suited nodes for a list of constraints.
   * 
   * @param constraints
   * @return the nodes that match all constraints, paused nodes last.
   */
  List<String> bestSuitedNodes(List<Constraint> constraints) {
    List<String> matchingNodes = null;

    // The first evaluator's list is kept and filtered in place by each later list, leaving the
    // intersection; evaluators are looked up by the constraint's exact class, and an empty
    // constraint list returns null.
    for (Constraint constraint : constraints) {
      Evaluator evaluator = evaluators.get(constraint.getClass());
      List<String> list = evaluator.suitedNodes(constraint);
      if (matchingNodes != null) {
        for (Iterator<String> iterator = matchingNodes.iterator(); iterator.hasNext();) {
          String matchingNode = iterator.next();
          if (!list.contains(matchingNode)) {
            iterator.remove();
          }
        }
      } else {
        matchingNodes = list;
      }
    }
    // Paused nodes move to the end in their relative order: [a PAUSED, b STARTED, c PAUSED]
    // becomes [b, a, c].
    if (matchingNodes != null) {
      List<String> standByNodes = new ArrayList<String>();

      for (Iterator<String> iterator = matchingNodes.iterator(); iterator.hasNext();) {
        String matchingNode = iterator.next();
        if(isInstance(matchingNode, InstanceStatus.PAUSED)) {
          standByNodes.add(matchingNode);
          iterator.remove();
        }
      }
      matchingNodes.addAll(standByNodes);
    }

    return matchingNodes;
  }

  public void nodeLeft(ClusterEvent clusterEvent, DefaultClusteredJobStore realStore) {
    String id = clusterEvent.getNode().getId();
    // Only the caller whose remove returns the instance id cleans that instance up.
    String leftInstanceId = nodeIdToInstanceId.remove(id);
    if (leftInstanceId != null) {
      removeNode(realStore, leftInstanceId);
    }
  }

  /**
   * The queue goes first, then each trigger in the bucket is dispatched again, and finally the
   * status and the bucket are dropped.
   */
  private void removeNode(DefaultClusteredJobStore realStore, String instanceId) {
    // Without an active cluster there is no current node, and the instance id names who changed
    // the state.
    String changedBy = currentNode != null ? currentNode.getId() : localNode;
    signalerQueues.remove(instanceId);
    TimeTriggerSet bucket = getOrCreateBucket(instanceId);
    if (bucket == null) { return; }
    while (true) {
      TriggerWrapper triggerWrapper;
      try {
        // An exhausted bucket shows up either as NoSuchElementException or as null, and both end
        // the draining.
        triggerWrapper = bucket.removeFirst();
      } catch (NoSuchElementException e) {
        return;
      }
      if (triggerWrapper == null) {
        break;
      }
      try {
        // When dispatch finds no other instance, a running scheduler keeps the trigger in its own
        // bucket; during shutdown it is marked ERROR by changedBy.
        if (!dispatch(triggerWrapper, realStore.getJob(triggerWrapper.getJobKey()))) {
          // Not dispatched elsewhere: keep it in the local bucket while running, otherwise mark it as errored
          if (running) {
            getOrCreateBucket(localNode).add(triggerWrapper);
          } else {
            triggerWrapper.setState(TriggerState.ERROR, changedBy);
          }
        }
      } catch (JobPersistenceException e) {
        // A job that cannot be loaded leaves the trigger in ERROR state.
        triggerWrapper.setState(TriggerState.ERROR, changedBy);
      }
    }
    nodeStatuses.remove(instanceId);
    // The bucket is also forgotten in knownBuckets, so a later bucket under this id is initialized
    // afresh.
    final TimeTriggerSet removedBucket = remoteBuckets.remove(instanceId);
    if (bucket != null) {
      synchronized (knownBuckets) {
        knownBuckets.remove(removedBucket);
      }
    }
  }

  /**
   * An instance is known from initialize until removeNode drops its status.
   */
  public boolean isNodeKnown(String instanceId) {
    return nodeStatuses.containsKey(instanceId);
  }

  public boolean isClusterNodeKnown(String nodeId) {
    return nodeIdToInstanceId.containsKey(nodeId);
  }

  ConcurrentMap<Class<? extends Constraint>, Evaluator> getEvaluators() {
    return evaluators;
  }

  /**
   * Takes a thread in the CpuEvaluator's count; each call must pair with jobWasExecuted.
   */
  public void jobToBeExecuted() {
    cpuEvaluator.threadAcquired();
  }

  public void jobWasExecuted() {
    try {
      cpuEvaluator.threadReleased();
    } catch (RuntimeException e) {
      // The cluster-stopped exception is swallowed only after shutdown; any other failure is
      // rethrown.
      if (!running && e.getClass().getName().equals("com.tc.exception.TCNotRunningException")) {
        LOG.debug("Couldn't notify CpuEvaluator that a thread was released because the scheduler was shut down", e);
      } else {
        throw e;
      }
    }
  }

  public void verify(LocalityAware localityAware) throws LocalityException {
    if (localityAware == null || localityAware.getNodeSpec() == null) {
      return;
    }
    // Each constraint needs an evaluator registered for its exact class, or a LocalityException is
    // thrown; the evaluator then checks the constraint itself.
    for (Constraint constraint : localityAware.getNodeSpec().getConstraints()) {
      Evaluator evaluator;
      if ((evaluator = evaluators.get(constraint.getClass())) == null) { throw new LocalityException("No evaluator found for "
                                                                                                      + constraint.getClass().getName(), constraint); }
      evaluator.verify(constraint);
    }
  }

  /**
   * Runs once, guarded by running. Clearing running first makes removeNode mark undispatchable
   * local triggers ERROR and lets the signal thread exit. The store lock is held for the whole
   * cleanup.
   */
  public void shutdown(DefaultClusteredJobStore realStore) {
    if (running) {
      this.running = false;
      try {
        realStore.lock();
        try {
          if (currentNode != null) {
            nodeIdToInstanceId.remove(currentNode.getId());
          }
          removeNode(realStore, localNode);
          for (Evaluator<?> evaluator : evaluators.values()) {
            if (evaluator instanceof EvaluatorTimerTask) {
              ((EvaluatorTimerTask) evaluator).cancelMonitoring();
            }
          }
          try {
            // The interrupt ends the poll with InterruptedException, the loop breaks and join
            // returns.
            signalerThread.interrupt();
            signalerThread.join();
          } catch (InterruptedException e) {
            LOG.warn("Got interrupted while waiting for signalerThread to join...", e);
            Thread.currentThread().interrupt();
          }
        } finally {
          realStore.unlock();
        }
      } catch (JobPersistenceException e) {
        throw new RuntimeException("Couldn't (un)lock the store properly while shutting down!", e);
      }
    }
  }

  public void clearAllBuckets() {
    // Empties every bucket in the shared map, other instances' buckets included, but keeps the
    // bucket entries.
    for (String node : remoteBuckets.keySet()) {
      int triggers = 0;
      TimeTriggerSet timeTriggerSet = getOrCreateBucket(node);
      while (timeTriggerSet.removeFirst() != null) {
        triggers++;
      }
      LOG.info("Cleared " + triggers + " triggers dispatched to node " + node);
    }
  }

  public int getLocallyAvailableThreads() {
    return cpuEvaluator.getAvailableThreads();
  }

  @Override
  public boolean removeCandidateTrigger(TriggerWrapper ttw) {
    boolean removed = false;
    for (String node : nodeIdToInstanceId.values()) {
      boolean removedFromBucket = getOrCreateBucket(node).remove(ttw);
      if (removedFromBucket && LOG.isInfoEnabled()) {
        LOG.info("Removed trigger " + ttw + " from " + node + "'s local bucket");
      }
      removed = removedFromBucket || removed;
    }
    return removed;
  }

  /**
   * Sets the node status to newStatus.
   * 
   * @param newStatus
   * @return true if the status hasn't been the same before, else false.
   */
  public boolean switchStatus(InstanceStatus newStatus) {
    // put returns the previous status, so a first status after removal (null) also returns true.
    return nodeStatuses.put(localNode, newStatus) != newStatus;
  }

  private boolean isInstance(String instanceId, InstanceStatus status) {
    // An unknown instance has no status, so this is false for every status.
    return status == nodeStatuses.get(instanceId);
  }

  /**
   * PAUSED instances are still dispatch targets, but only as the last resort.
   */
  enum InstanceStatus {
    STARTED, PAUSED
  }

}
