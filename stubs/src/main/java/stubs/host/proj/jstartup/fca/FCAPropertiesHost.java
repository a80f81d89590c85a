/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.fca.FCAProperties: the FCA limits, from the
 * profile (host/fca_buffer_size, host/fca_num_conns, host/fca_num_queues).
 */
package stubs.host.proj.jstartup.fca;

public final class FCAPropertiesHost {
  private FCAPropertiesHost() {
  }

  public static void init1(int sessionidx) {
  }

  public static int getBufferSize() {
    return Fca.BUFFER_SIZE;
  }

  public static int getNumConns() {
    return Fca.NUM_CONNS;
  }

  public static int getNumQueues() {
    return Fca.NUM_QUEUES;
  }
}
