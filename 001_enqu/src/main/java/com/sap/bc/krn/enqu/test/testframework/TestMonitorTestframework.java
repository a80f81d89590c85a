/*
 * Reports connection opens, connection closes and enqueue table changes by printing one fixed
 * console line per callback, using the same text as the standard test monitor.
 */
package com.sap.bc.krn.enqu.test.testframework;

import com.sap.bc.krn.enqu.EnquMonitor;

class TestMonitorTestframework
implements EnquMonitor
{
  public void conEstablished()
  {
    System.out.println("TestMonitor: connection established");
  }
  public void conClosed()
  {
    System.out.println("TestMonitor: connection closed");
  }
  /**
   * Only reports that the table changed, because the callback receives no details of the change.
   */
  public void tableChanged()
  {
    System.out.println("TestMonitor: Enqueue table changed");
  }

}
