package com.sap.bc.proj.jstartup.fca.impl2;

import com.sap.bc.proj.jstartup.fca.FCAException;

import java.io.OutputStream;

/**
 * OutputStream to write data using an {@link FCAConnection}
 */
class FCAOutputStream extends OutputStream {

    private FCAConnection conn;
    /**
     * One-byte buffer reused by write(int).
     */
    private byte[]        temp = new byte[1];

    /**
     * Constructor
     * 
     * @param conn
     *            The FCAConnection
     */
    FCAOutputStream(FCAConnection conn) {
        this.conn = conn;
    }

    /**
     * Write a specified byte to this output stream.
     * 
     * @param b
     *            The byte that is written.
     * @throws FCAException
     */
    public synchronized void write(int b) throws FCAException {
        temp[0] = (byte) b;
        write(temp, 0, 1);
    }

    /**
     * Write bytes into this output stream.
     * 
     * @param b
     *            The bytes that are written.
     * @throws FCAException
     */
    public void write(byte[] b) throws FCAException {
        write(b, 0, b.length);
    }

    /**
     * Write bytes into this output stream.
     * 
     * @param b
     *            The bytes that are written.
     * @param off
     *            The offset in the array.
     * @param len
     *            The number of bytes that are written.
     * @throws FCAException
     */
    public synchronized void write(byte[] b, int off, int len)
            throws FCAException {
        int avail;
        while (len > 0) {
            // A full buffer is replaced by a new one, and its bytes are handed over by
            // getOutBuf(). For example, 10000 bytes with 4096-byte buffers fill 4096, 4096 and
            // 1808. A length of 0 or less writes nothing and fetches no buffer.
            if (conn.outBuf == null || conn.outBuf.remaining() <= 0)
                conn.getOutBuf();
            avail = Math.min(len, conn.outBuf.remaining());
            conn.outBuf.put(b, off, avail);
            off += avail;
            len -= avail;
        }
    }

    /**
     * Flushes this output stream and forces any buffered output bytes to be
     * written out.
     * 
     * @throws FCAException
     */
    public synchronized void flush() throws FCAException {
        // Hands over the buffered bytes; the next write fetches a new buffer.
        conn.flushOutBuf();
    }

    /**
     * Closes the output of the connection, handing over the buffered data.
     * 
     * @throws FCAException
     */
    public void close() throws FCAException {
        // Not synchronized; repeated calls return early in closeOutput().
        conn.closeOutput();
    }

}
