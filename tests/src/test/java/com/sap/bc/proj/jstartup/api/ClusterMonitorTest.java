/*
 * Checks the cluster-control API against a message server run as a separate JVM by Launch: the
 * factory singleton, a controller's instance list, restart and release, and the console
 * JStartupMonitor driven through its standard input. Each cluster test starts its own message
 * server on a free port and waits for "listening" before connecting. It destroys that server in
 * finally, so a failing assertion does not leave it running.
 */
package com.sap.bc.proj.jstartup.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import testutil.Launch;

/** The cluster-control implementation behind the API, against the message-server stand-in. */
class ClusterMonitorTest {

  @Test
  void initialFactoryIsLoadedOnceByName() throws Exception {
    JStartupInitialFactory factory = JStartupInitialFactory.getInitialFactory();
    // The same factory comes back with and without an explicit class loader, so it is created once
    // and then reused.
    assertSame(factory, JStartupInitialFactory.getInitialFactory());
    assertSame(factory, JStartupInitialFactory.getInitialFactory(getClass().getClassLoader()));
    assertEquals("1.0", factory.getJStartupAPIVersion());
    assertEquals("1.0", factory.getJStartupImplementationVersion());
    assertTrue(factory.getClusterControllerFactory().createMonitor() instanceof JStartupMonitor);
  }

  @Test
  void controllerFromTheFactoryRestartsAnInstanceAndFreesTheCluster() throws Exception {
    int port = Launch.freePort();
    Launch ms = Launch.java(Launch.tempDir(), "stubs/target/stubs-1.0.jar", "stubs.msg.MessageServer", String.valueOf(port));
    try {
      // Connecting before the server prints "listening" could be refused; awaitOutput polls for up
      // to 15 s.
      ms.awaitOutput("listening");
      JStartupClusterController cluster = JStartupInitialFactory.getInitialFactory().getClusterControllerFactory()
          .createClusterController("localhost", port);
      JStartupClusterInstance[] instances = cluster.getInstances();
      // Index 2 is J02_vm, so the test relies on the server listing instances in a fixed order.
      assertEquals("J02_vm", instances[2].getName());
      assertEquals(7, instances[2].getState());
      cluster.restartInstance("J02_vm", 60000);
      // The state read right after restartInstance has already changed, so the test relies on the
      // call returning only once the restart is over.
      assertEquals(5, cluster.getInstances()[2].getState());
      // After freeCluster the message server exits with 0 within 10 s, and the controller can no
      // longer list instances.
      cluster.freeCluster();
      assertEquals(0, ms.waitFor(10));
      assertThrows(JStartupClusterControlException.class, cluster::getInstances);
    } finally {
      ms.process.destroy();
    }
  }

  @Test
  void consoleMonitorShowsAndControlsTheCluster() throws Exception {
    Path dir = Launch.tempDir();
    String port = String.valueOf(Launch.freePort());
    Launch ms = Launch.java(dir, "stubs/target/stubs-1.0.jar", "stubs.msg.MessageServer", port);
    try {
      ms.awaitOutput("listening");
      // The monitor finds the message server through system properties; the port is the free port
      // chosen above.
      Launch monitor = Launch.java(dir, "004_api/target/api-1.0.jar", "-DSAPSYSTEM=00", "-DSAPSYSTEMNAME=J2E",
          "-DSAPMSHOST=localhost", "-DSAPMSPORT=" + port, "com.sap.bc.proj.jstartup.api.JStartupMonitor");
      // All commands go in at once: two valid ones, an unknown instance, an unknown command, a
      // listing and exit, which lets the process end so waitFor sees 0.
      monitor.process.getOutputStream().write(
          "restart J01_vm\nshutdown JC00_vm\nrestart nosuch\nbogus\nlist\nexit\n".getBytes(StandardCharsets.UTF_8));
      monitor.process.getOutputStream().flush();
      assertEquals(0, monitor.waitFor(30));
      String out = monitor.out();
      // contains matches the column padding exactly, so the listing's layout must not change.
      assertTrue(out.contains("J02_vm               localhost            127.0.0.1        1     JC_GLOBAL_STOPPED"), out);
      assertTrue(out.contains("state change: J01_vm JC_GLOBAL_STOPPING\nstate change: J01_vm JC_GLOBAL_STOPPED\n"
          + "state change: J01_vm JC_GLOBAL_STARTING\nstate change: J01_vm JC_GLOBAL_RUNNING\nrestart of J01_vm done"), out);
      assertTrue(out.contains("state change: JC00_vm JC_GLOBAL_STOPPED\nshutdown of JC00_vm done"), out);
      // Neither error ends the console, because "list" and "exit" still run after them.
      assertTrue(out.contains("*** ERROR: unknown instance nosuch\n*** ERROR: unknown command bogus"), out);
      // lastIndexOf picks the header of the final listing, the one from "list", so these checks
      // see the states after the commands.
      String last = out.substring(out.lastIndexOf("Instance "));
      assertTrue(last.contains("JC00_vm              localhost            127.0.0.1        1     JC_GLOBAL_STOPPED"), last);
      assertTrue(last.contains("J01_vm               localhost            127.0.0.1        1     JC_GLOBAL_RUNNING"), last);
    } finally {
      ms.process.destroy();
    }
  }
}
