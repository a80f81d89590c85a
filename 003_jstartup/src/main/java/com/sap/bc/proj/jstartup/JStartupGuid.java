/*
 * Holds a 16-byte guid filled natively at construction and caches its string form on the first
 * toString call.
 */
package com.sap.bc.proj.jstartup;

public class JStartupGuid {

  private byte[] guidBuf;
  private String guidString = null;

  protected JStartupGuid() {
    guidBuf = new byte[16];
    JStartupGuidFactory.createGuid(guidBuf);
  }

  public String toString() {
    if (guidString == null) {
      guidString = JStartupGuidFactory.convertGuid(guidBuf);
    }
    return guidString;
  }

}
