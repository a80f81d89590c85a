/*
 * Starts an EnqueueServer process from the stubs jar on a free port and connects one
 * EnquLocktableClient that every test shares. The tests then cover locking, releasing, listing,
 * waiting and reconnecting. The Order annotations make the tests run in sequence, and each test
 * releases what it locked so the next one starts from an empty table. The last test kills the
 * server, restarts it and shuts the client down, so it has to stay last. A monitor registered at
 * setup appends connection events to the shared list.
 */
package com.sap.bc.krn.enqu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import testutil.Launch;

/** The client API as the drivers use it, against the lock-server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EnqueueClientTest {
  static Path dir;
  static Launch server;
  static String port;
  static EnquLocktableClient client;
  /**
   * Guarded by its own monitor: record appends under that lock and wakes waiters, and the restart
   * test waits on the same lock for a new "established".
   */
  static final List<String> events = new ArrayList<>();

  static Launch startServer() throws Exception {
    // Blocking until the server prints "listening" keeps the client from connecting, or
    // reconnecting after the restart, before the port is open.
    Launch s = Launch.java(dir, "stubs/target/stubs-1.0.jar", "stubs.enqueue.EnqueueServer", port);
    s.awaitOutput("listening");
    return s;
  }

  @BeforeAll
  static void connect() throws Exception {
    dir = Launch.tempDir();
    port = String.valueOf(Launch.freePort());
    server = startServer();
    client = new EnquLocktableClient(null, "localhost", port, "test", 10000L);
    // The monitor callbacks can come from threads other than the test thread, so they go through
    // record rather than touching the list directly.
    client.registerMonitor(new EnquMonitor() {
      public void conEstablished() {
        record("established");
      }

      public void conClosed() {
        record("closed");
      }

      public void tableChanged() {
        record("tableChanged");
      }
    });
  }

  static void record(String event) {
    synchronized (events) {
      events.add(event);
      events.notifyAll();
    }
  }

  @AfterAll
  static void stop() {
    server.process.destroy();
  }

  /**
   * Builds n granules with the same name and mode but distinct arguments "arg0" to "arg(n-1)", so
   * each one is a separate lock; n = 2 gives arg0 and arg1.
   */
  static EnquLocktableGranule[] granules(char mode, String name, int n) {
    EnquLocktableGranule[] g = new EnquLocktableGranule[n];
    for (int i = 0; i < n; i++) {
      g[i] = new EnquLocktableGranule(name, mode, "arg" + i);
    }
    return g;
  }

  /**
   * Fixes every field except the operation, owner and granules. The second owner is the owner plus
   * "VB", so "ownerB" becomes "ownerBVB", which the list test filters on.
   */
  static EnquStatistic lock(char op, String owner, EnquLocktableGranule[] g) throws EnquException {
    return client.lockOpChunk(op, 0, true, owner, owner + "VB", '1', "000", "uname", "tcode", "obj", g, true);
  }

  /**
   * Reads the current entry count from freshly fetched statistics.
   */
  static int entries() throws EnquException {
    return client.getStatistic().getValue(EnquStatistic.ActEntry);
  }

  @Test
  @Order(1)
  void exclusiveLocksCollideAndSharedLocksAreShared() throws Exception {
    // ownerA holds "excl" exclusively, so ownerB's exclusive request collides, and the collision
    // reports ownerA as the holder.
    lock('1', "ownerA", granules('E', "excl", 1));
    EnquCollision c = assertThrows(EnquCollision.class, () -> lock('1', "ownerB", granules('E', "excl", 1)));
    assertEquals("ownerA", c.CollUserId);
    // Both owners can take "shared" in mode S, but ownerB's exclusive request on it collides,
    // leaving 3 entries: excl(A), shared(A) and shared(B).
    lock('1', "ownerA", granules('S', "shared", 1));
    lock('1', "ownerB", granules('S', "shared", 1));
    assertThrows(EnquCollision.class, () -> lock('1', "ownerB", granules('E', "shared", 1)));
    assertEquals(3, entries());
    // Operation '3' with no granules drops everything the owner holds, which takes the count back
    // to 0.
    lock('3', "ownerA", null);
    lock('3', "ownerB", null);
    assertEquals(0, entries());
  }

  @Test
  @Order(2)
  void largeRequestsGoInChunksAndRollBack() throws Exception {
    EnquLocktableGranule[] many = granules('E', "chunk", 70);
    // The statistic returned by the call already counts all 70 entries; operation '2' with the
    // same array then releases them.
    EnquStatistic s = lock('1', "ownerA", many);
    assertEquals(70, s.getValue(EnquStatistic.ActEntry));
    lock('2', "ownerA", many);
    assertEquals(0, entries());

    // ownerB takes granule 60, so ownerA's 70-granule request collides. The count stays at 1,
    // which shows that none of ownerA's granules are kept.
    lock('1', "ownerB", new EnquLocktableGranule[] {many[60]});
    assertThrows(EnquCollision.class, () -> lock('1', "ownerA", many));
    assertEquals(1, entries());
    // Operation '4' with an owner of 58 asterisks empties the table, as the next assertion
    // confirms.
    lock('4', "*".repeat(58), null);
    assertEquals(0, entries());
  }

  @Test
  @Order(3)
  void aFullTableRefusesTheWholeRequest() throws Exception {
    // The loop would place 2 × max granules, so it must overflow before it finishes; owners cycle
    // through owner0 to owner9.
    int max = client.getStatistic().getValue(EnquStatistic.MaxEntries);
    assertThrows(EnquOverflowException.class, () -> {
      for (int i = 0; i < max; i++) {
        lock('1', "owner" + (i % 10), granules('E', "full" + i, 2));
      }
    });
    int held = entries();
    // Once the table is full, a 2-granule request is refused as a whole, and the count is
    // unchanged.
    assertThrows(EnquOverflowException.class, () -> lock('1', "owner1", granules('E', "more", 2)));
    assertEquals(held, entries());
    lock('4', "*".repeat(58), null);
  }

  @Test
  @Order(4)
  void timeoutWaitsUntilTheHolderReleases() throws Exception {
    EnquLocktableGranule[] g = granules('E', "wait", 1);
    lock('1', "holder", g);
    // Frees holder's lock after 500 ms on another thread, while the main thread is blocked waiting
    // for the same granule.
    Thread release = new Thread(() -> {
      try {
        Thread.sleep(500);
        lock('2', "holder", g);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    release.start();
    EnquLocktableClient.setWaitTimeParameter(50, 200, 2.0);
    // Returns only once the release thread has freed the granule; after join, the only row in the
    // table belongs to waiter.
    client.lockOpTimeout('1', 0, true, "waiter", "waiterVB", '1', "000", "u", "t", "o", g, 10000, null);
    release.join();
    // A " " first argument lists every row, and owner fields come back padded, hence trim.
    assertEquals("waiter", client.getList(" ", null, null, null)[0].getOwner1().trim());
    lock('3', "waiter", null);
  }

  @Test
  @Order(5)
  void listShowsOnlyTheSelectedRows() throws Exception {
    lock('1', "ownerA", granules('E', "mine", 2));
    lock('1', "ownerB", granules('E', "theirs", 3));
    // 2 rows for ownerA plus 3 for ownerB gives 5.
    assertEquals(5, client.getList(" ", " ", " ", " ").length);
    // Filtering by tcode and the second owner "ownerBVB" keeps only ownerB's 3 rows.
    EnquLocktableEntry[] rows = client.getList("tcode", "ownerBVB", null, "");
    assertEquals(3, rows.length);
    assertEquals("ownerB", rows[0].getOwner1().trim());
    assertEquals(0, client.getList("nomatch", null, null, null).length);
    lock('4', "*".repeat(58), null);
  }

  @Test
  @Order(6)
  void listPagesThroughTheWholeTableAndStampsGrow() throws Exception {
    // All 90 rows come back from one getList call.
    lock('1', "lister", granules('E', "row", 90));
    assertEquals(90, client.getList(" ", null, null, null).length);
    lock('3', "lister", null);
    long stamp = client.getStamp();
    // Two calls to getStamp in a row must give a positive, increasing value.
    assertTrue(stamp > 0 && client.getStamp() > stamp);
  }

  @Test
  @Order(7)
  void monitorSeesARestartAndShutdownEndsTheClient() throws Exception {
    // The server is killed and waited for before a new one is started on the same port.
    server.process.destroy();
    server.waitFor(10);
    server = startServer();
    synchronized (events) {
      // Waits up to 100 × 100 ms for an "established" at index 1 or later, since index 0 is the
      // first connect made at setup.
      for (int i = 0; i < 100 && events.lastIndexOf("established") < 1; i++) {
        events.wait(100);
      }
    }
    lock('G', "any", null);
    // On failure, the message shows the recorded event sequence.
    assertTrue(events.containsAll(List.of("closed", "established", "tableChanged")), events.toString());
    client.shutdown();
    // After shutdown, any request fails with EnquException.
    assertThrows(EnquException.class, () -> lock('0', "any", null));
  }
}
