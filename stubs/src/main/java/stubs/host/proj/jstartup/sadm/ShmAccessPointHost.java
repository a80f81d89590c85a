/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmAccessPoint (access point table).
 */
package stubs.host.proj.jstartup.sadm;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.sap.bc.proj.jstartup.sadm.ShmAccessPoint;
import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

import stubs.host.Jni;

public final class ShmAccessPointHost {
  /** One access point record. */
  static final class Record {
    int protoId, port, actConns, maxConns;
    InetAddress address;
    boolean active = true;
  }

  static final Table<Record> TABLE = Table.of(ShmTableInfo.ACCPOINT);

  private ShmAccessPointHost() {
  }

  public static void nativeInit() {
  }

  public static int nativeNew(int aProtoId, InetAddress aAddress, int aPort) throws ShmException {
    Record r = new Record();
    r.protoId = aProtoId;
    r.address = aAddress;
    r.port = aPort;
    return TABLE.add(r);
  }

  /** All access points of the protocol, all of them for -1. */
  public static ShmAccessPoint[] nativeGetAll(int aProtoId) throws ShmException {
    List<ShmAccessPoint> result = new ArrayList<>();
    Class<?>[] types = {int.class, InetAddress.class, int.class, int.class, int.class, boolean.class};
    for (int i : TABLE.indexes()) {
      Record r = TABLE.get(i);
      if (aProtoId == -1 || r.protoId == aProtoId) {
        result.add(Jni.newObject(ShmAccessPoint.class, types, r.protoId, r.address, r.port, r.actConns,
            r.maxConns, r.active));
      }
    }
    return result.toArray(new ShmAccessPoint[0]);
  }

  /** Sets the flag and adds the connection delta. */
  public static void nativeStore(Object self, int aIndex, boolean aActive, int aActiveConns) throws ShmException {
    Record r = TABLE.get(aIndex);
    synchronized (r) {
      r.active = aActive;
      r.actConns += aActiveConns;
      r.maxConns = Math.max(r.maxConns, r.actConns);
    }
  }

  public static void nativeDelete(Object self, int aIndex) throws ShmException {
    TABLE.remove(aIndex);
  }
}
