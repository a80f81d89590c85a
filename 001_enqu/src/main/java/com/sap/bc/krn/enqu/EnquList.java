/*
 * Result holder that createLockEntries fills with the table identifier and completion state.
 */
package com.sap.bc.krn.enqu;

public class EnquList {
  public int      EnqId_TabCreaTime;
  public int      EnqId_RandomNumber;
  public boolean  completed;
}
