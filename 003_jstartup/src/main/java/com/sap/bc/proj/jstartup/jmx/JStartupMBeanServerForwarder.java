/*
 * Delegates every call to the MBeanServerForwarder singleton, so both classes share one stored
 * MBeanServer. Its own getInstance creates a single instance lazily under a lock and also makes
 * sure the shared forwarder exists.
 */
package com.sap.bc.proj.jstartup.jmx;

import com.sap.bc.proj.jstartup.JStartupFramework;

import javax.management.MBeanServer;

public class JStartupMBeanServerForwarder {
  private static JStartupMBeanServerForwarder mInstance = null;

  public static synchronized JStartupMBeanServerForwarder getInstance () {
    if (mInstance == null) {
      JStartupFramework.dpTrace(3, "MBeanServerForwarder::getInstance() called");
      mInstance = new JStartupMBeanServerForwarder ();
      
      MBeanServerForwarder.getInstance();
    }
    
    return mInstance;
  }
  
  public MBeanServer getMBeanServer () {
    return MBeanServerForwarder.getInstance().getMBeanServer();
  }
  
  public boolean hasMBeanServer () {
    return MBeanServerForwarder.getInstance().hasMBeanServer();
  }
  
  public void setMBeanServer (MBeanServer aMBeanServer) {
    MBeanServerForwarder.getInstance().setMBeanServer(aMBeanServer);
  }
}
