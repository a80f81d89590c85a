/*
 * Decodes one binary record of the message server's instance list into an immutable instance:
 * three NUL-padded UTF-8 text fields at fixed offsets, followed by two single bytes. It keeps the
 * controller that read the record, so callers can act on the cluster through it.
 * getControlInstance always throws.
 */
package com.sap.bc.proj.jstartup.impl;

import java.nio.charset.StandardCharsets;

import com.sap.bc.proj.jstartup.api.JStartupClusterControlException;
import com.sap.bc.proj.jstartup.api.JStartupClusterController;
import com.sap.bc.proj.jstartup.api.JStartupClusterInstance;
import com.sap.bc.proj.jstartup.api.JStartupControlInstance;

/**
 * One instance of the cluster, read from a record of the message server's instance list:
 * name (40 bytes), host (40), address (32), all NUL padded, then message type and state.
 */
class JStartupClusterInstanceImpl extends JStartupClusterInstance
{
   private final String name;
   private final String host;
   private final String hostAddress;
   private final byte messageType;
   private final byte state;
   private final JStartupClusterControllerImpl controller;

   /**
    * The record must hold at least 114 bytes (offsets 0 to 113); the controller passes records of
    * MS_J2EE_CLUSTERINSTANCE_LN bytes.
    */
   JStartupClusterInstanceImpl(byte[] record, JStartupClusterControllerImpl controller)
   {
      name = text(record, 0, 40);
      host = text(record, 40, 40);
      hostAddress = text(record, 80, 32);
      // Java bytes are signed, so raw values above 127 come back negative.
      messageType = record[112];
      state = record[113];
      this.controller = controller;
   }

   /**
    * Ends the text at the first NUL byte or at the field's end. For a 40-byte name field holding
    * "server0" followed by zeros, end stops at offset 7 and the result is "server0"; a field with
    * no NUL yields all 40 bytes.
    */
   private static String text(byte[] record, int offset, int size)
   {
      int end = offset;
      while (end < offset + size && record[end] != 0)
      {
         end++;
      }
      return new String(record, offset, end - offset, StandardCharsets.UTF_8);
   }

   public String getName()
   {
      return name;
   }

   public String getHost()
   {
      return host;
   }

   public String getHostAddress()
   {
      return hostAddress;
   }

   public byte getMessageType()
   {
      return messageType;
   }

   public byte getState()
   {
      return state;
   }

   public JStartupControlInstance getControlInstance() throws JStartupClusterControlException
   {
      throw new JStartupClusterControlException("no local jstartup instance is reachable for " + name);
   }

   public JStartupClusterController getClusterController()
   {
      return controller;
   }
}
