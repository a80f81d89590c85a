/*
 * Writes the JVM's name, vendor, versions, CPU architecture and library path as "name = value"
 * lines to JvmInfo_<first argument>.txt. sapversion is -1 when com.sap.vm.version is unset.
 */
package com.sap.bc.proj.jstartup;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class JvmInfo
{
  public static void main(String[] args)
  {
    try {
      PrintWriter p = new PrintWriter(new FileWriter("JvmInfo_" + args[0] + ".txt"));
      String libPath = System.getProperty("java.library.path");

      // A trailing backslash is doubled, so C:\lib\ is written as C:\lib\\.
      if (libPath.endsWith("\\")) {
        libPath = libPath + "\\";
      }

      p.println("name = " + System.getProperty("java.vm.name"));
      p.println("vendor = " + System.getProperty("java.vm.vendor"));
      p.println("vmVersion = " +  System.getProperty("java.vm.version"));
      p.println("sapversion = " + System.getProperty("com.sap.vm.version", "-1"));
      p.println("cpu = " + System.getProperty("os.arch"));
      p.println("version = " + System.getProperty("java.version"));
      p.println("libPath = " + libPath);
      p.close();
    }
    catch(IOException ioe) {
      System.err.println("*** ERROR => Cannot access file JvmInfo_" + args[0] + ".txt!");
    }
  }
}
