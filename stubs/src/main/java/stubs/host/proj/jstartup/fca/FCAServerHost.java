/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.fca.FCAServer: creating a named queue,
 * accepting its connections, and the postponed connections of an indexed queue.
 */
package stubs.host.proj.jstartup.fca;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sap.bc.proj.jstartup.fca.FCAConnection;
import com.sap.bc.proj.jstartup.fca.FCAException;

public final class FCAServerHost {
  private FCAServerHost() {
  }

  public static int init0() {
    return Fca.API_VERSION;
  }

  public static int create3(Object self, String fcaName, int fcaNameLength, int keySize) throws FCAException {
    if (keySize < 0) {
      throw new FCAException("invalid key size " + keySize);
    }
    if (Fca.count(Fca.Queue.class) >= Fca.NUM_QUEUES) {
      throw new FCAException("no free FCA queue (" + Fca.NUM_QUEUES + " in use)");
    }
    try {
      Path file = Fca.file(fcaName);
      synchronized (FCAServerHost.class) {
        if (Fca.port(file) >= 0) {
          throw new FCAException("FCA queue " + fcaName + " exists");
        }
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Files.writeString(file, server.getLocalPort() + " " + ProcessHandle.current().pid());
        file.toFile().deleteOnExit();
        return Fca.register(new Fca.Queue(fcaName, keySize, server, file));
      }
    } catch (IOException e) {
      throw new FCAException("cannot create FCA queue " + fcaName + ": " + e);
    }
  }

  /** Waits for a connection and for the client's metadata, which comes with its first output. */
  public static FCAConnection accept1(Object self, int hQueue) throws FCAException {
    Fca.Queue q = Fca.get(hQueue, Fca.Queue.class);
    try {
      return Fca.serverObject(new Fca.End(q.server.accept(), false));
    } catch (IOException e) {
      throw new FCAException("FCA queue " + q.name + " closed");
    }
  }

  /** Takes the connection postponed under key; null if there is none. */
  public static FCAConnection search2(Object self, int hQueue, byte[] key) throws FCAException {
    Fca.End e = Fca.get(hQueue, Fca.Queue.class).postponed.remove(Fca.key(key));
    return e == null ? null : Fca.serverObject(e);
  }

  public static boolean contains2(Object self, int hQueue, byte[] key) throws FCAException {
    return Fca.get(hQueue, Fca.Queue.class).postponed.containsKey(Fca.key(key));
  }

  public static byte[][] keys1(Object self, int hQueue) throws FCAException {
    return Fca.get(hQueue, Fca.Queue.class).postponed.keySet().stream()
        .map(java.util.HexFormat.of()::parseHex).toArray(byte[][]::new);
  }

  /** Destroys the queue: frees its name, wakes accept1 and discards the postponed connections. */
  public static void close1(Object self, int hQueue) throws FCAException {
    Fca.Queue q = Fca.get(hQueue, Fca.Queue.class);
    Fca.unregister(hQueue);
    try {
      Files.deleteIfExists(q.file);
      q.server.close();
      for (Fca.End e : q.postponed.values()) {
        e.close(null);
      }
    } catch (IOException e) {
      throw new FCAException(e.toString());
    }
  }
}
