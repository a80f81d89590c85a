/*
 * Measures round-trip echo times between in-process servers and clients over two transports, plain
 * Java sockets and FCA connections. Each transport is tested two ways: a new connection per
 * message, and one long-lived connection. main fixes the order: the constructor sets up FCA
 * properties and opens results.txt, initialize fills the test buffers and starts four echo server
 * threads, runStreams and runSockets time each payload size, and finish closes the report and
 * exits. A message is a 4-byte little-endian length followed by the payload, and a negative length
 * tells a server to leave its loop.
 */
package com.sap.bc.proj.jstartup;

import com.sap.bc.proj.jstartup.fca.FCAClient;
import com.sap.bc.proj.jstartup.fca.FCAConnection;
import com.sap.bc.proj.jstartup.fca.FCAProperties;
import com.sap.bc.proj.jstartup.fca.FCAServer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class FCAPerf {
  PrintWriter report;
  int port1, port2;
  /**
   * Payload sizes, each four times the one before, from 64 bytes to 16777216. Index m pairs with
   * count[m], and the largest size equals the buffer each server allocates, so no payload may grow
   * beyond it.
   */
  int[] bytes = {64, 256, 1024, 4096, 16384, 65536, 262144, 1048576, 4194304, 16777216};
  /**
   * Round trips per size, shrinking as the size grows so the large sizes stay short; the
   * 16777216-byte payload is echoed only 8 times.
   */
  int[] count = {512, 512, 512, 512, 256, 128, 64, 32, 16, 8};
  /**
   * Holds one byte[] per entry of bytes, filled by initialize; it must run before runSockets or
   * runStreams.
   */
  Object[] data;

  FCAPerf() {
    try {
      // Runs in the constructor, so it happens before initialize creates any FCAServer.
      FCAProperties.init(4);
      // FileWriter replaces any existing results.txt in the working directory; if opening fails,
      // the exception is only printed and report stays null.
      report = new PrintWriter(new BufferedWriter(new FileWriter("results.txt")));
      report.println("Performance Tests using Fast Channel Architecture");
      report.println();
      report.flush();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Encodes little-endian, low byte first: 64 becomes {64,0,0,0} and -1 becomes four 0xff bytes.
   */
  public byte[] pack(int i) {
    byte[] res = new byte[4];
    res[0] = (byte)((i >> 0) & 0xff);
    res[1] = (byte)((i >> 8) & 0xff);
    res[2] = (byte)((i >> 16) & 0xff);
    res[3] = (byte)((i >> 24) & 0xff);
    return res;
  }

  /**
   * Bytes are signed, so each term is sign-extended before the OR. For every entry of bytes, each
   * packed byte is below 0x80 (1024 packs to {0,4,0,0}), so these sizes come back unchanged, and
   * pack(-1) also unpacks to -1.
   */
  public int unpack(byte[] b) {
    return((b[0] << 0) | (b[1] << 8) | (b[2] << 16) | (b[3] << 24));
  }

  /**
   * Echo server that accepts one connection per message: it reads one frame, writes the payload
   * back, then closes that connection and waits for the next.
   */
  class TestSocketServer1 extends Thread {
    private ServerSocket server;

    TestSocketServer1() {
      try {
        // Port 0 lets the system pick a free port; up to 100 pending connections may queue.
        server = new ServerSocket(0, 100);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Valid only if the constructor's bind succeeded; initialize reads it before start so clients
     * know where to connect.
     */
    public int getPort() {
      return server.getLocalPort();
    }

    public void run() {
      // Sized to the largest test payload and reused for every message.
      byte[] buff = new byte[16777216];
      try {
        while (true) {
          Socket socket = server.accept();
          InputStream  in  = socket.getInputStream();
          OutputStream out = socket.getOutputStream();
          // read data
          in.read(buff, 0, 4);
          int len = unpack(buff);
          // A negative length ends the accept loop and with it the thread.
          if (len < 0)
            break; // loop
          int sum = 0;
          // A single read may return fewer bytes than asked for, so it loops until the whole
          // payload has arrived, failing if the stream ends early.
          while (sum < len) {
            int got = in.read(buff, sum, len - sum);
            if (got < 0)
              throw new IOException("unexpected read EOF");
            sum += got;
          }
          // send data
          out.write(buff, 0, len);
          // close connection
          out.close();
          in.close();
          socket.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Echo server that accepts exactly one connection and answers frame after frame on it until a
   * negative length arrives; only then does it close the connection.
   */
  class TestSocketServer2 extends Thread {
    private ServerSocket server;

    TestSocketServer2() {
      try {
        server = new ServerSocket(0, 10000);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public int getPort() {
      return server.getLocalPort();
    }

    public void run() {
      byte[] buff = new byte[16777216];
      try {
        Socket socket = server.accept(); // single connection
        InputStream  in  = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        while (true) {
          // read data
          in.read(buff, 0, 4);
          int len = unpack(buff);
          if (len < 0)
            break; // loop
          int sum = 0;
          while (sum < len) {
            int got = in.read(buff, sum, len - sum);
            if (got < 0)
              throw new IOException("unexpected read EOF");
            sum += got;
          }
          // send data
          out.write(buff, 0, len);
        }
        // close connection
        out.close();
        in.close();
        socket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same one-connection-per-message echo as TestSocketServer1, but over an FCAServer registered as
   * FCA_TEST_1, the name runStreams' first client connects to.
   */
  class TestFCAServer1 extends Thread {
    FCAServer server;

    TestFCAServer1() {
      try {
        server = new FCAServer("FCA_TEST_1");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void run() {
      byte[] buff = new byte[16777216];
      try {
        while (true) {
          FCAConnection conn = server.accept();
          InputStream  in  = conn.getInputStream();
          OutputStream out = conn.getOutputStream();
          // read data
          in.read(buff, 0, 4);
          int len = unpack(buff);
          if (len < 0)
            break; // loop
          int sum = 0;
          while (sum < len) {
            int got = in.read(buff, sum, len - sum);
            if (got < 0)
              throw new IOException("unexpected read EOF");
            sum += got;
          }
          // send data
          out.write(buff, 0, len);
          // close connection
          out.close();
          in.close();
          conn.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Single-connection FCA echo server on FCA_TEST_2, serving the whole-buffer and the eight-write
   * tests of runStreams in turn.
   */
  class TestFCAServer2 extends Thread {
    FCAServer server;

    TestFCAServer2() {
      try {
        server = new FCAServer("FCA_TEST_2");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void run() {
      byte[] buff = new byte[16777216];
      try {
        FCAConnection conn = server.accept(); // single connection
        InputStream  in  = conn.getInputStream();
        OutputStream out = conn.getOutputStream();
        while (true) {
          // read data
          in.read(buff, 0, 4);
          int len = unpack(buff);
          if (len < 0)
            break; // loop
          int sum = 0;
          while (sum < len) {
            int got = in.read(buff, sum, len - sum);
            if (got < 0)
              throw new IOException("unexpected read EOF");
            sum += got;
          }
          // send data
          out.write(buff, 0, len);
          // The client blocks until the full echo arrives before sending its next frame, so each
          // reply is flushed at once.
          out.flush();
        }
        // close connection
        out.close();
        in.close();
        conn.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Prepares the payloads and starts all servers; runSockets and runStreams depend on both data
   * and the ports recorded here.
   */
  public void initialize() {
    data = new Object[bytes.length];
    System.out.println("initializing test data ...");
    // allocate memory for data
    for (int n = 0; n < bytes.length; n++)
      data[n] = new byte[bytes[n]];
    // write data into the smallest block
    byte[] buf = (byte[])data[0];
    // Fills the 64-byte block with the values 0 to 63.
    for (int i = 0; i < buf.length; i++)
      buf[i] = (byte)(i % 0x100);
    System.out.println(bytes[0] + " bytes of data written");
    // copy others from the smaller one
    for (int b = 1; b < bytes.length; b++) {
      byte[] src = (byte[])data[b - 1];
      byte[] dst = (byte[])data[b];
      for (int pos = 0; pos < dst.length; ) {
        // Clamps the last copy to the space left; because every size is a multiple of the one
        // before, each copy here is a full one.
        int len = Math.min(src.length, dst.length - pos);
        System.arraycopy(src, 0, dst, pos, len);
        pos += len;
      }
      System.out.println(bytes[b] + " bytes of data written");
    }
    // start the server for the Socket Test
    System.out.println("starting servers");
    TestSocketServer1 tss1 = new TestSocketServer1();
    // Read before start so runSockets can connect to port1 later.
    port1 = tss1.getPort();
    tss1.start();
    System.out.println("TestSocketServer1 started for port " + port1);
    TestSocketServer2 tss2 = new TestSocketServer2();
    port2 = tss2.getPort();
    tss2.start();
    System.out.println("TestSocketServer2 started for port " + port2);
    // start the servers for the FCA Test
    new TestFCAServer1().start();
    new TestFCAServer2().start();
    try {
      // Gives the server threads a second to reach accept before clients connect; it does not
      // guarantee they have.
      Thread.sleep(1000);
    } catch (InterruptedException iex) {
    };
    JStartupFramework.dpTrace(1, "initalization completed.");
  }

  /**
   * Right-aligns count, size, total and per-packet time so each value ends one space before a
   * column bar of the template, matching the header. For count 512, size 64 and a total of 1000
   * us, the per-packet column shows 1 because of integer division.
   */
  void doReport(int count, int bytes, long time1, long time2) {
    StringBuffer line = new StringBuffer("       |          |            |         ");
    StringBuffer temp = new StringBuffer();
    temp.append(count); line.replace(6 - temp.length(),   6, temp.toString());
    temp = new StringBuffer();
    temp.append(bytes); line.replace(17 - temp.length(), 17, temp.toString());
    temp = new StringBuffer();
    temp.append(time2 - time1); line.replace(30 - temp.length(), 30, temp.toString());
    temp = new StringBuffer();
    temp.append((time2 - time1) / count); line.replace(40 - temp.length(), 40, temp.toString());
    // write
    report.println(line.toString());
  }

  public void runSockets() {
    System.out.println("starting performance tests with sockets\n");
    report.println("transfering data using new Java sockets");
    report.println("--------------------------------------------");
    report.println(" count |     size | total [us] | packet [us]");
    // run test 1
    try {
      int n, m;
      long   time1, time2;
      for (m = 0; m < bytes.length; m++) {
        System.out.println("sending " + count[m] + " * " + bytes[m] + " bytes");
        byte[] bSend = (byte[])data[m];
        byte[] bRecv = new byte[bytes[m]];
        byte[] bLen  = pack(bytes[m]);
        // The timed span covers connecting, writing, reading the full echo and closing, for every
        // message.
        time1 = getTime();
        for (n = 0; n < count[m]; n++) {
          Socket       soc = new Socket("localhost", port1);
          InputStream  in  = soc.getInputStream();
          OutputStream out = soc.getOutputStream();
          out.write(bLen);
          out.write(bSend);
          // Keeps reading until the whole echo is back, so the timing includes the full round
          // trip.
          for (int off = 0; off < bytes[m]; ) {
            int num = in.read(bRecv, off, bytes[m] - off);
            off += num;
          }
          out.write(pack(-1));
          in.close();
          out.close();
          soc.close();
        }
        time2 = getTime();
        // write statistics
        doReport(count[m], bytes[m], time1, time2);
        report.flush();
        // Pauses half a second between sizes.
        Thread.sleep(500); // pause between tests
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // run test 2
    report.println();
    report.println("transfering data using a single Java socket");
    report.println("--------------------------------------------");
    report.println(" count |     size | total [us] | packet [us]");
    try {
      // TestSocketServer2 accepts only one connection, so every size is sent over this one socket.
      Socket       soc = new Socket("localhost", port2);
      InputStream  in  = soc.getInputStream();
      OutputStream out = soc.getOutputStream();
      int n, m;
      long   time1, time2;
      for (m = 0; m < bytes.length; m++) {
        System.out.println("sending " + count[m] + " * " + bytes[m] + " bytes");
        byte[] bSend = (byte[])data[m];
        byte[] bRecv = new byte[bytes[m]];
        byte[] bLen  = pack(bytes[m]);
        time1 = getTime();
        for (n = 0; n < count[m]; n++) {
          out.write(bLen);
          out.write(bSend);
          for (int off = 0; off < bytes[m]; ) {
            int num = in.read(bRecv, off, bytes[m] - off);
            off += num;
          }
        }
        time2 = getTime();
        // write statistics
        doReport(count[m], bytes[m], time1, time2);
        report.flush();
      }
      // The negative length ends TestSocketServer2's loop so it closes its side.
      out.write(pack(-1));
      in.close();
      out.close();
      soc.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    report.println();
  }

  /**
   * FCA counterpart of runSockets with the same framing and report layout, plus an eight-write
   * variant. main runs it before runSockets.
   */
  public void runStreams() {
    System.out.println("starting performance tests with FCA streams\n");
    report.println("transfering data using new FCA streams");
    report.println("--------------------------------------------");
    report.println(" count |     size | total [us] | packet [us]");
    FCAClient client;
    FCAConnection conn;
    OutputStream out;
    // run test 1
    try {
      client = new FCAClient("FCA_TEST_1");
      int n, m;
      long   time1, time2;
      for (m = 0; m < bytes.length; m++) {
        System.out.println("sending " + count[m] + " * " + bytes[m] + " bytes");
        byte[] bSend = (byte[])data[m];
        byte[] bRecv = new byte[bytes[m]];
        byte[] bLen  = pack(bytes[m]);
        time1 = getTime();
        for (n = 0; n < count[m]; n++) {
          FCAConnection conn1 = client.connect();
          InputStream   in    = conn1.getInputStream();
          OutputStream  out1  = conn1.getOutputStream();
          out1.write(bLen);
          out1.write(bSend);
          out1.close();
          for (int off = 0; off < bytes[m]; ) {
            int num = in.read(bRecv, off, bytes[m] - off);
            off += num;
          }
          in.close();
          conn1.close();
        }
        time2 = getTime();
        // write statistics
        doReport(count[m], bytes[m], time1, time2);
        report.flush();
      }
      // close server
      conn = client.connect();
      out  = conn.getOutputStream();
      out.write(pack(-1));
      conn.close();
      client.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // run test 2
    report.println();
    report.println("transfering data using a single FCA stream");
    report.println("--------------------------------------------");
    report.println(" count |     size | total [us] | packet [us]");
    try {
      // This one connection carries both the whole-buffer test and the eight-write test, since
      // TestFCAServer2 accepts only once.
      client = new FCAClient("FCA_TEST_2");
      conn = client.connect();
      InputStream  in  = conn.getInputStream();
            out       = conn.getOutputStream();
      int n, m;
      long time1, time2;
      for (m = 0; m < bytes.length; m++) {
        System.out.println("sending " + count[m] + " * " + bytes[m] + " bytes");
        byte[] bSend = (byte[])data[m];
        byte[] bRecv = new byte[bytes[m]];
        byte[] bLen  = pack(bytes[m]);
        time1 = getTime();
        for (n = 0; n < count[m]; n++) {
          out.write(bLen);
          out.write(bSend);
          // Flushed per message because the reply is read before the next frame is written.
          out.flush();
          for (int off = 0; off < bytes[m]; ) {
            int num = in.read(bRecv, off, bytes[m] - off);
            off += num;
          }
        }
        time2 = getTime();
        // write statistics
        doReport(count[m], bytes[m], time1, time2);
        report.flush();
      }
      report.println();
      report.println("transfering data using a single FCA stream (8)");
      report.println("--------------------------------------------");
      report.println(" count |     size | total [us] | packet [us]");
      for (m = 0; m < bytes.length; m++) {
        System.out.println("sending " + count[m] + " * " + bytes[m] + " bytes (8 write calls)");
        byte[] bSend = (byte[])data[m];
        byte[] bRecv = new byte[bytes[m]];
        byte[] bLen  = pack(bytes[m]);
        // Splits each payload into eight equal writes, 64 bytes giving 8 per write; every size is
        // divisible by 8.
        int    sLen  = bytes[m] / 8;
        time1 = getTime();
        for (n = 0; n < count[m]; n++) {
          // write length
          out.write(bLen);
          // write data
          int sPos;
          for (sPos = 0; sPos < bytes[m]; sPos += sLen)
            out.write(bSend, sPos, sLen);
          out.flush();
          // Reads the echo back in eight slices into matching offsets of bRecv, looping within
          // each slice for short reads.
          for (sPos = 0; sPos < bytes[m]; sPos += sLen) {
            for (int off = 0; off < sLen; ) {
              int num = in.read(bRecv, sPos + off, sLen - off);
              off += num;
            }
          }
        }
        time2 = getTime();
        // write statistics
        doReport(count[m], bytes[m], time1, time2);
        report.flush();
      }
      // close
      out.write(pack(-1));
      out.close();
      in.close();
      conn.close();
      client.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    report.println();
  }

  /**
   * Server threads are not daemon threads, so System.exit is what ends the process while any of
   * them still waits in accept.
   */
  public void finish() {
    report.flush();
    report.close();
    System.out.println("test results saved in file results.txt");
    System.exit(0);
  }

  /**
   * Returns a microsecond stamp, the unit the report headers label as us.
   */
  public long getTime() {
    return JStartupPerfTimes.getStampUs();
  }

  /**
   * Runs the steps in their required order: the constructor, then initialize, then the FCA tests,
   * the socket tests and finish.
   */
  public static void main(String[] args) {
    FCAPerf fca = new FCAPerf();
    fca.initialize();
    fca.runStreams();
    fca.runSockets();
    fca.finish();
  }
}
