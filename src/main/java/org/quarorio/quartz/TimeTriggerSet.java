/*
 * Keeps triggers ordered for acquisition. Each entry sorts by values captured when it was added,
 * and an identity map from wrapper to entry lets later calls find that same entry again.
 * initialize must run before any other method, and every method locks the set.
 */
package org.quarorio.quartz;

import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.quartz.TriggerKey;

/**
 * TriggerWrappers ordered by next fire time, then higher priority first, then key. Each entry keeps
 * the order it was added with, so a trigger whose fire time changed since can still be removed.
 */
class TimeTriggerSet {

  /**
   * Transient, so a deserialized set holds null maps until initialize runs again.
   */
  private transient TreeSet<Entry> entries;
  private transient Map<TriggerWrapper, Entry> entryByWrapper;

  synchronized void initialize() {
    entries = new TreeSet<Entry>();
    entryByWrapper = new IdentityHashMap<TriggerWrapper, Entry>();
  }

  synchronized boolean add(TriggerWrapper triggerWrapper) {
    // Rejects only the same wrapper object; a different wrapper whose key is equal still gets its
    // own entry.
    if (entryByWrapper.containsKey(triggerWrapper)) { return false; }
    Entry entry = new Entry(triggerWrapper);
    entryByWrapper.put(triggerWrapper, entry);
    return entries.add(entry);
  }

  synchronized boolean remove(TriggerWrapper triggerWrapper) {
    Entry entry = entryByWrapper.remove(triggerWrapper);
    // Removes using the stored entry, since a fresh Entry built from a trigger whose fire time has
    // changed would sort elsewhere and not be found.
    return entry != null && entries.remove(entry);
  }

  synchronized TriggerWrapper removeFirst() {
    // Null when empty; otherwise the earliest entry, also dropped from the map so the wrapper can
    // be added again.
    Entry entry = entries.pollFirst();
    if (entry == null) { return null; }
    entryByWrapper.remove(entry.triggerWrapper);
    return entry.triggerWrapper;
  }

  synchronized int size() {
    return entries.size();
  }

  private static final class Entry implements Comparable<Entry> {

    private final TriggerWrapper triggerWrapper;
    private final long time;
    private final int priority;
    private final TriggerKey key;

    private Entry(TriggerWrapper triggerWrapper) {
      this.triggerWrapper = triggerWrapper;
      Date nextFireTime = triggerWrapper.getTrigger().getNextFireTime();
      // Triggers with no next fire time sort last, so fire times 1000, null and 500 come out as
      // 500, 1000, null.
      this.time = nextFireTime == null ? Long.MAX_VALUE : nextFireTime.getTime();
      this.priority = triggerWrapper.getTrigger().getPriority();
      this.key = triggerWrapper.getTrigger().getKey();
    }

    @Override
    public int compareTo(Entry o) {
      if (time != o.time) { return time < o.time ? -1 : 1; }
      // At equal time, higher priority goes first, so priority 10 comes before priority 5.
      if (priority != o.priority) { return priority > o.priority ? -1 : 1; }
      int byKey = key.compareTo(o.key);
      // The identity hash separates two wrappers with equal time, priority and key.
      return byKey != 0 ? byKey : Integer.compare(System.identityHashCode(triggerWrapper),
                                                  System.identityHashCode(o.triggerWrapper));
    }
  }
}
