/*
 * Sends cluster control commands to the message server over one TCP connection that is opened
 * lazily, as one newline-terminated UTF-8 request line per operation with one answer line back.
 * request opens the socket on first use, writes the line, reads the answer with readLine and turns
 * an "ERROR" answer into a JStartupClusterControlException. Any I/O failure closes the socket
 * through exit, so the next request reconnects. getInstances reads the binary records that follow
 * the "LIST" answer from the same stream, so it keeps the object's lock across request and the
 * record reads. The process-type operations catch every failure and report it as false.
 */
package com.sap.bc.proj.jstartup.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.sap.bc.proj.jstartup.api.JStartupClusterControlException;
import com.sap.bc.proj.jstartup.api.JStartupClusterController;
import com.sap.bc.proj.jstartup.api.JStartupClusterInstance;

/**
 * Cluster controller that sends each operation as one request line to the message server and
 * reads one answer line: "OK" or "ERROR text"; the instance list follows "LIST n" as n records of
 * JStartupClusterInstance.MS_J2EE_CLUSTERINSTANCE_LN bytes.
 */
class JStartupClusterControllerImpl extends JStartupClusterController
{
   private final String msHost;
   private final int msPort;
   /**
    * Null until the first request, and null again after exit. The in and out streams belong to
    * this socket and are replaced together with it.
    */
   private Socket socket;
   private DataInputStream in;
   private OutputStream out;

   JStartupClusterControllerImpl(String msHost, int msPort)
   {
      this.msHost = msHost;
      this.msPort = msPort;
   }

   /** Sends one request and returns the answer line after "OK" or the "LIST" word. */
   synchronized String request(String line) throws JStartupClusterControlException
   {
      try
      {
         // Connect lazily: the first request, and the first one after exit or an I/O failure,
         // opens a new socket.
         if (socket == null)
         {
            socket = new Socket(msHost, msPort);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
         }
         // The answer is read as the next line of the same connection, so two requests must not
         // interleave; the synchronized modifier prevents that.
         out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
         out.flush();
         String answer = readLine(in);
         // End of stream before a newline counts as an I/O failure, so the catch below closes the
         // socket.
         if (answer == null)
         {
            throw new IOException("message server closed the connection");
         }
         // An answer of "ERROR disk full" gives the exception message "disk full": the five
         // letters of ERROR are cut off and the rest is trimmed. This exception is not an
         // IOException, so the connection stays open.
         if (answer.startsWith("ERROR"))
         {
            throw new JStartupClusterControlException(answer.substring(5).trim());
         }
         // Any other answer, including "OK" and "LIST n", is returned unchanged, and callers parse
         // it themselves.
         return answer;
      }
      catch (IOException e)
      {
         // Drops the connection, whose stream may now sit at an unknown position, so the next
         // request reconnects.
         exit();
         throw new JStartupClusterControlException("message server " + msHost + ":" + msPort + ": " + e.getMessage(), e);
      }
   }

   /** Reads one line of the stream, null at its end. */
   static String readLine(DataInputStream in) throws IOException
   {
      // Bytes are collected raw and decoded as UTF-8 only at the end, so multi-byte characters
      // decode whole. The newline is not included, while a carriage return before it is kept.
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      for (int c = in.read(); c != '\n'; c = in.read())
      {
         // End of stream gives null even after some bytes were read, so a last line without a
         // newline is dropped.
         if (c < 0)
         {
            return null;
         }
         line.write(c);
      }
      return line.toString(StandardCharsets.UTF_8);
   }

   public synchronized JStartupClusterInstance[] getInstances() throws JStartupClusterControlException
   {
      String answer = request("LIST");
      try
      {
         // For the answer "LIST 3" the count is 3: substring(5) skips "LIST " and the rest is
         // trimmed and parsed. A short answer or a non-numeric count throws a RuntimeException,
         // which is handled below.
         JStartupClusterInstance[] result = new JStartupClusterInstance[Integer.parseInt(answer.substring(5).trim())];
         for (int i = 0; i < result.length; i++)
         {
            // The records are read from the request's own stream; this works only because the lock
            // is still held, so no other request can read in between.
            byte[] record = new byte[JStartupClusterInstance.MS_J2EE_CLUSTERINSTANCE_LN];
            in.readFully(record);
            result[i] = new JStartupClusterInstanceImpl(record, this);
         }
         return result;
      }
      catch (IOException | RuntimeException e)
      {
         // A short or malformed list leaves the stream at an unknown position, so the connection
         // is closed and the next call starts afresh.
         exit();
         throw new JStartupClusterControlException("bad instance list from the message server: " + answer, e);
      }
   }

   /**
    * Each control operation is one request whose "OK" answer is ignored. Only an ERROR answer or
    * an I/O failure reaches the caller, as an exception.
    */
   public void restartCluster(long timeout) throws JStartupClusterControlException
   {
      request("RESTART_CLUSTER " + timeout);
   }

   public void restartInstance(String name, long timeout) throws JStartupClusterControlException
   {
      request("RESTART_INSTANCE " + name + " " + timeout);
   }

   public void instantRestartCluster() throws JStartupClusterControlException
   {
      request("INSTANT_RESTART_CLUSTER");
   }

   public void shutdownInstance(String name, boolean force, long timeout) throws JStartupClusterControlException
   {
      // Booleans are sent as the words true or false, for example "SHUTDOWN_INSTANCE server0 false
      // 60000".
      request("SHUTDOWN_INSTANCE " + name + " " + force + " " + timeout);
   }

   public void shutdownInstanceAsync(String name, boolean force) throws JStartupClusterControlException
   {
      request("SHUTDOWN_INSTANCE_ASYNC " + name + " " + force);
   }

   public void shutdownCluster(boolean force, long timeout) throws JStartupClusterControlException
   {
      request("SHUTDOWN_CLUSTER " + force + " " + timeout);
   }

   public void shutdownClusterAsync(boolean force) throws JStartupClusterControlException
   {
      request("SHUTDOWN_CLUSTER_ASYNC " + force);
   }

   public void shutdownClusterWithoutSDM(long timeout) throws JStartupClusterControlException
   {
      request("SHUTDOWN_CLUSTER_WITHOUT_SDM " + timeout);
   }

   public void shutdownClusterWithoutSDMAsync() throws JStartupClusterControlException
   {
      request("SHUTDOWN_CLUSTER_WITHOUT_SDM_ASYNC");
   }

   public void syncProperties() throws JStartupClusterControlException
   {
      request("SYNC_PROPERTIES");
   }

   public void syncProperties(String processName) throws JStartupClusterControlException
   {
      request("SYNC_PROPERTIES " + processName);
   }

   public void freeCluster() throws JStartupClusterControlException
   {
      request("FREE_CLUSTER");
   }

   /**
    * May be called any number of times and leaves the controller usable, because the next request
    * opens a new connection. Being synchronized, it waits for a running request to finish.
    */
   public synchronized void exit()
   {
      try
      {
         if (socket != null)
         {
            socket.close();
         }
      }
      catch (IOException e)
      {
         // closed anyway
      }
      // Cleared even when close failed, so the next request reconnects.
      socket = null;
   }

   /**
    * Every failure, whether a refusal by the server or a network error, becomes false; the
    * exception is not passed on.
    */
   private boolean processes(String request, int types)
   {
      try
      {
         // types is sent as a decimal number, for example "DISABLE_PROCESSES 3".
         request(request + " " + types);
         return true;
      }
      catch (JStartupClusterControlException e)
      {
         return false;
      }
   }

   public boolean disableProcesses(int types)
   {
      return processes("DISABLE_PROCESSES", types);
   }

   public boolean disableProcessesExclude(int types)
   {
      return processes("DISABLE_PROCESSES_EXCLUDE", types);
   }

   public boolean enableProcesses(int types)
   {
      return processes("ENABLE_PROCESSES", types);
   }

   public boolean enableProcessesExclude(int types)
   {
      return processes("ENABLE_PROCESSES_EXCLUDE", types);
   }

   public boolean bootstrapProcesses(int types)
   {
      return processes("BOOTSTRAP_PROCESSES", types);
   }

   public boolean bootstrapProcessesExclude(int types)
   {
      return processes("BOOTSTRAP_PROCESSES_EXCLUDE", types);
   }

   public String getMsHost()
   {
      return msHost;
   }

   public int getMsPort()
   {
      return msPort;
   }
}
