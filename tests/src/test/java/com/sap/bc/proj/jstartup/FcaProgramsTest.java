/*
 * Starts FCATest, JFCAtst and FCAPerf as child processes in fresh temp directories and checks
 * their output. FCATest is driven once by a batch command string and once line by line through
 * standard input. INVERTED_5 is the five-byte hex dump line both FCATest runs must print. One run
 * sets host/fca_api_version = 1, and its connection reports the impl1 class instead of impl2.
 */
package com.sap.bc.proj.jstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import testutil.Launch;

/** FCATest, JFCAtst and FCAPerf started as README says, under the launcher stand-in. */
class FcaProgramsTest {
  static final String INVERTED_5 = " 00000000 | ff fe fd fc fb                                  |";

  @Test
  void fcaTestBatchAndInteractive() throws Exception {
    Path dir = Launch.tempDir();
    Launch batch = Launch.start(dir, null, "com.sap.bc.proj.jstartup.FCATest", "-batch", "SAcns5ccs3MAcns7s2Q");
    assertEquals(0, batch.waitFor(60));
    String out = batch.out();
    assertTrue(out.contains(INVERTED_5), out);
    assertTrue(out.contains(" 00000000 | ff fe fd                                        |"), out);
    assertTrue(out.contains(" 00000000 | ff fe fd fc fb fa f9                            |"), out);
    assertTrue(out.contains(" 00000000 | ff fe                                           |"), out);
    // (?s) lets .* span lines. The connection's text must name loopback addresses with ports for
    // both its local and remote ends.
    assertTrue(out.matches("(?s).*SingleServer 0: got connection: impl2\\.FCAConnection\\[[^\\]]*local=[^\\]]*/127\\.0\\.0\\.1:\\d+,"
        + "remote=[^\\]]*/127\\.0\\.0\\.1:\\d+,.*"), out);

    Launch interactive = Launch.start(dir, null, "com.sap.bc.proj.jstartup.FCATest");
    interactive.process.getOutputStream().write("S\nA\n\nc\nn\ns\n5\n".getBytes(StandardCharsets.UTF_8));
    interactive.process.getOutputStream().flush();
    // The program waits for the dump line before "Q" is sent and stdin is closed, so the quit
    // cannot arrive ahead of the earlier commands.
    interactive.awaitOutput(INVERTED_5);
    interactive.process.getOutputStream().write("Q\n".getBytes(StandardCharsets.UTF_8));
    interactive.process.getOutputStream().close();
    assertEquals(0, interactive.waitFor(30));
  }

  @Test
  void jfcatstInOneProcessInTwoAndWithVersion1() throws Exception {
    Path dir = Launch.tempDir();
    // Started first and awaited last, so it runs alongside the JFCAtst processes.
    Launch v1 = Launch.start(dir, "host/fca_api_version = 1\n", "com.sap.bc.proj.jstartup.FCATest", "-batch", "SAcns5Q");
    Launch both = Launch.start(dir, null, "com.sap.bc.proj.jstartup.JFCAtst", "--connections", "3", "--repeat", "2");
    assertEquals(0, both.waitFor(120));
    // The mode 1 and mode 2 runs are started together and run at the same time.
    Launch servers = Launch.start(dir, null, "com.sap.bc.proj.jstartup.JFCAtst", "--connections", "2", "--mode", "1");
    Launch clients = Launch.start(dir, null, "com.sap.bc.proj.jstartup.JFCAtst", "--connections", "2", "--mode", "2");
    for (Launch l : new Launch[] {both, servers, clients}) {
      assertEquals(0, l.waitFor(120));
      // Each run's output must end exactly with an "errN=0" line.
      assertTrue(l.out().endsWith("\n errN=0\n"), l.out());
    }
    assertTrue(both.out().contains("FCAClient2 got 1000000 Bytes"), both.out());
    assertTrue(clients.out().contains("FCAClient1 got 1000000 Bytes"), clients.out());
    assertTrue(servers.out().contains("FCAServer1 got 1000000 Bytes"), servers.out());
    assertEquals(0, v1.waitFor(60));
    assertTrue(v1.out().contains("SingleServer 0: got connection: impl1.FCAConnection["), v1.out());
    assertTrue(v1.out().contains(INVERTED_5), v1.out());
  }

  @Test
  void fcaPerfWritesAllFiveTables() throws Exception {
    Path dir = Launch.tempDir();
    Launch perf = Launch.start(dir, null, "com.sap.bc.proj.jstartup.FCAPerf");
    // FCAPerf gets the longest bound of these runs.
    assertEquals(0, perf.waitFor(400));
    // results.txt is written to the run's working directory, dir.
    String results = Files.readString(dir.resolve("results.txt"));
    for (String table : new String[] {"new FCA streams", "a single FCA stream", "a single FCA stream (8)",
        "new Java sockets", "a single Java socket"}) {
      assertTrue(results.contains("transfering data using " + table + "\n"), results);
    }
    // A table row for 8 with 16777216 must appear.
    assertTrue(results.contains("     8 | 16777216 |"), results);
  }
}
