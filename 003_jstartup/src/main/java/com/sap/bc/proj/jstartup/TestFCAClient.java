/*
 * Thread that prints a start line with its id, then calls runStreams(id) on the given JFCAtst.
 */
package com.sap.bc.proj.jstartup;

class TestFCAClient extends Thread {
  JFCAtst itsTst;
  int id;
  TestFCAClient(int i, JFCAtst t) {
	id = i;
	itsTst = t;
  }
  public void run() {
	System.out.println("\nClient " + id + " started\n");
	itsTst.runStreams(id);
  }
}
