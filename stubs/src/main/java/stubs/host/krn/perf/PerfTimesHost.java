/*
 * Stand-in for the natives of com.sap.bc.krn.perf.PerfTimes (the jperflib layer the launcher binds).
 */
package stubs.host.krn.perf;

import java.lang.management.ManagementFactory;

import stubs.host.Clock;

public final class PerfTimesHost {
  /** The native library version the Java class requires. */
  private static final int VERSION = 3;

  private PerfTimesHost() {
  }

  /** 0 version, 2 bit size, 3 unicode, 6 thread count, 7 start time (s); -1 for the others. */
  public static int nativeInfo(Object self, int infoType) {
    switch (infoType) {
      case 0:
        return VERSION;
      case 2:
        return Integer.getInteger("sun.arch.data.model", 64);
      case 3:
        return 1;
      case 6:
        return ManagementFactory.getThreadMXBean().getThreadCount();
      case 7:
        return (int) (ManagementFactory.getRuntimeMXBean().getStartTime() / 1000);
      default:
        return -1;
    }
  }

  public static int init(Object self) {
    return 0;
  }

  public static long getStampUs(Object self) {
    return Clock.stampUs();
  }

  public static long getDeltaUs(Object self, long start) {
    return Clock.stampUs() - start;
  }

  public static long getDelta2Us(Object self, long start, long stop) {
    return stop - start;
  }

  public static long elapsed(Object self) {
    return Clock.stampUs();
  }

  public static long cpuTimeUs(Object self) {
    return Clock.threadCpuUs();
  }

  public static long processCpuTimeUs(Object self) {
    return Clock.processCpuUs();
  }

  public static boolean cpuTimePerThread(Object self) {
    return true;
  }
}
