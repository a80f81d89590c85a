package com.sap.bc.krn.enqu.test.standard;

import com.sap.bc.krn.enqu.EnquMonitor;

/**
 * Monitor for test purposes that prints connection state changes
 * and changes in the enqueue table to the console.
 *
 * @see com.sap.bc.krn.enqu.EnquMonitor
 */
class TestMonitor
implements EnquMonitor
{

  /**
   * Notification of connection establishment
   */
  public void conEstablished()
  {
    System.out.println("TestMonitor: connection established");
  }

  /**
   * Notification of connection termination
   */
  public void conClosed()
  {
    System.out.println("TestMonitor: connection closed");
  }

  /**
   * Notification of change in the enqueue table
   */
  public void tableChanged()
  {
    // Only signals that the table changed; no table contents reach this callback.
    System.out.println("TestMonitor: Enqueue table changed");
  }

}
