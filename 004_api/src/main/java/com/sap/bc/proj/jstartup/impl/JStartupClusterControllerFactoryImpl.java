package com.sap.bc.proj.jstartup.impl;

import com.sap.bc.proj.jstartup.api.JStartupClusterControllerFactory;
import com.sap.bc.proj.jstartup.api.JStartupMonitor;

/**
 * Creates the console monitor, which talks to the message server named by the system properties.
 */
class JStartupClusterControllerFactoryImpl extends JStartupClusterControllerFactory
{
   public JStartupMonitor createMonitor()
   {
      return new JStartupMonitorImpl();
   }
}
