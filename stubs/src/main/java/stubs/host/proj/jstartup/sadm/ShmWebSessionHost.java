/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmWebSession (web session table).
 */
package stubs.host.proj.jstartup.sadm;

import java.nio.charset.Charset;

import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

public final class ShmWebSessionHost {
  static final Table<SessionRecord> TABLE = Table.of(ShmTableInfo.WEBSESSION);

  private ShmWebSessionHost() {
  }

  public static void nativeInit() {
  }

  public static int nativeFind(byte[] jsessionId, int jsessionIdLen, byte[] debugTag, int debugTagLen, int aliasId,
      long t) throws ShmException {
    return SessionRecord.find(TABLE, new String(jsessionId, 0, jsessionIdLen, Charset.defaultCharset()), aliasId);
  }

  /** All sessions not marked for deletion; from API version 2 on each listed one gets an activation. */
  public static int[] nativeGetAll() throws ShmException {
    int[] all = SessionRecord.live(TABLE);
    if (ShmApiVersionHost.nativeGet(0) >= 2) {
      for (int i : all) {
        TABLE.get(i).activations++;
      }
    }
    return all;
  }

  public static void nativeLoad(Object self, int index, boolean clearTemp) throws ShmException {
    SessionRecord r = SessionRecord.get(TABLE, index);
    if (clearTemp) {
      r.flags &= ~SessionRecord.TEMP;
    }
    r.load(self, true, "aliasId", "flags", "size", "timeout", "backingStore", "jsessionId", "userName", "updateTime");
  }

  public static int nativeGetFlags(int index) throws ShmException {
    return SessionRecord.get(TABLE, index).flags;
  }

  public static void nativeStore(Object self, int index, int newFlags, int size, int backingStore, int timeout,
      long t) throws ShmException {
    SessionRecord.get(TABLE, index).store(newFlags, size, backingStore, timeout, t);
  }

  public static void nativeActivate(Object self, int reqIndex, int index, long t) throws ShmException {
    SessionRecord.activate(TABLE, index, t, true);
  }

  public static void nativeDeactivate(int index, long t) throws ShmException {
    SessionRecord.deactivate(TABLE, index);
  }

  public static void nativeDeactivate(Object self, int index, int newFlags, int size, int backingStore, int timeout,
      long t) throws ShmException {
    TABLE.get(index).store(newFlags, size, backingStore, timeout, t);
    SessionRecord.deactivate(TABLE, index);
  }

  public static void nativeSetUsername(Object self, int index, String userName, int userNameLen) throws ShmException {
    SessionRecord.get(TABLE, index).userName = userName;
  }

  public static void nativeDelete(Object self, int index, long t) throws ShmException {
    SessionRecord.delete(TABLE, index);
  }
}
