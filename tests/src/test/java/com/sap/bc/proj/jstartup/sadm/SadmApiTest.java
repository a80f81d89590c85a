package com.sap.bc.proj.jstartup.sadm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** The sadm API on the launcher stand-in's tables (sizes and records from the test profile). */
class SadmApiTest {

  @Test
  void aFullTableRefusesWithItsFiguresAndCountsUsedAndPeak() throws Exception {
    ShmThread a = new ShmThread();
    ShmThread b = new ShmThread();
    ShmThread c = new ShmThread();
    // The thread table holds three entries; a fourth constructor throws, and the exception's info
    // shows size 3 and used 3.
    ShmNoMemoryException full = assertThrows(ShmNoMemoryException.class, ShmThread::new);
    assertEquals(3, full.getInfo().size);
    assertEquals(3, full.getInfo().used);
    c.close();
    b.close();
    ShmTableInfo info = ShmTableInfo.getInfo(new int[] {ShmTableInfo.THREAD})[0];
    assertEquals(1, info.used);
    // After two closes, used drops to 1 while peak keeps the high mark of 3.
    assertEquals(3, info.peak);
    a.setState(ShmThread.TS_PROCESSING);
    // The match includes the commas around it, so the neighbouring fields must stay in this order.
    assertTrue(a.toString().contains(",state=3,chgd=1000000,"), a.toString());
    a.close();
  }

  @Test
  void findersSayNotFoundAndForeignSessionsAreSkipped() throws Exception {
    assertThrows(ShmNotFoundException.class, () -> ShmComponent.find("nosuch", ShmComponent.Type.SERVICE));
    assertThrows(ShmNotFoundException.class, () -> ShmWebSession.findSession("nosuch", null, 100));
    // JSID003 exists, but looking it up with 200 gives ShmNotOwnerException rather than not found.
    assertThrows(ShmNotOwnerException.class, () -> ShmWebSession.findSession("JSID003", null, 200));
    ShmWebSession[] all = ShmWebSession.getAllSessions();
    // Only one session is listed, so getAllSessions skips sessions that the finders refuse as
    // foreign.
    assertEquals(1, all.length);
    assertTrue(all[0].toString().contains("lost=false,alias=#64,jsessionId=JSID001"), all[0].toString());
  }

  @Test
  void componentStatusAndStartMode() throws Exception {
    ShmComponent deploy = ShmComponent.find("deploy", ShmComponent.Type.SERVICE);
    assertEquals(ShmComponent.Status.STARTED, deploy.getTargetStatus());
    // setTargetStatus returns the status it has just set, not the earlier STARTED.
    assertEquals(ShmComponent.Status.STOPPED, deploy.setTargetStatus(ShmComponent.Status.STOPPED));
    deploy.setLocalStatus(ShmComponent.Status.STOPPING);
    assertEquals(ShmComponent.Status.STOPPING, deploy.getInstanceStatus());
    // Setting the local status changes what getInstanceStatus reports, while the target status
    // stays as set.
    assertEquals(ShmComponent.Status.STOPPED, deploy.getTargetStatus());
    deploy.setStartMode(ShmComponent.StartMode.MANUAL);
    assertEquals(ShmComponent.StartMode.MANUAL, deploy.getStartMode());
    assertEquals(1, ShmComponent.getAll(ShmComponent.Type.APPLICATION).length);
  }

  /**
   * Reads an access point back from the table by protocol and port, so the assertions check what
   * was stored rather than the local object.
   */
  static ShmAccessPoint stored(int protoId, int port) throws ShmException {
    for (ShmAccessPoint ap : ShmAccessPoint.getAllAccessPoints(protoId)) {
      if (ap.getPort() == port) {
        return ap;
      }
    }
    throw new AssertionError("no access point on port " + port);
  }

  @Test
  void accessPointsAndServicesStoreTheNewFlagAndConnections() throws Exception {
    ShmAccessPoint ap = new ShmAccessPoint(ShmAccessPoint.PID_HTTP, InetAddress.getLoopbackAddress(), 1234);
    ap.setActive(false);
    ap.setActiveConns(3);
    ap.setActiveConns(-1);
    ShmAccessPoint seen = stored(ShmAccessPoint.PID_HTTP, 1234);
    assertFalse(seen.isActive());
    // setActiveConns adds its argument: 0 + 3 = 3, then 3 − 1 = 2. The maximum keeps the highest
    // value, 3.
    assertEquals(2, seen.getActiveConns());
    assertEquals(3, seen.getMaxConns());
    ShmService svc = new ShmService(ShmService.PID_P4, InetAddress.getLoopbackAddress(), 4321);
    svc.setActive(false);
    // The service is found through ShmAccessPoint.getAllAccessPoints(PID_P4), so services are kept
    // in the access-point table.
    assertFalse(stored(ShmAccessPoint.PID_P4, 4321).isActive());
    svc.close();
    ap.close();
  }

  @Test
  void ejbSessionsOfOneKeyShareTheirWorkerAndIdleOnesAreOrphans() throws Exception {
    ShmApplication app = new ShmApplication("sap.com/demo");
    ShmEjb ejb = app.addEjb("Bean", 0);
    ShmEjbSession first = new ShmEjbSession(ejb, "S1", 0, 0);
    ShmEjbSession second = new ShmEjbSession(ejb, "S1", 0, 0);
    first.startRequest("alice");
    first.endRequest(true, 10, 5, "T1");
    assertFalse(second.toString().contains("idx=-1"), second.toString());
    // The second object with key S1 sees the size and transaction that the first one stored, and
    // it holds a table slot (not idx=-1).
    assertEquals(10, second.getSize());
    assertEquals("T1", second.getTransId());
    // The 5 ms pause comes after endRequest; both objects then show up as a single orphan with id
    // S1.
    Thread.sleep(5);
    ShmEjbSession[] orphans = ShmEjbSession.getOrphanedSessions();
    assertEquals(1, orphans.length);
    assertEquals("S1", orphans[0].getSessionId());
    first.close();
  }

  @Test
  void apiVersionAndTheOlderSessionForm() throws Exception {
    // the launcher's records are there, and counted, before any session class is used
    assertEquals(2, ShmTableInfo.getInfo(new int[] {ShmTableInfo.BRSESSION})[0].used);
    // The current version reads 0 and 9 is refused as an invalid argument.
    assertEquals(0, ShmApiVersion.getApiVersion(ShmApiVersion.CURRENT));
    assertThrows(ShmInvalidArgumentException.class, () -> ShmApiVersion.setApiVersion(9));
    ShmApiVersion.setApiVersion(0);
    // Setting the version succeeds once; even the same value a second time throws.
    assertThrows(ShmException.class, () -> ShmApiVersion.setApiVersion(0));

    ShmSession s = ShmSession.findSession("JSID001", 100);
    s.setSize(77);
    // store writes size 77 to the table, and the fresh lookup after load reads 77 back.
    s.store();
    assertEquals(2, ShmSession.getAllSessions().length);
    ShmSession.findSession("JSID001", 100).load();
    assertEquals(77, ShmSession.findSession("JSID001", 100).getSize());
    // The same id looked up with 999 is not found.
    assertThrows(ShmNotFoundException.class, () -> ShmSession.findSession("JSID001", 999));
  }
}
