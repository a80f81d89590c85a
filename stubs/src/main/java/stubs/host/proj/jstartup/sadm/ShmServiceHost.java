/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmService, the older form of
 * ShmAccessPoint; it shares the access point table.
 */
package stubs.host.proj.jstartup.sadm;

import java.net.InetAddress;

import com.sap.bc.proj.jstartup.sadm.ShmException;

public final class ShmServiceHost {
  private ShmServiceHost() {
  }

  public static void nativeInit() {
  }

  public static int nativeNew(int protoId, InetAddress address, int port) throws ShmException {
    return ShmAccessPointHost.nativeNew(protoId, address, port);
  }

  public static void nativeStore(Object self, int index, boolean active, int connsDelta) throws ShmException {
    ShmAccessPointHost.nativeStore(self, index, active, connsDelta);
  }

  public static void nativeDelete(Object self, int index) throws ShmException {
    ShmAccessPointHost.nativeDelete(self, index);
  }
}
