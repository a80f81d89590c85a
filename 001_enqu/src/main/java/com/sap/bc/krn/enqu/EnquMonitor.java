package com.sap.bc.krn.enqu;

/*******************************************************************************
**
**    interface for a monitor of the enqueue client
**    it is informed of connection and lock table changes
**
*******************************************************************************/

public interface EnquMonitor
{
  /**
   * Callbacks from the enqueue client for connection and lock table changes.
   */
  public void conEstablished();
  public void conClosed();

  public void tableChanged();
}
