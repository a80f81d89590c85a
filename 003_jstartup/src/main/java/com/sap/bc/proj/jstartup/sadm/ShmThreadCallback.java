/*
 * Supplies the task-stack text that ShmThread reports for its slot.
 */
package com.sap.bc.proj.jstartup.sadm;

public interface ShmThreadCallback {
  public String getTaskStack();
}
