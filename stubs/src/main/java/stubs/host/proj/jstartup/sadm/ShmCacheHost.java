/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmCache (cache table): the totals a
 * local cache stores, the operations a shared cache reports, loaded back into the Java object.
 */
package stubs.host.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

import stubs.host.Jni;

public final class ShmCacheHost {
  private static final int ON_PUT = 1, ON_MODIFY = 2, ON_REMOVE = 3;
  private static final String[] INTS = {"count", "usedCount", "puts", "changes", "removes", "evictions", "gets", "hits"};
  private static final String[] LONGS = {"size", "attrSize", "keysSize", "updateTime"};

  /** One cache record: the counters in the order of INTS and LONGS. */
  static final class Record {
    String name, appName, displayName;
    int mode, notifications, lastScope;
    final int[] ints = new int[INTS.length];
    final long[] longs = new long[LONGS.length];
  }

  static final Table<Record> TABLE = Table.of(ShmTableInfo.CACHE);

  private ShmCacheHost() {
  }

  public static void nativeInit() {
  }

  public static int nativeNew(String aName, int aNameLen, String aAppName, int aAppNameLength,
      String aDisplayName, int aDisplayNameLength, int aMode) throws ShmException {
    Record r = new Record();
    r.name = aName;
    r.appName = aAppName;
    r.displayName = aDisplayName;
    r.mode = aMode;
    return TABLE.add(r);
  }

  /** A shared cache's operation: the sizes are deltas (negative for remove and evict). */
  public static void nativePut(Object self, int aIndex, int aOp, long aSize, long aAttrSize, long aKeysSize,
      long aUpdate) throws ShmException {
    Record r = TABLE.get(aIndex);
    synchronized (r) {
      int[] c = r.ints;
      if (aOp == ON_PUT) {
        c[2]++;
        c[1] = Math.max(c[1], ++c[0]);
      } else if (aOp == ON_MODIFY) {
        c[3]++;
      } else {
        c[aOp == ON_REMOVE ? 4 : 5]++;
        c[0]--;
      }
      r.longs[0] += aSize;
      r.longs[1] += aAttrSize;
      r.longs[2] += aKeysSize;
      r.longs[3] = aUpdate;
    }
  }

  public static void nativeGet(Object self, int aIndex, boolean aHit, long aUpdate) throws ShmException {
    Record r = TABLE.get(aIndex);
    synchronized (r) {
      r.ints[6]++;
      if (aHit) {
        r.ints[7]++;
      }
      r.longs[3] = aUpdate;
    }
  }

  /** A local cache's totals overwrite the record. */
  public static void nativeStore(Object self, int aIndex, int aCount, int aUsedCount, int aPuts, int aChanges,
      int aRemoves, int aEvictions, int aGets, int aHits, long aSize, long aAttrSize, long aKeysSize,
      long aUpdateTime) throws ShmException {
    Record r = TABLE.get(aIndex);
    synchronized (r) {
      int[] ints = {aCount, aUsedCount, aPuts, aChanges, aRemoves, aEvictions, aGets, aHits};
      System.arraycopy(ints, 0, r.ints, 0, ints.length);
      long[] longs = {aSize, aAttrSize, aKeysSize, aUpdateTime};
      System.arraycopy(longs, 0, r.longs, 0, longs.length);
    }
  }

  /** Writes the record's counters into the Java object. */
  public static void nativeLoad(Object self, int aIndex) throws ShmException {
    Record r = TABLE.get(aIndex);
    synchronized (r) {
      for (int i = 0; i < INTS.length; i++) {
        Jni.set(self, INTS[i], r.ints[i]);
      }
      for (int i = 0; i < LONGS.length; i++) {
        Jni.set(self, LONGS[i], r.longs[i]);
      }
    }
  }

  public static void nativeNotify(Object self, int aIndex, int aScope) throws ShmException {
    Record r = TABLE.get(aIndex);
    r.notifications++;
    r.lastScope = aScope;
  }

  public static void nativeDelete(Object self, int aIndex) throws ShmException {
    TABLE.remove(aIndex);
  }
}
