/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.fca.impl2.FCAConnection (FCA API version 2):
 * the received chunks handed out as buffers, the buffers Java fills handed over as chunks.
 */
package stubs.host.proj.jstartup.fca.impl2;

import java.nio.ByteBuffer;

import com.sap.bc.proj.jstartup.fca.FCAException;

import stubs.host.Jni;
import stubs.host.proj.jstartup.fca.Fca;

public final class FCAConnectionHost {
  private FCAConnectionHost() {
  }

  public static void init0() {
  }

  /** Moves the end, unread input included, into the indexed queue under key. */
  public static void postpone3(Object self, int hConn, int hQueue, byte[] context) throws FCAException {
    Fca.postpone(Fca.end(hConn), hQueue, context);
  }

  /** The next received chunk; null at end of stream, or when none is there and not waiting. */
  public static ByteBuffer getInBuf2(Object self, int hConn, int timeout) throws FCAException {
    Fca.End e = Fca.end(hConn);
    synchronized (e) {
      e.chunk = null;
      byte[] c = e.next(timeout != 0);
      return c == null ? null : ByteBuffer.wrap(c);
    }
  }

  /** Hands over [0,pos) of the previous buffer as one chunk, then gives out a new buffer. */
  public static ByteBuffer getOutBuf3(Object self, int hConn, int pos, int timeout) throws FCAException {
    Fca.End e = Fca.end(hConn);
    synchronized (e) {
      handOver(self, e, pos);
      e.outBuf = ByteBuffer.allocate(Fca.BUFFER_SIZE);
      return e.outBuf;
    }
  }

  private static void handOver(Object self, Fca.End e, int pos) {
    e.sendMeta(self);
    if (e.outBuf != null && pos > 0) {
      e.send('D', e.outBuf.array(), 0, pos);
    }
    e.outBuf = null;
  }

  public static void flushOutBuf2(Object self, int hConn, int pos) throws FCAException {
    Fca.End e = Fca.end(hConn);
    synchronized (e) {
      handOver(self, e, pos);
    }
  }

  public static void closeOutput2(Object self, int hConn, int pos) throws FCAException {
    Fca.End e = Fca.end(hConn);
    synchronized (e) {
      handOver(self, e, pos);
      e.closeOutput(self);
    }
  }

  public static void getLocalInfo1(Object self, int hConn) throws FCAException {
    Fca.End e = Fca.end(hConn);
    Jni.set(self, "localAddress", e.socket.getLocalAddress());
    Jni.set(self, "localPort", e.socket.getLocalPort());
  }

  public static void getSslInfo1(Object self, int hConn) throws FCAException {
    Fca.end(hConn);
  }

  public static void close1(Object self, int hConn) throws FCAException {
    Fca.end(hConn).close(self);
  }
}
