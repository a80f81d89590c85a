package com.sap.bc.proj.jstartup.api;

/**
 * Command monitor for SAP J2EE systems.  This provides a monitor to 
 * watch cluster states and events and also provides a simple command
 * line interface to interact with the cluster.
 * <p/>
 * For test purposes, this can be run from the command-line.
 */
public abstract class JStartupMonitor
{
   /**
    * Initializes and runs a built-in console-mode JStartup monitor.
    * <p/>
    * Obtains a monitor from the initial factory and passes the call 
    * to {@link #executeMain(String[])}.  If the implementation cannot 
    * be loaded, a usage message is printed and the VM exits.
    * 
    * @param args Command line arguments.
    */
   public static void main(String[] args)
   {
      JStartupMonitor monitor = null;
      try
      {
         // Connection settings are not passed here. Per the usage text, they come from the
         // SAPSYSTEM, SAPSYSTEMNAME, SAPMSHOST and SAPMSPORT system properties.
         monitor = JStartupInitialFactory.getInitialFactory().getClusterControllerFactory().createMonitor();
      }
      catch (JStartupInstantiationException jie)
      {
         // The implementation classes could not be loaded: print the cause and usage hints
         System.out.println("Could not start JStartup monitor.");
         System.out.println("Caught exception is: " + jie.toString());
         // The nested cause can be null, in which case only the wrapper exception is printed.
         Throwable nested = jie.getNestedException();
         if (null!=nested)
         {
            System.out.println("Caused by: " + nested.toString());
         }
         System.out.println();
         System.out.println("Please try again and make sure that you start JStartupMonitor from");
         System.out.println("within the directory where JStartup implementation jar is located.");
         System.out.println("OR");
         System.out.println("Specify JStartup implementation jar in -cp parameter (class path).");
         System.out.println();
         System.out.println("Usage:");
         System.out.println("java [-cp <..>] -DSAPSYSTEM=<..> -DSAPSYSTEMNAME=<..> -DSAPMSHOST=<..> -DSAPMSPORT=<..> com.sap.bc.proj.jstartup.api.JStartupMonitor");
         System.out.println();
         // The VM ends here, so the executeMain call below is never reached with a null monitor.
         // The exit status is 0 even on this failure path.
         System.exit(0);
      }
      
      // The command-line arguments are handed to the implementation unchanged.
      monitor.executeMain(args);
   }
   
   
   /**
    * Protected constructor.
    */
   protected JStartupMonitor()
   {
   }
   
   /**
    * Run method of this jmonitor instance.
    * @param args command line arguments
    */
   public abstract void executeMain(String[] args);


}
