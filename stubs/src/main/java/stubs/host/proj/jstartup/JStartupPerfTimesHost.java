/*
 * Stand-in for the timer natives of com.sap.bc.proj.jstartup.JStartupPerfTimes.
 */
package stubs.host.proj.jstartup;

import stubs.host.Clock;

/**
 * Microsecond timers from Clock; elapsed equals getStampUs.
 */
public final class JStartupPerfTimesHost {
  private JStartupPerfTimesHost() {
  }

  public static long getStampUs() {
    return Clock.stampUs();
  }

  public static long getDeltaUs(long start) {
    return Clock.stampUs() - start;
  }

  public static long getDelta2Us(long start, long end) {
    return end - start;
  }

  public static long elapsed() {
    return Clock.stampUs();
  }
}
