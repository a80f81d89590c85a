/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.fca.impl1.FCAConnection (FCA API version 1):
 * byte-array reads and writes on a connection end.
 */
package stubs.host.proj.jstartup.fca.impl1;

import com.sap.bc.proj.jstartup.fca.FCAException;

import stubs.host.proj.jstartup.fca.Fca;

public final class FCAConnectionHost {
  private FCAConnectionHost() {
  }

  public static void init0() {
  }

  private static Fca.End end(int hConn) throws FCAException {
    return Fca.end(hConn);
  }

  /** Copies (and with consume takes) up to len bytes; -1 at end of stream, 0 when none and not waiting. */
  private static int copy(int hConn, byte[] b, int off, int len, int timeout, boolean consume) throws FCAException {
    Fca.End e = end(hConn);
    synchronized (e) {
      byte[] c = e.next(timeout != 0);
      if (c == null) {
        return e.eof ? -1 : 0;
      }
      int n = Math.min(len, c.length - e.chunkPos);
      System.arraycopy(c, e.chunkPos, b, off, n);
      if (consume) {
        e.chunkPos += n;
      }
      return n;
    }
  }

  public static int read5(Object self, int hConn, byte[] b, int off, int len, int timeout) throws FCAException {
    return copy(hConn, b, off, len, timeout, true);
  }

  public static int peek5(Object self, int hConn, byte[] b, int off, int len, int timeout) throws FCAException {
    return copy(hConn, b, off, len, timeout, false);
  }

  /** Discards up to n bytes, waiting for at least one; FCAException at end of stream. */
  public static int skip2(Object self, int hConn, int n) throws FCAException {
    Fca.End e = end(hConn);
    synchronized (e) {
      byte[] c = e.next(true);
      if (c == null) {
        throw new FCAException("end of stream");
      }
      int skipped = Math.min(n, c.length - e.chunkPos);
      e.chunkPos += skipped;
      return skipped;
    }
  }

  public static int available1(Object self, int hConn) throws FCAException {
    return end(hConn).available();
  }

  public static int write5(Object self, int hConn, byte[] b, int off, int len, int timeout) throws FCAException {
    Fca.End e = end(hConn);
    e.sendMeta(self);
    e.send('D', b, off, len);
    return len;
  }

  public static void flush1(Object self, int hConn) throws FCAException {
    end(hConn).sendMeta(self);
  }

  public static void closeOutput1(Object self, int hConn) throws FCAException {
    end(hConn).closeOutput(self);
  }

  public static void close1(Object self, int hConn) throws FCAException {
    end(hConn).close(self);
  }
}
