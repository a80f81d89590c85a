/*
 * Exercises front-end connections whose server and client ends live in one JVM and meet by name.
 * One test reruns this class's main under jlaunch with fca_api_version 1 and compares what it
 * prints. The others postpone an accepted connection into an indexed server, find it again by key,
 * and read and peek on a socket-backed connection. The static block sets up FCAProperties before
 * any test creates a server or client.
 */
package com.sap.bc.proj.jstartup.fca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import testutil.Launch;

/** Front-end connections in one process, version 2 objects from the launcher stand-in. */
class FcaApiTest {
  static {
    // Runs once when the class loads, so every test and main find the properties already set.
    FCAProperties.init(4);
  }

  static byte[] readAll(InputStream in) throws Exception {
    // Returns only at end-of-stream, so the writing side must close its output first.
    return in.readAllBytes();
  }

  /** Run under the launcher stand-in: skips over two writes of three bytes, then reads on. */
  public static void main(String[] args) throws Exception {
    // The server is registered under its name before the client connects to that name.
    FCAServer server = new FCAServer("API_SKIP");
    FCAConnection c = new FCAClient("API_SKIP").connect();
    OutputStream out = c.getOutputStream();
    out.write(new byte[] {1, 2, 3});
    out.flush();
    // Six bytes in all: the first three are flushed before the next three are written, and close
    // ends the stream.
    out.write(new byte[] {4, 5, 6});
    out.close();
    InputStream in = server.accept().getInputStream();
    // Prints "5 6": skipping five bytes must cross both writes, so the next read returns the sixth
    // byte, 6.
    System.out.println(in.skip(5) + " " + in.read());
  }

  @Test
  void version1SkipGoesOnWhereTheLastNativeSkipStopped() throws Exception {
    // The profile forces API version 1, and CLASSPATH lets the child JVM load this test class.
    Launch run = Launch.start(Launch.tempDir(), "host/fca_api_version = 1\n",
        Map.of("CLASSPATH", System.getProperty("java.class.path")), FcaApiTest.class.getName());
    assertEquals(0, run.waitFor(30));
    assertEquals("5 6\n", run.out());
  }

  @Test
  void postponedConnectionIsFoundByKeyWithItsRequest() throws Exception {
    FCAServer server = new FCAServer("API_PLAIN");
    // The key used below also has 4 bytes; a negative size is refused further down.
    FCAServer indexed = new FCAServer("API_INDEXED", 4);
    FCAClient client = new FCAClient("API_PLAIN");
    FCAConnection c = client.connect();
    c.setRequestPath("/app/x");
    OutputStream out = c.getOutputStream();
    out.write("request".getBytes(StandardCharsets.UTF_8));
    // Closing sends end-of-stream, so readAll on the server side can return "request".
    out.close();

    FCAConnection accepted = server.accept();
    byte[] key = {1, 2, 3, 4};
    // A second postpone under the same key throws FCAException.
    accepted.postpone(indexed, key);
    assertTrue(indexed.contains(key));
    assertArrayEquals(key, indexed.keys()[0]);
    assertThrows(FCAException.class, () -> accepted.postpone(indexed, key));

    // search also removes the entry, so afterwards contains is false and a repeat search gives
    // null.
    FCAConnection found = indexed.search(key);
    assertFalse(indexed.contains(key));
    assertNull(indexed.search(key));
    // The request path and the unread request bytes both stay with the postponed connection.
    assertEquals("/app/x", found.getRequestPath());
    assertEquals("request", new String(readAll(found.getInputStream()), StandardCharsets.UTF_8));
    found.getOutputStream().write(42);
    found.close();
    // The byte written on the found connection reaches the client, and closing that connection
    // gives the client -1.
    assertEquals(42, c.getInputStream().read());
    assertEquals(-1, c.getInputStream().read());
    c.close();
    assertThrows(FCAException.class, () -> new FCAServer("API_INDEXED_BAD", -1));
    // Connections in an indexed server are reached only through search; accept throws.
    assertThrows(FCAException.class, () -> indexed.accept());
    client.close();
    server.close();
    indexed.close();
    // Once the server named API_PLAIN is closed, a new client for that name is refused.
    assertThrows(FCAException.class, () -> new FCAClient("API_PLAIN"));
  }

  @Test
  void availableNonBlockingPeekAndSocketMetadata() throws Exception {
    FCAServer server = new FCAServer("API_PEEK");
    FCAClient client = new FCAClient("API_PEEK");
    // The socket is connected to ss but never accepted, and it only provides the addresses that
    // the server side should report.
    try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket socket = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
      FCAConnection c = client.connect(socket);
      OutputStream out = c.getOutputStream();
      out.write(new byte[] {7, 8, 9});
      out.flush();
      FCAConnection s = server.accept();
      // The accepted connection reports the client socket's remote and local ends, so
      // connect(socket) passes this socket information on.
      assertEquals(socket.getInetAddress(), s.getRemoteAddress());
      assertEquals(ss.getLocalPort(), s.getRemotePort());
      assertEquals(socket.getLocalPort(), s.getLocalPort());
      InputStream in = s.getInputStream();
      byte[] b = new byte[8];
      // A non-blocking peek returns 0 until data arrives; the loop polls for up to 500 × 20 ms =
      // 10 s.
      for (int i = 0; i < 500 && s.peek(b, 0, 8, false) == 0; i++) {
        Thread.sleep(20);
      }
      assertEquals(3, s.peek(b, 0, 8, false));
      // Peeking consumed nothing: three bytes are still available and the first read is 7.
      assertEquals(3, in.available());
      assertEquals(7, in.read());
      c.close();
      // Bytes sent before the client closed are still delivered: 8, then skip reports 1 for the
      // last byte, then -1.
      assertEquals(8, in.read());
      assertEquals(1, in.skip(Long.MAX_VALUE));
      assertEquals(-1, in.read());
      s.close();
      // A closed connection refuses to give out its stream.
      assertThrows(FCAException.class, s::getInputStream);
    }
    client.close();
    server.close();
  }
}
