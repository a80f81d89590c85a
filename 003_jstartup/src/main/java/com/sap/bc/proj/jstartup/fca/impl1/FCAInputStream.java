package com.sap.bc.proj.jstartup.fca.impl1;

import com.sap.bc.proj.jstartup.fca.FCAException;

import java.io.InputStream;

/**
 * InputStream to read data from an {@link FCAConnection}
 */
class FCAInputStream extends InputStream {

    private FCAConnection conn;
    /**
     * One-byte buffer reused by every read() call.
     */
    private byte[]        temp    = new byte[1];
    private boolean       closing = false;

    /**
     * Constructor.
     * 
     * @param conn
     *            The FCAConnection.
     */
    FCAInputStream(FCAConnection conn) {
        this.conn = conn;
    }

    public int read() throws FCAException {
        int n = read(temp, 0, 1);
        if (n <= 0) {
            return -1;
        }
        // Mask to 0..255 so a data byte 0xFF is not mistaken for the -1 end-of-stream value.
        return temp[0] & 0xff;
    }

    public int read(byte[] b) throws FCAException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws FCAException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len <= 0
                || off + len > b.length || off + len < 0) {
            // A zero length returns 0 before any range error and never reaches the connection. The
            // off + len < 0 test catches int overflow, for example off 1 with len
            // Integer.MAX_VALUE.
            if (len == 0)
                return 0;
            throw new IndexOutOfBoundsException();
        }
        return conn.read(b, off, len);
    }

    /**
     * Get data from the input stream without removing data.
     * 
     * @param b
     * @param off
     * @param len
     * @param isBlocking
     * @return the number of bytes copied
     * @throws FCAException
     */
    public int peek(byte[] b, int off, int len, boolean isBlocking)
            throws FCAException {
        return conn.peek(b, off, len, isBlocking);
    }

    public long skip(long n) throws FCAException {
        return conn.skip(n);
    }

    public int available() throws FCAException {
        return conn.available();
    }

    public void close() throws FCAException {
        // Blocks re-entry while closeInput() runs; the flag is reset so close() can be called
        // again.
        if (closing)
            return;
        closing = true;
        conn.closeInput();
        closing = false;
    }

}
