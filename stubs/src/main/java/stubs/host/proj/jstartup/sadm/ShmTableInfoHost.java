/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmTableInfo: size, used and peak of
 * the stand-in's tables.
 */
package stubs.host.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

public final class ShmTableInfoHost {
  private ShmTableInfoHost() {
  }

  public static void nativeInit() {
  }

  /** Creates the records that the launcher and the web front end create before any Java code runs. */
  public static void seed() throws ShmException {
    ShmComponentHost.seed();
    SessionRecord.seed(ShmWebSessionHost.TABLE);
    SessionRecord.seed(ShmSessionHost.TABLE);
  }

  public static ShmTableInfo[] getInfo(int[] types) {
    ShmTableInfo[] result = new ShmTableInfo[types.length];
    for (int i = 0; i < types.length; i++) {
      result[i] = getInfo(types[i]);
    }
    return result;
  }

  public static ShmTableInfo getInfo(int type) {
    return Table.of(type).info();
  }
}
