package com.sap.bc.krn.enqu;

/**
 * Lock object shared by the test drivers' threads.
 */
public class EnquSync {
  public static final Object o = new Object();
}
