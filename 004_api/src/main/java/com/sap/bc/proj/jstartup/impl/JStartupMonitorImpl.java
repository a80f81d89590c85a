/*
 * Runs the console monitor over two connections to the same message server. One connection is
 * logged on as a monitor, and its daemon thread prints the EVENT lines it receives. The other is
 * held by a cluster controller and carries the list, restart and shutdown commands, which are read
 * line by line from standard input. executeMain checks its four properties before connecting. It
 * stops at "exit", at end of input or on an error outside a command, and then closes both
 * connections.
 */
package com.sap.bc.proj.jstartup.impl;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.sap.bc.proj.jstartup.api.JStartupClusterControlException;
import com.sap.bc.proj.jstartup.api.JStartupClusterController;
import com.sap.bc.proj.jstartup.api.JStartupClusterControllerFactory;
import com.sap.bc.proj.jstartup.api.JStartupClusterInstance;
import com.sap.bc.proj.jstartup.api.JStartupMonitor;

/**
 * Console monitor: connects to the message server named by the system properties SAPSYSTEM,
 * SAPSYSTEMNAME, SAPMSHOST and SAPMSPORT, logs on as a monitor instance, shows the cluster's
 * instances, prints each state change the server reports and acts on the cluster through a
 * cluster controller for the commands read from standard input.
 */
class JStartupMonitorImpl extends JStartupMonitor
{
   /**
    * Indexed by the state byte an instance reports: 0 gives JC_GLOBAL_INITIAL and 5 gives
    * JC_GLOBAL_RUNNING.
    */
   private static final String[] STATES = { "JC_GLOBAL_INITIAL", "JC_GLOBAL_BOOTSTRAP", "JC_GLOBAL_MSCONNECT",
      "JC_GLOBAL_STARTING", "JC_GLOBAL_PARTRUNNING", "JC_GLOBAL_RUNNING", "JC_GLOBAL_STOPPING",
      "JC_GLOBAL_STOPPED", "JC_GLOBAL_WAIT" };
   private static final String COMMANDS = "list, restart [<instance>], shutdown [<instance>], exit";
   /** Maximum time of a restart or shutdown, in milliseconds. */
   private static final long TIMEOUT = 60000;

   private final JStartupClusterControllerFactory factory;

   JStartupMonitorImpl(JStartupClusterControllerFactory factory)
   {
      this.factory = factory;
   }

   /**
    * Values out of range, including negative ones from state bytes above 127, print as "state n";
    * for example, stateName(12) gives "state 12".
    */
   static String stateName(int state)
   {
      return state >= 0 && state < STATES.length ? STATES[state] : "state " + state;
   }

   public void executeMain(String[] args)
   {
      String system = System.getProperty("SAPSYSTEM");
      String systemName = System.getProperty("SAPSYSTEMNAME");
      String msHost = System.getProperty("SAPMSHOST");
      String msPort = System.getProperty("SAPMSPORT");
      if (system == null || systemName == null || msHost == null || msPort == null)
      {
         System.out.println("Usage:");
         System.out.println("java [-cp <..>] -DSAPSYSTEM=<..> -DSAPSYSTEMNAME=<..> -DSAPMSHOST=<..> -DSAPMSPORT=<..> com.sap.bc.proj.jstartup.api.JStartupMonitor");
         return;
      }
      // A non-numeric SAPMSPORT throws NumberFormatException here, before the try. The controller
      // connects only on its first request.
      JStartupClusterController controller = factory.createClusterController(msHost, Integer.parseInt(msPort));
      Socket events = null;
      try
      {
         // The logon name joins the system name and number; for example, SAPSYSTEMNAME=ABC and
         // SAPSYSTEM=00 give "ABC_00_monitor".
         events = logon(msHost, Integer.parseInt(msPort), systemName + "_" + system + "_monitor");
         System.out.println("JStartup monitor of " + systemName + " " + system + " at message server " + msHost + ":" + msPort);
         // This first list is outside the command loop's catch, so a failure here ends the monitor
         // through the outer catch.
         list(controller);
         System.out.println("Commands: " + COMMANDS);
         BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
         for (String line = in.readLine(); line != null; line = in.readLine())
         {
            // A blank line splits into one empty word, which matches no command and is skipped by
            // the length check below.
            String[] w = line.trim().split("\\s+");
            try
            {
               if (w[0].equals("exit"))
               {
                  break;
               }
               else if (w[0].equals("list"))
               {
                  list(controller);
               }
               else if (w[0].equals("restart"))
               {
                  // Without a second word the whole cluster is restarted; any words after the
                  // instance name are ignored.
                  if (w.length > 1)
                     controller.restartInstance(w[1], TIMEOUT);
                  else
                     controller.restartCluster(TIMEOUT);
                  System.out.println("restart of " + (w.length > 1 ? w[1] : "the cluster") + " done");
               }
               else if (w[0].equals("shutdown"))
               {
                  // Shutdowns are never forced: force is false both for an instance and for the
                  // cluster.
                  if (w.length > 1)
                     controller.shutdownInstance(w[1], false, TIMEOUT);
                  else
                     controller.shutdownCluster(false, TIMEOUT);
                  System.out.println("shutdown of " + (w.length > 1 ? w[1] : "the cluster") + " done");
               }
               else if (w[0].length() > 0)
               {
                  System.out.println("*** ERROR: unknown command " + w[0] + " (" + COMMANDS + ")");
               }
            }
            catch (JStartupClusterControlException e)
            {
               // A failed command is reported, and the loop goes on with the next line.
               System.out.println("*** ERROR: " + e.getMessage());
            }
         }
      }
      catch (IOException | JStartupClusterControlException e)
      {
         System.out.println("*** ERROR: " + e.getMessage());
      }
      finally
      {
         // Closes the control connection whether or not it was ever opened; exit may also be
         // called on a connection that is already closed.
         controller.exit();
         try
         {
            if (events != null)
               events.close();
         }
         catch (IOException e)
         {
            // closed anyway
         }
      }
   }

   private static void list(JStartupClusterController controller) throws JStartupClusterControlException
   {
      // Columns are left-aligned and padded to 20, 20, 16 and 5 characters. Longer values are not
      // cut, so they shift the rest of the row.
      System.out.println(String.format("%-20s %-20s %-16s %-5s %s", "Instance", "Host", "Address", "Type", "State"));
      for (JStartupClusterInstance i : controller.getInstances())
      {
         // The message type is printed as a number with %d, because getMessageType returns a byte.
         System.out.println(String.format("%-20s %-20s %-16s %-5d %s", i.getName(), i.getHost(), i.getHostAddress(),
               i.getMessageType(), stateName(i.getState())));
      }
   }

   /** Logs on as a monitor instance; a daemon thread prints the state changes it is told of. */
   private static Socket logon(String msHost, int msPort, String name) throws IOException
   {
      // The logon line gives the MONITOR type and the name. Any answer but exactly "OK", including
      // end of stream (null), closes the socket and throws.
      Socket s = new Socket(msHost, msPort);
      DataInputStream in = new DataInputStream(s.getInputStream());
      s.getOutputStream().write(("LOGON " + JStartupClusterInstance.MONITOR + " " + name + "\n").getBytes(StandardCharsets.UTF_8));
      String answer = JStartupClusterControllerImpl.readLine(in);
      if (!"OK".equals(answer))
      {
         s.close();
         throw new IOException("logon refused: " + answer);
      }
      // From here on the reader thread owns the input stream. Closing the returned socket makes
      // its read fail or hit end of stream, which ends the loop.
      Thread t = new Thread(() -> {
         try
         {
            for (String line = JStartupClusterControllerImpl.readLine(in); line != null; line = JStartupClusterControllerImpl.readLine(in))
            {
               // Event lines have the form "EVENT name state"; for example, "EVENT server0 5"
               // prints "state change: server0 JC_GLOBAL_RUNNING". Lines of any other kind are
               // ignored.
               String[] w = line.split(" ");
               if (w[0].equals("EVENT"))
               {
                  System.out.println("state change: " + w[1] + " " + stateName(Integer.parseInt(w[2])));
               }
            }
         }
         catch (IOException e)
         {
            // the monitor ends
         }
      }, "jstartup-monitor-events");
      // As a daemon, the thread does not keep the JVM running after executeMain returns.
      t.setDaemon(true);
      t.start();
      return s;
   }
}
