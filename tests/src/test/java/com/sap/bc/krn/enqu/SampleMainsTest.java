/*
 * Runs the main methods of EnquLocktableClient, EnquLocktableGranule and EnquLocktableEntry in
 * this JVM with System.out captured, and compares the exact text each prints.
 */
package com.sap.bc.krn.enqu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SampleMainsTest {

  /**
   * Swaps System.out for a buffer and restores it in finally even if main throws. Carriage returns
   * are stripped so Windows line endings compare equal.
   */
  private static String run(Runnable main) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      main.run();
    } finally {
      System.setOut(old);
    }
    return out.toString().replace("\r", "");
  }

  @Test
  void clientMainPrintsItsVersion() {
    assertEquals("EnquLocktableClient Version: 3\n", run(() -> EnquLocktableClient.main(new String[0])));
  }

  @Test
  void granuleSamplePrintsNameModeArgument() {
    assertEquals("[lock1_T100] [E] [000 lock1 Arg 0]\n[lock2_T100] [S] [000 lock2 Arg 0]\n",
        run(() -> EnquLocktableGranule.main(new String[0])));
  }

  @Test
  void entrySamplePrintsItsFieldsInOrder() {
    // Only the first printed line is compared.
    String first = run(() -> EnquLocktableEntry.main(new String[0])).split("\n")[0];
    assertEquals("[lock1_T100] [E] [000 lock1 Arg 0] [lock1_owner1] [lock1_owner2] [lock1_object] [000]"
        + " [lock1_uname] [lock1_tcode] [1] [1] [B]", first);
  }
}
