/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmSession, the older form of
 * ShmWebSession, on the browser session table.
 */
package stubs.host.proj.jstartup.sadm;

import java.nio.charset.Charset;

import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

public final class ShmSessionHost {
  static final Table<SessionRecord> TABLE = Table.of(ShmTableInfo.BRSESSION);

  private ShmSessionHost() {
  }

  public static void nativeInit() {
  }

  public static int nativeFind(byte[] jsessionId, int jsessionIdLength, byte[] key, int keyLength, int aliasId,
      long updateTime) throws ShmException {
    return SessionRecord.find(TABLE, new String(jsessionId, 0, jsessionIdLength, Charset.defaultCharset()), aliasId);
  }

  public static int[] nativeGetAll() throws ShmException {
    return SessionRecord.live(TABLE);
  }

  public static void nativeLoad(Object self, int index, boolean full) throws ShmException {
    SessionRecord.get(TABLE, index).load(self, false, "aliasId", "flags", "size", "timeout", "activeRequests", "backingStore",
        "jsessionId", "creationTime", "updateTime");
  }

  public static void nativeStore(Object self, int index, int flags, int size, int backingStore, int timeout,
      long updateTime) throws ShmException {
    SessionRecord.get(TABLE, index).store(flags, size, backingStore, timeout, updateTime);
  }

  public static void nativeActivate(Object self, int oldIndex, int index, long updateTime) throws ShmException {
    SessionRecord.activate(TABLE, index, updateTime, false);
  }

  public static void nativeDeactivate(int index, long updateTime) throws ShmException {
    SessionRecord.deactivate(TABLE, index);
    if (TABLE.indexes().contains(index)) {
      TABLE.get(index).updateTime = updateTime;
    }
  }

  public static void nativeDelete(Object self, int index, long updateTime) throws ShmException {
    SessionRecord.delete(TABLE, index);
  }
}
