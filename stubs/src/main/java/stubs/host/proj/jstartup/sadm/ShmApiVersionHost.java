/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmApiVersion: the current version
 * (profile host/sadm_api_version, default 0) and the supported range 0..3.
 */
package stubs.host.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.sadm.ShmInvalidArgumentException;

import stubs.host.Host;

public final class ShmApiVersionHost {
  private static final int OLDEST = 0, NEWEST = 3;
  private static int current = Host.getInt("host/sadm_api_version", 0);

  private ShmApiVersionHost() {
  }

  /** 0 current, 1 oldest, 2 newest. */
  public static int nativeGet(int aType) {
    return aType == 0 ? current : aType == 1 ? OLDEST : NEWEST;
  }

  public static void nativeSet(int aVersion) throws ShmInvalidArgumentException {
    if (aVersion < OLDEST || aVersion > NEWEST) {
      throw new ShmInvalidArgumentException("API version " + aVersion + " not in " + OLDEST + ".." + NEWEST);
    }
    current = aVersion;
  }
}
