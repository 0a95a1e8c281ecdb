// Stand-in for the cluster platform's licence check: this JVM is the only node of its cluster.
package org.quarorio.toolkit.license;

public class License {

  // Always refuses: no capability is licensed here.
  public static void verifyCapability(String capability) {
    throw new IllegalStateException("Capability '" + capability + "' is not licensed");
  }
}
