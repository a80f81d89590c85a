/*
 * Two operations: switch a system flag on or off, and read it.
 */
package com.sap.bc.proj.jstartup;

public interface ThreadManagerCallback {
  void setSystem(boolean onOff);
  boolean isSystem();
}
