/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmRemoteObjectConnection
 * (remote object connection table).
 */
package stubs.host.proj.jstartup.sadm;

import java.net.InetAddress;

import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

public final class ShmRemoteObjectConnectionHost {
  /** One connection record. */
  static final class Record {
    String connId;
    InetAddress address;
    int port, protoId, direction, stubs, impls;
    boolean procLocal;
    long created, updated;
  }

  static final Table<Record> TABLE = Table.of(ShmTableInfo.ROCONNECTION);

  private ShmRemoteObjectConnectionHost() {
  }

  public static void nativeInit() {
  }

  public static int nativeNew(String connId, int connIdLength, InetAddress addr, int port, int protoId,
      int direction, boolean procLocal, long now) throws ShmException {
    Record r = new Record();
    r.connId = connId;
    r.address = addr;
    r.port = port;
    r.protoId = protoId;
    r.direction = direction;
    r.procLocal = procLocal;
    r.created = r.updated = now;
    return TABLE.add(r);
  }

  public static void nativeStore(Object self, int index, int numStubs, int numImplementations, long now)
      throws ShmException {
    Record r = TABLE.get(index);
    r.stubs = numStubs;
    r.impls = numImplementations;
    r.updated = now;
  }

  public static void nativeDelete(Object self, int index) throws ShmException {
    TABLE.remove(index);
  }
}
