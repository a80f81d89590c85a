package com.sap.bc.proj.jstartup.impl;

import com.sap.bc.proj.jstartup.api.JStartupClusterController;
import com.sap.bc.proj.jstartup.api.JStartupClusterControllerFactory;
import com.sap.bc.proj.jstartup.api.JStartupMonitor;

/**
 * Creates the console monitor, which talks to the message server named by the system properties,
 * and the controller of a cluster named by its message server.
 */
class JStartupClusterControllerFactoryImpl extends JStartupClusterControllerFactory
{
   public JStartupMonitor createMonitor()
   {
      return new JStartupMonitorImpl(this);
   }

   public JStartupClusterController createClusterController(String msHost, int msPort)
   {
      return new JStartupClusterControllerImpl(msHost, msPort);
   }
}
