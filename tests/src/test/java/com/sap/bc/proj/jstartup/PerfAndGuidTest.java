/*
 * Runs the GUID factory's main as a child process and its newGuid in this JVM. It also checks
 * JStartupPerfTimes' static timers, and its -mac output when a suitable network interface exists.
 */
package com.sap.bc.proj.jstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import testutil.Launch;
import testutil.MacAddress;

/** JStartupPerfTimes and the GUID factory under the launcher stand-in. */
class PerfAndGuidTest {

  @Test
  void guidFactoryMainAndDistinctGuids() throws Exception {
    Launch run = Launch.start(Launch.tempDir(), null, "com.sap.bc.proj.jstartup.JStartupGuidFactory", "1000");
    assertEquals(0, run.waitFor(30));
    // The output must be exactly two lines: one lower-case 8-4-4-4-12 hex GUID, then a timing line
    // for the 1000 GUIDs.
    assertTrue(run.out().matches("(?s)Created guid: [0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\n"
        + "Take \\d+ msec for 1000 guids\n"), run.out());
    assertNotEquals(JStartupGuidFactory.newGuid().toString(), JStartupGuidFactory.newGuid().toString());
  }

  @Test
  void timersAndMacAddress() throws Exception {
    long start = JStartupPerfTimes.getStampUs();
    Thread.sleep(20);
    long delta = JStartupPerfTimes.getDeltaUs(start);
    assertTrue(delta >= 20_000 && delta < 1_000_000, "delta " + delta);
    // The second stamp minus the first: 15 − 10 = 5.
    assertEquals(5, JStartupPerfTimes.getDelta2Us(10, 15));

    Path dir = Launch.tempDir();
    String[] host = MacAddress.hostsFileFor(dir);
    Assumptions.assumeTrue(host != null, "no interface with an IPv4 address and a MAC");
    Launch run = Launch.start(dir, null, "com.sap.bc.proj.jstartup.JStartupPerfTimes", "-mac");
    assertEquals(0, run.waitFor(30));
    // Expects the host address line followed by the MAC exactly as MacAddress gives it.
    assertTrue(run.out().contains("IP/Localhost: " + host[0] + "\n  MAC Address: " + host[1]), run.out() + run.err());
  }
}
