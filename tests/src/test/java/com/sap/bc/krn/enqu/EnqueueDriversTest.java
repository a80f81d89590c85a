/*
 * Starts one EnqueueServer process and runs the enqu jar's command-line test drivers against it as
 * separate JVMs, judging each driver by marker strings in its output. run uses the shared server
 * port. runAt takes any port, which lets one test put a relay that splits the server's replies
 * between a driver and the server. Every driver gets the same host, port and connection-timeout
 * options ahead of its own arguments.
 */
package com.sap.bc.krn.enqu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.Launch;

/** Both test drivers, started as README says, against the lock-server stand-in. */
class EnqueueDriversTest {
  /**
   * The ':' path separator makes this classpath valid on Unix-like hosts only.
   */
  static final String CP = "001_enqu/target/enqu-1.0.jar:stubs/target/stubs-1.0.jar";
  static Path dir;
  static Launch server;
  static String port;

  @BeforeAll
  static void startServer() throws Exception {
    dir = Launch.tempDir();
    port = String.valueOf(Launch.freePort());
    server = Launch.java(dir, "stubs/target/stubs-1.0.jar", "stubs.enqueue.EnqueueServer", port);
    server.awaitOutput("listening");
  }

  @AfterAll
  static void stopServer() {
    server.process.destroy();
  }

  private static Launch run(String driver, String... args) throws Exception {
    return runAt(port, driver, args);
  }

  private static Launch runAt(String port, String driver, String... args) throws Exception {
    // The 7 extra slots are the class name plus the six connection words. With args {"-SD", "3",
    // "2"}, the array has 10 slots and the driver arguments start at index 7.
    String[] all = new String[args.length + 7];
    all[0] = "com.sap.bc.krn.enqu.test." + driver;
    String[] conn = {"-H", "localhost", "-P", port, "-con_timeout", "10000"};
    System.arraycopy(conn, 0, all, 1, conn.length);
    System.arraycopy(args, 0, all, 7, args.length);
    Launch l = Launch.java(dir, CP, all);
    // A bounded wait, so a hung driver fails the test instead of stalling the build.
    l.waitFor(120);
    return l;
  }

  @Test
  void standardSuiteAndThreadedTransactions() throws Exception {
    Launch suite = run("standard.EnquLocktableClientTest");
    assertTrue(suite.out().contains("***  OK  ***"), suite.out());
    // The -SD run must report the marker for repeat 2 of thread 1 as well as overall success.
    Launch sd = run("standard.EnquLocktableClientTest", "-SD", "3", "2");
    assertTrue(sd.out().contains("*** Repeat 2 of thread 1 OK  ***"), sd.out());
    assertTrue(sd.out().contains("*** Test succeeded ***"), sd.out());
  }

  @Test
  void testframeworkTests() throws Exception {
    // Each row is one driver invocation, and every one of them must print "testresult: 0".
    String[][] tests = {{"-name", "force"}, {"-name", "owner"}, {"-name", "stamp"}, {"-name", "normal"},
        {"-name", "timeout"}, {"-name", "statistic"}, {"-name", "single", "-repeat", "5"},
        {"-name", "overflow", "1", "2"}, {"-name", "overflow", "3", "3"}, {"-SD"}};
    for (String[] test : tests) {
      Launch l = run("testframework.EnquLocktableClientTestTestframework", test);
      assertTrue(l.out().contains("testresult: 0"), String.join(" ", test) + "\n" + l.out());
    }
    // This overflow variant is checked by its message rather than by a result line.
    Launch overflow = run("testframework.EnquLocktableClientTestTestframework", "-name", "overflow", "2", "3");
    assertTrue(overflow.out().contains("Owner/Arg/Entry overflow requested with scope 3"), overflow.out());
  }

  /** Relays one connection to the server and splits each piece the server sends after its first byte. */
  static int splittingRelay() throws IOException {
    // Port 0 picks a free port, and the backlog of 1 on loopback matches the single connection the
    // relay accepts.
    ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      // try-with-resources closes the listening socket and both ends once either side stops.
      try (ServerSocket r = relay; Socket client = r.accept(); Socket server = new Socket("localhost", Integer.parseInt(port))) {
        // Disabling Nagle's algorithm lets the single first byte leave as its own segment instead
        // of being merged with the rest.
        client.setTcpNoDelay(true);
        // Copies driver-to-server traffic unchanged. It is a daemon thread so it cannot keep the
        // JVM alive.
        Thread up = new Thread(() -> {
          try {
            client.getInputStream().transferTo(server.getOutputStream());
          } catch (IOException e) {
            // the client is done
          }
        });
        up.setDaemon(true);
        up.start();
        byte[] buf = new byte[65536];
        // Each read from the server is forwarded as 1 byte, a 5 ms pause, then the remaining n − 1
        // bytes; a 40-byte read goes out as 1 and then 39. The loop stops when read returns -1.
        for (int n; (n = server.getInputStream().read(buf)) > 0; ) {
          client.getOutputStream().write(buf, 0, 1);
          Thread.sleep(5);
          client.getOutputStream().write(buf, 1, n - 1);
        }
      } catch (Exception e) {
        // the server or the client is done
      }
    });
    t.setDaemon(true);
    t.start();
    // The port is returned before accept runs; the thread then accepts the driver's connection.
    return relay.getLocalPort();
  }

  @Test
  void framesThatArriveInPiecesAreReadWhole() throws Exception {
    Launch l = runAt(String.valueOf(splittingRelay()), "testframework.EnquLocktableClientTestTestframework", "-name", "stamp");
    assertTrue(l.out().contains("testresult: 0"), l.out());
  }
}
