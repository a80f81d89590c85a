package com.sap.bc.proj.jstartup.api;

/**
 * Factory of the cluster control objects, obtained from
 * {@link JStartupInitialFactory#getClusterControllerFactory()}.
 */
public abstract class JStartupClusterControllerFactory
{
   /**
    * Creates the console-mode monitor.
    */
   public abstract JStartupMonitor createMonitor();

   /**
    * Creates a controller for the cluster whose message server runs at msHost:msPort.
    */
   public abstract JStartupClusterController createClusterController(String msHost, int msPort);
}
