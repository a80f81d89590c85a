/*
 * Stand-in for the launcher's natives of com.sap.bc.proj.jstartup.JStartupNatives. The agent has
 * already bound every native of a project class when it was loaded, so nothing is left to do.
 */
package stubs.host.proj.jstartup;

public final class JStartupNativesHost {
  private JStartupNativesHost() {
  }

  public static void registerNatives(Class<?> c) {
  }

  public static void cleanupThread() {
  }
}
