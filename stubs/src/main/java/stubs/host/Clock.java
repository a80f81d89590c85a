/*
 * Stand-in for the launcher's timer natives (shared by PerfTimes and JStartupPerfTimes): one
 * monotonic clock in microseconds and the CPU times of this process.
 */
package stubs.host;

import java.lang.management.ManagementFactory;

public final class Clock {
  private static final long ORIGIN = System.nanoTime();

  private Clock() {
  }

  /** Microseconds on the monotonic clock. */
  public static long stampUs() {
    return (System.nanoTime() - ORIGIN) / 1000;
  }

  /** CPU time of the calling thread in microseconds. */
  public static long threadCpuUs() {
    return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() / 1000;
  }

  /** CPU time of all threads of the process in microseconds. */
  public static long processCpuUs() {
    return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
        .getProcessCpuTime() / 1000;
  }
}
