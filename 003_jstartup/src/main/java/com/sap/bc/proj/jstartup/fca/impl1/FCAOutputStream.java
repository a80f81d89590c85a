/*
 * Adapts an FCAConnection to OutputStream: single-byte and whole-array writes funnel into the
 * ranged write, which checks bounds before handing bytes to the connection, while flush and close
 * forward to it.
 */
package com.sap.bc.proj.jstartup.fca.impl1;

import com.sap.bc.proj.jstartup.fca.FCAException;

import java.io.OutputStream;

class FCAOutputStream extends OutputStream {

  private FCAConnection conn;
  /**
   * One-byte buffer reused by every write(int) call.
   */
  private byte[] temp = new byte[1];
  private boolean closing = false;

  FCAOutputStream(FCAConnection conn) {
    this.conn = conn;
  }

  public void write(int b) throws FCAException {
    temp[0] = (byte) b;
    write(temp, 0, 1);
  }

  public void write(byte[] b) throws FCAException {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) throws FCAException {
    if (b == null)
      throw new NullPointerException();

    if (off < 0 || off > b.length
            ||len <= 0 || off + len > b.length || off + len < 0)
    {
      // A zero length returns quietly even with a bad offset, e.g. off 10 on a 5-byte array.
      if (len == 0)
        return;
      else
        throw new IndexOutOfBoundsException();
    }
    conn.write(b, off, len);
  }

  public void flush() throws FCAException {
    conn.flush();
  }

  public void close() throws FCAException {
    // Blocks a re-entrant close while closeOutput runs; the flag is cleared afterwards, so a later
    // close calls closeOutput again.
    if (closing) return;
    closing = true;
    conn.closeOutput();
    closing = false;
  }
}
