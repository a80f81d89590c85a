/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmEjbSession (EJB session table).
 * An orphan is a session not in a request whose idle time passed its EJB's maximum, or whose EJB
 * is gone.
 */
package stubs.host.proj.jstartup.sadm;

import java.util.ArrayList;
import java.util.List;

import com.sap.bc.proj.jstartup.sadm.ShmEjbSession;
import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmNotFoundException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

import stubs.host.Jni;

public final class ShmEjbSessionHost {
  /** One EJB session record. */
  static final class Record {
    int ejbId, backingStore, referenceType, flags, size;
    String sessionId, userName, transId;
    boolean active;
    long avgRespTime, updateTime;
  }

  static final Table<Record> TABLE = Table.of(ShmTableInfo.EJBSESSION);

  private ShmEjbSessionHost() {
  }

  public static void nativeInit() {
  }

  private static int find(int ejbId, String sessionId) throws ShmException {
    for (int i : TABLE.indexes()) {
      Record r = TABLE.get(i);
      if (r.ejbId == ejbId && r.sessionId.equals(sessionId)) {
        return i;
      }
    }
    return -1;
  }

  public static int nativeFind(int ejbId, String sessionId, int sessionIdLength, boolean create, long now)
      throws ShmException {
    synchronized (TABLE) {
      int index = find(ejbId, sessionId);
      if (index < 0 && create) {
        ShmComponentHost.EJBS.get(ejbId);
        Record r = new Record();
        r.ejbId = ejbId;
        r.sessionId = sessionId;
        r.updateTime = now;
        index = TABLE.add(r);
      }
      return index;
    }
  }

  public static ShmEjbSession[] nativeFindOrphans(long now) throws ShmException {
    List<ShmEjbSession> result = new ArrayList<>();
    Class<?>[] types = {int.class, int.class, String.class, int.class, int.class, int.class, int.class,
        long.class, String.class, String.class, long.class};
    for (int i : TABLE.indexes()) {
      Record r = TABLE.get(i);
      long maxIdle;
      try {
        maxIdle = ShmComponentHost.EJBS.get(r.ejbId).maxIdleTime;
      } catch (ShmNotFoundException ejbGone) {
        maxIdle = -1;
      }
      if (!r.active && (maxIdle < 0 || now - r.updateTime > maxIdle)) {
        result.add(Jni.newObject(ShmEjbSession.class, types, i, r.ejbId, r.sessionId, r.backingStore,
            r.referenceType, r.flags, r.size, r.avgRespTime, r.userName, r.transId, r.updateTime));
      }
    }
    return result.toArray(new ShmEjbSession[0]);
  }

  public static void nativeActivate(Object self, int index, boolean exists, int backingStore, int referenceType,
      String userName, int userNameLength, long now) throws ShmException {
    Record r = TABLE.get(index);
    r.active = true;
    r.backingStore = backingStore;
    r.referenceType = referenceType;
    r.userName = userName;
    r.updateTime = now;
  }

  public static int nativeDeactivate(Object self, int index, int flags, int size, long avgRespTime, String transId,
      int transIdLength, long now) throws ShmException {
    Record r = TABLE.get(index);
    r.active = false;
    r.flags = flags;
    r.size = size;
    r.avgRespTime = avgRespTime;
    r.transId = transId;
    r.updateTime = now;
    return index;
  }

  public static void nativeLoad(Object self, int ejbId, String sessionId, int sessionIdLength, long now) {
    try {
      int index = find(ejbId, sessionId);
      if (index >= 0) {
        nativeLoad(self, index);
      }
    } catch (ShmException e) {
      // absent: the object stays as it is
    }
  }

  /** Fills the session's worker from the slot. */
  public static void nativeLoad(Object self, int index) {
    try {
      Record r = TABLE.get(index);
      Object worker = Jni.get(self, "worker");
      Object[][] fields = {{"flags", r.flags}, {"size", r.size}, {"backingStore", r.backingStore},
          {"referenceType", r.referenceType}, {"avgRespTime", r.avgRespTime}, {"updateTime", r.updateTime},
          {"userName", r.userName}, {"transId", r.transId}};
      for (Object[] f : fields) {
        Jni.set(worker, (String) f[0], f[1]);
      }
    } catch (ShmException e) {
      // an unknown slot leaves the object as it is
    }
  }

  public static void nativeDelete(Object self, int index) throws ShmException {
    TABLE.remove(index);
  }
}
