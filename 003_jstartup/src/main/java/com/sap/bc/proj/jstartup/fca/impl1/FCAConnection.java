/*
 * Implements an FCA connection whose bytes move through native calls on the integer handle hConn,
 * each read, peek, skip, write or flush going straight to the native layer. FCAInputStream
 * forwards its read, peek, skip, available and close calls to the package-private methods here,
 * and output goes through FCAOutputStream instances handed out by getOutputStream. The
 * end-of-input, input-closed, output-closed and closed flags are set under closeLock, and every
 * I/O method checks them before touching the handle. close() shuts output first, then releases the
 * native handle, then deregisters through doRemove. Local and SSL info, postpone and every setter
 * throw FCAException.
 */
package com.sap.bc.proj.jstartup.fca.impl1;

import com.sap.bc.proj.jstartup.JStartupNatives;
import com.sap.bc.proj.jstartup.fca.FCAException;
import com.sap.bc.proj.jstartup.fca.FCAServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * fca.impl1 implementation of FCAConnection.
 */
public class FCAConnection extends com.sap.bc.proj.jstartup.fca.FCAConnection {

    /**
     * Latched once a native read returns no bytes or input is closed; afterwards read returns -1,
     * available 0 and skip 0 without a native call.
     */
    private boolean           inputEof     = false;
    private boolean           inputClosed  = false;
    private boolean           outputClosed = false;
    private boolean           closed       = false;
    /**
     * Guards the close and state flags; it is a separate monitor from the instance lock held by
     * getInputStream and getOutputStream.
     */
    private Object            closeLock    = new Object();
    /**
     * Created lazily by getInputStream and then reused, so every caller shares one input stream.
     */
    private FCAInputStream    fcaInputStream;

    static {
        // Natives must be registered before init0, since init0 is itself native.
        JStartupNatives.registerNatives(FCAConnection.class);
        init0();
    }

    private static native void init0();

    private native int read5(int hConn, byte[] b, int off, int len,
            int timeout) throws FCAException;

    private native int peek5(int hConn, byte[] b, int off, int len,
            int timeout) throws FCAException;

    private native int skip2(int hConn, int n) throws FCAException;

    private native int available1(int hConn) throws FCAException;

    private native int write5(int hConn, byte[] b, int off, int len,
            int timeout) throws FCAException;

    private native void flush1(int hConn) throws FCAException;

    private native void closeOutput1(int hConn) throws FCAException;

    private native void close1(int hConn) throws FCAException;

    private FCAConnection(int hConn) {
        super(hConn);
        fcaInputStream = null;
    }

    private FCAConnection(int hConn, InetAddress remoteAddress, int remotePort,
            InetAddress localAddress, int localPort, int sessionIdx,
            String sessionId, boolean sessionIdFromUrl, String requestUri,
            int aliasId, boolean isSecure, int keySize, byte[] cipherId,
            byte[][] certData) {
        super(hConn, remoteAddress, remotePort, localAddress, localPort,
                sessionIdx, sessionId, sessionIdFromUrl, requestUri, aliasId,
                isSecure, keySize, cipherId, certData);
        fcaInputStream = null;
    }

    /**
     * Do close.
     */
    protected void doClose(int hConn) throws FCAException {
        close1(hConn);
    }

    /**
     * Not available in version 1.
     */
    protected void getLocalInfo(int hConn) throws FCAException {
        // Version 1 cannot supply local connection info, so this throws on every call; getSslInfo
        // below does the same.
        throw new FCAException("not available in FCA version 1.");
    }

    /**
     * Not available in version 1.
     */
    protected void getSslInfo(int hConn) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    /**
     * Not available in version 1.
     * 
     * @param server
     * @param key
     * @throws FCAException
     */
    public void postpone(FCAServer server, byte[] key) throws FCAException {
        // Always throws, so a version-1 connection can never be postponed to a queue.
        throw new FCAException("not available in FCA version 1.");
    }

    /**
     * @return an InputStream to be used to read from this stream
     * @throws FCAException
     */
    public synchronized InputStream getInputStream() throws FCAException {
        // The outer check is true if either flag is set; the inner check picks the message, so
        // "Connection input closed" wins even when the whole connection is also closed.
        if (isInputClosed()) {
            if (inputClosed) {
                throw new FCAException("Connection input closed");
            } else {
                throw new FCAException("Connection closed");
            }
        }
        if (fcaInputStream == null)
            fcaInputStream = new FCAInputStream(this);
        return (InputStream) fcaInputStream;
    }

    /**
     * @return an OutputStream to be used to write to this stream
     * @throws FCAException
     */
    public synchronized OutputStream getOutputStream() throws FCAException {
        if (isOutputClosed()) {
            if (outputClosed) {
                throw new FCAException("Connection output closed");
            } else {
                throw new FCAException("Connection closed");
            }
        }
        // Unlike the input side, each call returns a new output stream wrapper.
        return new FCAOutputStream(this);
    }

    /**
     * Close this connection.
     * 
     * @throws FCAException
     * @see com.sap.bc.proj.jstartup.fca.FCAConnection#close()
     */
    public void close() throws FCAException {
        // A second close returns at once. closed is set only at the end, so if close1 throws,
        // hConn keeps its value and a later close calls close1 again.
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            // Output is shut while the handle is still live, so closeOutput1 can run; after hConn
            // is zeroed, closeOutput skips its native call.
            closeOutput();
            if (hConn != 0)
                close1(hConn);
            hConn = 0;
            super.doRemove();
            closed = true;
        }
    }

    /**
     * Both state checks read the flags under closeLock so they see a close made on another thread.
     */
    private boolean isInputClosed() {
        synchronized (closeLock) {
            return closed | inputClosed;
        }
    }

    private boolean isOutputClosed() {
        synchronized (closeLock) {
            return closed | outputClosed;
        }
    }

    /**
     * Read data from stream.
     * 
     * @throws FCAException
     */
    int read(byte[] b, int off, int len) throws FCAException {
        int result = 0;
        if (isInputClosed()) {
            throw new FCAException("FCA connection closed");
        }
        if (inputEof) {
            return -1;
        }
        // A result of zero or below is treated as end of stream and latched. Example: a 100-byte
        // read getting 40 returns 40; a later read getting 0 sets inputEof and returns -1, and
        // every read after that returns -1 without a native call.
        result = read5(hConn, b, off, len, -1);
        // -1 timeout means blocking read
        if (result > 0) {
            return result;
        }
        inputEof = true;
        return -1;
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
        if (isInputClosed()) {
            throw new FCAException("FCA connection closed");
        }
        // Timeout -1 waits for data and 0 returns at once. This path does not check inputEof, so
        // it still calls the native layer after end of stream.
        int result = peek5(hConn, b, off, len, isBlocking ? -1 : 0);
        return result;
    }

    /**
     * Skip over data in stream.
     * 
     * @throws FCAException
     */
    long skip(long n) throws FCAException {
        if (isInputClosed())
            throw new FCAException("FCA connection closed");
        // Non-positive n or end of stream returns 0 without a native call. Each native call gets
        // what is left of n, capped to Integer.MAX_VALUE; a native call that skips nothing ends
        // the loop.
        if (inputEof || n <= 0) {
            return 0;
        }
        long done = 0;
        // Example: n = 3,000,000,000 first asks for 2,147,483,647; if all are skipped, the next
        // call asks for 852,516,353. A short skip does not set inputEof.
        while (n > done) {
            int got = skip2(hConn, (int) Math.min(n - done, Integer.MAX_VALUE));
            if (got <= 0)
                break;
            done += got;
        }
        return done;
    }

    /**
     * Input stream availability.
     * 
     * @throws FCAException
     */
    int available() throws FCAException {
        if (isInputClosed()) {
            throw new FCAException("FCA connection closed");
        }
        if (inputEof) {
            return 0;
        }
        // The native count is returned unchanged.
        return available1(hConn);
    }

    void closeInput() {
        synchronized (closeLock) {
            // Only the flags change; no native call is made and the handle stays open until
            // close().
            inputEof = true;
            inputClosed = true;
        }
    }

    /**
     * The count returned by write5 is not checked; the method returns as soon as write5 returns.
     */
    void write(byte[] b, int off, int len) throws FCAException {
        if (isOutputClosed()) {
            throw new FCAException("FCA connection closed");
        }
        // -1 timeout means blocking write
        write5(hConn, b, off, len, -1);
    }

    /**
     * Flush all output from DP that is written to stream.
     */
    void flush() throws FCAException {
        if (isOutputClosed())
            throw new FCAException("FCA connection closed");
        // Flushes through the native handle; it throws once output or the whole connection is
        // closed.
        flush1(hConn);
    }

    /**
     * Close output on FCAConnection
     * 
     * @throws FCAException
     */
    void closeOutput() throws FCAException {
        // Returns early on a repeat call. outputClosed is set even when hConn is already 0, so
        // later writes and flushes throw.
        synchronized (closeLock) {
            if (outputClosed) {
                return;
            }
            if (hConn != 0)
                closeOutput1(hConn);
            outputClosed = true;
        }
    }

    /**
     * Dump internal state.
     * 
     * @return dump
     */
    public String toString() {
        // Reads the flags without closeLock; once closed, only a short form is printed.
        if (!closed) {
            return "impl1.FCAConnection[hConn=" + Integer.toHexString(hConn)
                    + ",inputEOF=" + inputEof + ",input/output/closed="
                    + inputClosed + "/" + outputClosed + "/" + closed
                    + ",local=" + localAddress + ":" + localPort + ",remote="
                    + remoteAddress + ":" + remotePort + ",wese=" + sessionIdx
                    + ",secure=" + isSecure + "]";
        } else {
            return "FCAConnection[closed]";
        }
    }

    /**
     * Reads closed under closeLock, the same monitor close() uses to set it.
     */
    public boolean isClosed() {
        synchronized (closeLock) {
            return closed;
        }
    }

    public void setRemoteAddress(InetAddress remoteAddress)
            throws FCAException {
        // Version 1 takes connection properties only from the constructor, so each setter here
        // throws unconditionally.
        throw new FCAException("not available in FCA version 1.");
    }

    public void setAliasId(int aliasId) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setCertData(byte[][] certData) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setCipherId(byte[] cipherId) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setKeySize(int keySize) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setLocalAddress(InetAddress localAddress) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setLocalPort(int localPort) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setRemotePort(int remotePort) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setRequestPath(String requestPath) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setSecure(boolean isSecure) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setSessionId(String sessionId) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setSessionIdFromURL(boolean sessionIdFromUrl)
            throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

    public void setSessionIdx(int sessionIdx) throws FCAException {
        throw new FCAException("not available in FCA version 1.");
    }

}
