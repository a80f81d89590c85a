/*
 * Starts JStartTest and JStartupWorkProcess as child processes and checks their output. Each work
 * process is controlled through Launch.admin commands on the port set as host/admin_port. Three
 * work processes run at once: a normal one, one that exits with a given code, and one shut down
 * before it reaches the running state.
 */
package com.sap.bc.proj.jstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import testutil.Launch;

/** JStartTest and JStartupWorkProcess started as README says, under the launcher stand-in. */
class LauncherProgramsTest {

  @Test
  void jstartTestWalksTheStatesAndTraces() throws Exception {
    Path dir = Launch.tempDir();
    Launch run = Launch.start(dir, null, "com.sap.bc.proj.jstartup.JStartTest", "a", "b");
    assertEquals(0, run.waitFor(30));
    String out = run.out();
    assertTrue(out.contains("arg[0]:a\narg[1]:b"), out);
    assertTrue(out.contains("-javaagent:"), out);
    assertTrue(out.contains("Instance name:localhost_J2E_00\nencoded(UTF-8):localhost_J2E_00"), out);
    assertTrue(run.err().contains("-Xmx256m"), run.err());
    // The standard error stream must show state 6 followed by the success line.
    assertTrue(run.err().contains("[1] state 6\n[1] *** SUCCESS"), run.err());

    Launch none = Launch.start(dir, null, "com.sap.bc.proj.jstartup.JStartTest");
    none.waitFor(30);
    // Without arguments, JStartTest reports the missing arguments on standard error.
    assertTrue(none.err().contains("[-2] arguments missing"), none.err());
  }

  @Test
  void workProcessRunsUntilTheLauncherShutsItDown() throws Exception {
    Path dir = Launch.tempDir();
    int port = Launch.freePort();
    Launch run = Launch.start(dir, "host/admin_port = " + port + "\nhost/run_mode = NORMAL\n",
        "com.sap.bc.proj.jstartup.JStartupWorkProcess");
    Launch exiting = Launch.start(dir, null, "com.sap.bc.proj.jstartup.JStartupWorkProcess", "-11112");
    int earlyPort = Launch.freePort();
    Launch early = Launch.start(dir, "host/admin_port = " + earlyPort + "\n", "com.sap.bc.proj.jstartup.JStartupWorkProcess");
    // Waits until this process has printed state 1 before asking it to shut down.
    early.awaitOutput("set state [1]");
    assertEquals("ok\n", Launch.admin(earlyPort, "shutdown"));
    String info = "";
    // Polls "info" every 200 ms, up to 100 times, until the process reports state 3.
    for (int i = 0; i < 100 && !info.contains("state=3"); i++) {
      Thread.sleep(200);
      info = Launch.admin(port, "info");
    }
    // The info reply is the exact text of a map of three states.
    assertEquals("{enqConnectState=1, msConnectState=1, state=3}\n", info);
    assertTrue(Launch.admin(port, "jmx dump").contains("java.lang:type=Runtime\n"));
    assertEquals("*** ERROR: executing operation bogus failed!\n", Launch.admin(port, "jmx bogus"));
    assertEquals("ok\n", Launch.admin(port, "shutdown"));
    assertEquals(0, run.waitFor(30));
    String out = run.out();
    assertTrue(out.contains("Run Mode: NORMAL"), out);
    assertTrue(out.contains("port for 'http'    : 80\nport for '1234'    : 1234\n"
        + "port for 'sapmsD70': -1"), out);
    assertTrue(out.contains("Receive Shutdown"), out);
    // After the shutdown, the output ends with states 4, 5 and 6 in that order.
    assertTrue(out.endsWith("set state [4]\nset state [5]\nset state [6]\n"), out);

    // -11112 & 0xff is 152, the low byte of the requested code, which is what comes back as the
    // exit status.
    assertEquals(-11112 & 0xff, exiting.waitFor(40));
    // a shutdown before the running state still ends the process
    assertEquals(0, early.waitFor(30));
    assertTrue(early.out().endsWith("set state [4]\nset state [5]\nset state [6]\n"), early.out());
  }
}
