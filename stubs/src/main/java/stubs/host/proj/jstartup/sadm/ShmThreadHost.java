/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmThread (thread table); the
 * launcher's monitor reads the Java side through the admin channel's "thread <index>".
 */
package stubs.host.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

import stubs.host.Jni;

public final class ShmThreadHost {
  private static final String[] FIELDS = {"poolName", "className", "threadName", "taskName", "subtaskName", "userName"};
  private static final int CHG_TASK = 8, CHG_SUBTASK = 16, CHG_STATE = 64;

  /** One thread record: the six names, the two task times, the state and the times. */
  static final class Record {
    final String[] names = new String[FIELDS.length];
    long taskTime, subtaskTime, creationTime, updateTime;
    int state;
  }

  static final Table<Record> TABLE = Table.of(ShmTableInfo.THREAD);

  private ShmThreadHost() {
  }

  public static void nativeInit() {
  }

  public static int nativeNew(long time) throws ShmException {
    Record r = new Record();
    r.creationTime = r.updateTime = time;
    return TABLE.add(r);
  }

  /** Copies the fields whose bits are set in changed (1 pool ... 32 user, 64 state). */
  public static void nativeStore(Object self, int index, int changed, int state, long time) throws ShmException {
    Record r = TABLE.get(index);
    for (int i = 0; i < FIELDS.length; i++) {
      if ((changed & (1 << i)) != 0) {
        r.names[i] = (String) Jni.get(self, FIELDS[i]);
      }
    }
    if ((changed & CHG_TASK) != 0) {
      r.taskTime = (Long) Jni.get(self, "taskTime");
    }
    if ((changed & CHG_SUBTASK) != 0) {
      r.subtaskTime = (Long) Jni.get(self, "subtaskTime");
    }
    if ((changed & CHG_STATE) != 0) {
      r.state = state;
    }
    r.updateTime = time;
  }

  /** Resets the slot as the Java side does: only the pool name and the creation time stay. */
  public static void nativeClean(Object self, int index, long time) throws ShmException {
    Record r = TABLE.get(index);
    String pool = r.names[0];
    java.util.Arrays.fill(r.names, null);
    r.names[0] = pool;
    r.names[2] = "<unused>";
    r.state = 0;
    r.taskTime = r.subtaskTime = 0;
    r.updateTime = time;
  }

  public static void nativeDelete(Object self, int index) throws ShmException {
    TABLE.remove(index);
  }
}
