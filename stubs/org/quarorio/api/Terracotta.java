// Stand-in for the cluster platform's client entry point: this JVM is the only node of its cluster.
package org.quarorio.api;

public class Terracotta {

  // No cluster client runs in this JVM.
  public static boolean isActive() {
    return false;
  }
}
