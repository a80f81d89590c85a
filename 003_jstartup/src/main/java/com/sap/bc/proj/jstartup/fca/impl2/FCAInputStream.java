package com.sap.bc.proj.jstartup.fca.impl2;

import com.sap.bc.proj.jstartup.fca.FCAException;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * InputStream to read data from an {@link FCAConnection}
 */
class FCAInputStream extends InputStream {

    private FCAConnection conn;
    /**
     * Native input buffer; its remaining bytes are unread data. Null until the first fill and
     * after close().
     */
    private ByteBuffer    inBuf;

    /**
     * Constructor
     * 
     * @param conn
     *            The FCAConnection
     */
    FCAInputStream(FCAConnection conn) {
        this.conn = conn;
    }

    /**
     * Check if buffer has some data.<br>
     * If not then fill buffer from native layer.
     * 
     * @param isBlocking
     *            true if DP should wait for at least one byte
     * @return true if inBuf has some data
     * @throws FCAException
     */
    private boolean checkInBuf(boolean isBlocking) throws FCAException {
        // Refills only when the buffer is empty. A null result means no data: end of stream for
        // blocking calls, nothing available for non-blocking ones. rewind() starts reading at
        // position 0 and leaves the limit unchanged.
        if (inBuf == null || inBuf.remaining() <= 0) {
            inBuf = conn.getInBuf(isBlocking);
            if (inBuf == null)
                return false;
            inBuf.rewind();
        }
        return true;
    }

    /**
     * Get the next byte of data from the input stream.
     * 
     * @return this byte of data or the end of stream (-1) if there is no more
     *         data because the end of the stream has been reached.
     * @throws FCAException
     */
    public synchronized int read() throws FCAException {
        if (!checkInBuf(true))
            return -1;
        return inBuf.get() & 0xff;
    }

    /**
     * Read some data from the input stream and tries to fill the passed buffer.
     * 
     * @param b
     *            The byte array to read into.
     * @return the actual number of bytes read or the end of stream (-1) if
     *         there is no more data because the end of the stream has been
     *         reached.
     * @throws FCAException
     */
    public int read(byte[] b) throws FCAException {
        return read(b, 0, b.length);
    }

    /**
     * Read some data from the input stream and tries to fill the passed buffer.
     * 
     * @param b
     *            The byte array to read into.
     * @param off
     *            The offset in the array.
     * @param len
     *            The length of the data to be read.
     * @return the actual number of bytes read or the end of stream (-1) if
     *         there is no more data because the end of the stream has been
     *         reached.
     * @throws FCAException
     */
    public synchronized int read(byte[] b, int off, int len)
            throws FCAException {
        if (!checkInBuf(true))
            return -1;
        // Returns at most what is left in the current buffer and never refills to satisfy len. For
        // example, len 100 with 30 remaining returns 30, and the next call fetches a new buffer.
        int avail = Math.min(len, inBuf.remaining());
        inBuf.get(b, off, avail);
        return avail;
    }

    /**
     * Get data from the input stream without removing data.
     * 
     * @param b
     *            The byte array to read into.
     * @param off
     *            The offset in the array.
     * @param len
     *            The length of the data to be read.
     * @param isBlocking
     *            true if DP should wait for at least 1 byte
     * @return the number of bytes copied
     * @throws FCAException
     */
    public synchronized int peek(byte[] b, int off, int len, boolean isBlocking)
            throws FCAException {
        // With no data, a blocking peek returns -1 and a non-blocking one returns 0.
        if (!checkInBuf(isBlocking))
            return isBlocking ? -1 : 0;
        int avail = Math.min(len, inBuf.remaining());
        // mark()/reset() restore the position so the peeked bytes are read again by the next
        // read().
        inBuf.mark();
        inBuf.get(b, off, avail);
        inBuf.reset();
        return avail;
    }

    /**
     * Tries to skip the data in this input stream.
     * 
     * @param n
     *            The number of bytes to be skipped.
     * @return the actual number of bytes skipped or the end of stream (-1) if
     *         there is no more data because the end of the stream has been
     *         reached.
     * @throws FCAException
     */
    public synchronized long skip(long n) throws FCAException {
        if (!checkInBuf(true))
            return -1;
        // Skips only within the current buffer and returns -1 at end of stream.
        int avail = (int) Math.min(n, inBuf.remaining());
        inBuf.position(inBuf.position() + avail);
        return avail;
    }

    /**
     * Returns the number of bytes that can be read (or skipped over) from this
     * input stream without blocking by the next caller of a method for this
     * input stream.
     * 
     * @return the actual number of bytes available for reading
     * @throws FCAException
     */
    public synchronized int available() throws FCAException {
        // Non-blocking, though it may still fetch a new buffer from the connection.
        if (!checkInBuf(false))
            return 0;
        return inBuf.remaining();
    }

    /**
     * Close the input stream.
     * 
     * @throws FCAException
     */
    public synchronized void close() throws FCAException {
        // Unread bytes in the buffer are discarded.
        inBuf = null;
        conn.closeInput();
    }

}
