/*
 * Lazily created singleton storing one MBeanServer, which may be null; JMXOperation.initialize
 * asks hasMBeanServer and then getMBeanServer.
 */
package com.sap.bc.proj.jstartup.jmx;

import com.sap.bc.proj.jstartup.JStartupFramework;

import javax.management.MBeanServer;

// Holds a foreign MBeanServer to which the JMX operations can be forwarded.
public class MBeanServerForwarder {
  private MBeanServer mMBeanServer = null;
  
  private static MBeanServerForwarder mInstance = null;
  
  private MBeanServerForwarder () {
  }
  
  public static synchronized MBeanServerForwarder getInstance () {
    if (mInstance == null) {
      JStartupFramework.dpTrace(3, "MBeanServerForwarder::getInstance() called\n");

      
      mInstance = new MBeanServerForwarder ();
    }
    
    return mInstance;
  }
  
  /**
   * All accessors lock the single instance, so a server set by one thread is seen by a later check
   * in another; setMBeanServer also accepts null, which makes this false again.
   */
  public synchronized boolean hasMBeanServer () {
    return mMBeanServer != null;
  }
  
  public synchronized void setMBeanServer (MBeanServer aMBeanServer) {
    
    JStartupFramework.dpTrace(3, "MBeanServerForwarder::setMBeanServer() " + (aMBeanServer != null ? aMBeanServer.getClass ().toString() : "null") + "\n");
    
    mMBeanServer = aMBeanServer;
  }
  
  public synchronized MBeanServer getMBeanServer () {
    return mMBeanServer;
  }
}
