/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.fca.FCAClient: attaching to a named queue
 * (of this or another process) and connecting to it.
 */
package stubs.host.proj.jstartup.fca;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import com.sap.bc.proj.jstartup.fca.FCAConnection;
import com.sap.bc.proj.jstartup.fca.FCAException;

public final class FCAClientHost {
  private FCAClientHost() {
  }

  public static int init0() {
    return Fca.API_VERSION;
  }

  public static int attach2(Object self, String fcaName, int fcaNameLength) throws FCAException {
    try {
      int port = Fca.port(Fca.file(fcaName));
      if (port < 0) {
        throw new FCAException("no FCA queue " + fcaName);
      }
      return Fca.register(new Fca.Attach(port));
    } catch (IOException e) {
      throw new FCAException("cannot attach to FCA queue " + fcaName + ": " + e);
    }
  }

  /** A new connection; its server end waits in the queue for accept1. */
  public static FCAConnection connect1(Object self, int hQueue) throws FCAException {
    Fca.Attach a = Fca.get(hQueue, Fca.Attach.class);
    if (Fca.count(Fca.End.class) >= Fca.NUM_CONNS) {
      throw new FCAException("no free FCA connection (" + Fca.NUM_CONNS + " in use)");
    }
    try {
      return Fca.clientObject(new Fca.End(new Socket(InetAddress.getLoopbackAddress(), a.port), true));
    } catch (IOException e) {
      throw new FCAException("cannot connect: " + e);
    }
  }

  public static void close1(Object self, int hQueue) throws FCAException {
    Fca.get(hQueue, Fca.Attach.class);
    Fca.unregister(hQueue);
  }
}
