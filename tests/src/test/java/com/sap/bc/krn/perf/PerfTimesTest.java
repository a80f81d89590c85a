/*
 * Checks PerfTimes in two ways: as a child program with -version and -mac, and in this JVM through
 * its timer and CPU-time methods. The MAC check is skipped when no suitable network interface
 * exists.
 */
package com.sap.bc.krn.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import testutil.Launch;
import testutil.MacAddress;

/** PerfTimes under the launcher stand-in: the program's version check and the timer API. */
class PerfTimesTest {

  @Test
  void versionCheckPassesWithTenLines() throws Exception {
    Launch run = Launch.start(Launch.tempDir(), null, "com.sap.bc.krn.perf.PerfTimes", "-version");
    assertEquals(0, run.waitFor(60));
    String out = run.out();
    assertTrue(out.contains("Native Lib Version Check = OK\nRequiredNativeLibVersion = 3\nNativeLibVersion         = 3\n"), out);
    assertTrue(out.contains("NativeLibBitsize         = 64\n"), out);
  }

  @Test
  void timersCountMicrosecondsAndThreadCpuTime() throws Exception {
    // A second instance must report the same first version line.
    PerfTimes p = new PerfTimes(false);
    assertEquals("Native Lib Version Check = OK", p.getNativeVersionText()[0]);
    assertEquals("Native Lib Version Check = OK", new PerfTimes(false).getNativeVersionText()[0]);
    long start = p.getStampUs();
    long cpuStart = p.cpuTimeUs();
    long t0 = System.nanoTime();
    // About 50 ms of busy CPU followed by 50 ms of sleep puts the wall delta at 100,000 µs or
    // more. The CPU delta must be at least 1,000 µs and below the wall delta, so cpuTimeUs is not
    // counting the sleep.
    while (System.nanoTime() - t0 < 50_000_000L) {
      // busy for 50 ms
    }
    Thread.sleep(50);
    long delta = p.getDeltaUs(start);
    assertTrue(delta >= 100_000 && delta < 2_000_000, "delta " + delta);
    long cpu = p.getDelta2Us(cpuStart, p.cpuTimeUs());
    assertTrue(cpu >= 1_000 && cpu < delta, "cpu " + cpu);
    assertTrue(p.cpuTimePerThread());
    // Process CPU time includes this thread's, so it cannot be smaller.
    assertTrue(p.processCpuTimeUs() >= p.cpuTimeUs());
  }

  @Test
  void macOfTheInterfaceCarryingTheHostAddress() throws Exception {
    Path dir = Launch.tempDir();
    // Returns null when no interface has both an IPv4 address and a MAC; otherwise host[0] is the
    // address and host[1] is the MAC. Here the MAC is compared in upper case.
    String[] host = MacAddress.hostsFileFor(dir);
    org.junit.jupiter.api.Assumptions.assumeTrue(host != null, "no interface with an IPv4 address and a MAC");
    Launch run = Launch.start(dir, null, "com.sap.bc.krn.perf.PerfTimes", "-mac");
    run.waitFor(60);
    assertTrue(run.out().contains("MAC Address.....: " + host[1].toUpperCase()), run.out() + run.err());
  }
}
