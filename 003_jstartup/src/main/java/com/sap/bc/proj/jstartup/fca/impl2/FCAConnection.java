package com.sap.bc.proj.jstartup.fca.impl2;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;
import com.sap.bc.proj.jstartup.fca.FCAException;
import com.sap.bc.proj.jstartup.fca.FCAServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * fca.impl2 implementation of FCAConnection.
 */
public class FCAConnection extends com.sap.bc.proj.jstartup.fca.FCAConnection {

    private boolean          inputClosed  = false;
    private boolean          outputClosed = false;
    private boolean          closed       = false;
    private FCAInputStream   inputStream  = null;
    private FCAOutputStream  outputStream = null;

    /**
     * Buffer used for output
     */
    ByteBuffer       outBuf;

    static {
        JStartupNatives.registerNatives(FCAConnection.class);
        init0();
    }

    private static native void init0();

    private native void postpone3(int hConn, int hQueue, byte[] context)
            throws FCAException;

    private native ByteBuffer getInBuf2(int hConn, int timeout)
            throws FCAException;

    private native ByteBuffer getOutBuf3(int hConn, int pos, int timeout)
            throws FCAException;

    private native void flushOutBuf2(int hConn, int pos) throws FCAException;

    private native void getLocalInfo1(int hConn) throws FCAException;

    private native void getSslInfo1(int hConn) throws FCAException;

    private native void closeOutput2(int hConn, int pos) throws FCAException;

    private native void close1(int hConn) throws FCAException;

    private FCAConnection(int hConn) {
        super(hConn);
    }

    private FCAConnection(int hConn, InetAddress remoteAddress, int remotePort,
            InetAddress localAddress, int localPort, int sessionIdx,
            String sessionId, boolean sessionIdFromUrl, String requestUri,
            int aliasId, boolean isSecure, int keySize, byte[] cipherId,
            byte[][] certData) {
        super(hConn, remoteAddress, remotePort, localAddress, localPort,
                sessionIdx, sessionId, sessionIdFromUrl, requestUri, aliasId,
                isSecure, keySize, cipherId, certData);
    }

    /**
     * Close handle to the connection
     */
    protected void doClose(int hConn) throws FCAException {
        close1(hConn);
    }

    /**
     * Retrieves information about the local end of this connection.
     * 
     * @param hConn
     *            The native handle of the connection
     */
    protected void getLocalInfo(int hConn) throws FCAException {
        getLocalInfo1(hConn);
    }

    /**
     * Retrieves SSL information about this connection.
     * 
     * @param hConn
     *            The native handle of the connection
     */
    protected void getSslInfo(int hConn) throws FCAException {
        getSslInfo1(hConn);
    }

    /**
     * Allows this connection to be postponed to an FCA queue.<br>
     * In order to use postpone(), the input and output stream must not have
     * been requested.
     * 
     * @param server
     *            The FCA queue to which the request should be postponed
     * @param key
     *            The context data for the postponed connection
     * @throws FCAException
     * @see com.sap.bc.proj.jstartup.fca.FCAConnection#postpone(com.sap.bc.proj.jstartup.fca.FCAServer,
     *      byte[])
     */
    public void postpone(FCAServer server, byte[] key) throws FCAException {
        // The checks are not synchronized. After postpone3 the handle belongs to the queue, so
        // hConn is zeroed and closed is set. A later close() then returns early without releasing
        // the handle.
        if (closed) {
            throw new FCAException("Connection closed");
        }
        if (inputStream != null) {
            throw new FCAException("inputStream already used");
        }
        if (outputStream != null) {
            throw new FCAException("outputStream already used");
        }
        if (!server.isIndexed()) {
            throw new FCAException("server is not an indexed queue");
        }
        if (!allowPostpone) {
            throw new FCAException("postpone() not allowed");
        }
            postpone3(hConn, getHQueue(server), key);
            hConn = 0;
            super.doRemove();
            closed = true;
    }

    /**
     * Read once at class initialization, after the earlier static block has run init0(). If the
     * lookup throws, the default true is kept and the exception is traced.
     */
    private static final boolean allowPostpone;

    static {
        boolean b = true;
        try {
            b = JStartupFramework.getBoolean(
                    "jstart/FCAConnection/allowPostpone", true);
        } catch (Exception e) {
            JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, (Throwable) e);
        }
        if ((allowPostpone = b) == false) {
            JStartupFramework
                    .dpTrace(1,
                            "*** INFO => FCAConnection.postpone() is deactivated.");
        }
    }

    /**
     * Get the input stream for reading from the connection.
     * 
     * @return The input stream.
     * @throws FCAException
     * @see com.sap.bc.proj.jstartup.fca.FCAConnection#getInputStream()
     */
    public synchronized InputStream getInputStream() throws FCAException {
        if (closed) {
            throw new FCAException("Connection closed");
        }
        if (inputClosed) {
            throw new FCAException("Connection input closed");
        }
        // At most one stream of each kind per connection. Once either exists, postpone() is
        // refused.
        if (inputStream == null) {
            inputStream = new FCAInputStream(this);
        }
        return inputStream;
    }

    /**
     * Get the output stream for writing into the connection.
     * 
     * @return The output stream.
     * @throws FCAException
     * @see com.sap.bc.proj.jstartup.fca.FCAConnection#getOutputStream()
     */
    public synchronized OutputStream getOutputStream() throws FCAException {
        if (closed) {
            throw new FCAException("Connection closed");
        }
        if (outputClosed) {
            throw new FCAException("Connection output closed");
        }
        if (outputStream == null) {
            outputStream = new FCAOutputStream(this);
        }
        return outputStream;
    }

    /**
     * Get the request data from stream without removing it.
     * 
     * @param b
     *            The byte array where to put the data into.
     * @param off
     *            The offset in the array.
     * @param len
     *            The length of the data to be retrieved.
     * @param isBlocking
     *            true if DP should wait for at least 1 byte
     * @return the number of bytes copied
     * @throws FCAException
     * @see com.sap.bc.proj.jstartup.fca.FCAConnection#peek(byte[], int, int,
     *      boolean)
     */
    public int peek(byte[] b, int off, int len, boolean isBlocking)
            throws FCAException {
        // Goes through getInputStream(), so it creates the input stream if needed. After a peek,
        // postpone() fails with "inputStream already used".
        return ((FCAInputStream) getInputStream())
                        .peek(b, off, len, isBlocking);
    }

    // ----------------------------------------------------------------------------
    // Methods used by FCAInputStream and FCAOutputStream
    // ----------------------------------------------------------------------------
    /**
     * Fill internal buffer for reading.
     * 
     * @param isBlocking
     *            true if DP should wait for at least 1 byte
     * @return buffer for reading
     * @throws FCAException
     */
    ByteBuffer getInBuf(boolean isBlocking) throws FCAException {
        if (closed) {
            throw new FCAException("Connection closed");
        }
        if (inputClosed) {
            throw new FCAException("Connection output closed");
        }
        // Timeout -1 blocks and 0 does not. A null buffer means no data, which FCAInputStream
        // treats as end of stream or nothing available.
        return getInBuf2(hConn, isBlocking ? -1 : 0);
    }

    /**
     * flush internal buffer after writing to it and fetch a new one.
     * 
     * @throws FCAException
     */
    void getOutBuf() throws FCAException {
        if (closed) {
            throw new FCAException("Connection closed");
        }
        if (outputClosed) {
            throw new FCAException("Connection output closed");
        }
        // Passes the current buffer's position so native code takes those bytes before supplying
        // the next buffer; 0 when none is held. For example, 100 bytes written into the buffer
        // passes 100. clear() sets position 0 and limit to capacity for fresh writes.
        outBuf = getOutBuf3(hConn, outBuf == null ? 0 : outBuf.position(), -1);
        outBuf.clear();
    }

    /**
     * Flush the internal output buffer.
     * 
     * @throws FCAException
     */
    void flushOutBuf() throws FCAException {
        if (closed) {
            throw new FCAException("Connection closed");
        }
        if (outputClosed) {
            throw new FCAException("Connection output closed");
        }
        // Flushing with no buffer held is a no-op. Setting outBuf to null makes the next write
        // fetch a new buffer, passing position 0.
        if (outBuf != null) {
            flushOutBuf2(hConn, outBuf.position());
            outBuf = null;
        }
    }

    void closeInput() {
        inputClosed = true;
    }

    void closeOutput() throws FCAException {
        if (outputClosed)
            return;
        // The flag is set before the native call, so a failing closeOutput2 is not retried. With
        // hConn 0 (postponed or closed) only the flag changes.
        outputClosed = true;
        if (hConn != 0) {
            closeOutput2(hConn, outBuf == null ? 0 : outBuf.position());
            outBuf = null;
        }
    }

    // ----------------------------------------------------------------------------
    // End of methods used by FCAInputStream and FCAOutputStream
    // ----------------------------------------------------------------------------

    public synchronized void close() throws FCAException {
        // Input and output are closed before close1 so buffered output reaches native code through
        // closeOutput2 first. Existing streams are closed through their own close(), which lets
        // the input stream drop its buffer. Stream errors are swallowed, and the finally block
        // marks the connection closed even if close1 throws.
        if (closed) {
            return;
        }
        try {
            if (inputClosed || inputStream == null)
                closeInput();
            else
                inputStream.close();
        } catch (FCAException fcae) {
        }
        try {
            if (outputClosed || outputStream == null)
                closeOutput();
            else
                outputStream.close();
        } catch (FCAException fcae) {
        }
        try {
            if (hConn != 0) {
                close1(hConn);
            }
        } finally {
            hConn = 0;
            super.doRemove();
            closed = true;
        }
    }

    public String toString() {
        if (!closed) {
            return "impl2.FCAConnection[hConn=" + Integer.toHexString(hConn)
                    + ",input/output/closed=" + inputClosed + "/"
                    + outputClosed + "/" + closed + ",local=" + localAddress
                    + ":" + localPort + ",remote=" + remoteAddress + ":"
                    + remotePort + ",wese=" + sessionIdx + ",secure="
                    + isSecure + "]";
        } else {
            return "FCAConnection[closed]";
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Setters work only where isClient() is true, and only before the output stream is requested
     * or output is closed.
     */
    private void checkSetAllowed() throws FCAException {
        if (!isClient())
            throw new FCAException("not a client connection");
        if (outputStream != null || outputClosed)
            throw new FCAException("outputStream already used");
    }

    public void setRemoteAddress(InetAddress remoteAddress)
            throws FCAException {
        checkSetAllowed();
        this.remoteAddress = remoteAddress;
    }

    public void setRemotePort(int remotePort) throws FCAException {
        checkSetAllowed();
        this.remotePort = remotePort;
    }

    public void setLocalAddress(InetAddress localAddress) throws FCAException {
        checkSetAllowed();
        this.localAddress = localAddress;
    }

    public void setLocalPort(int localPort) throws FCAException {
        checkSetAllowed();
        this.localPort = localPort;
    }

    public void setSessionIdx(int sessionIdx) throws FCAException {
        checkSetAllowed();
        this.sessionIdx = sessionIdx;
    }

    public void setRequestPath(String requestPath) throws FCAException {
        checkSetAllowed();
        this.requestPath = requestPath;
    }

    public void setSessionId(String sessionId) throws FCAException {
        checkSetAllowed();
        this.sessionId = sessionId;
    }

    public void setSessionIdFromURL(boolean sessionIdFromURL)
            throws FCAException {
        checkSetAllowed();
        this.sessionIdFromUrl = sessionIdFromURL;
    }

    public void setAliasId(int aliasId) throws FCAException {
        checkSetAllowed();
        this.aliasId = aliasId;
    }

    public void setSecure(boolean isSecure) throws FCAException {
        checkSetAllowed();
        this.isSecure = isSecure;
    }

    public void setKeySize(int keySize) throws FCAException {
        checkSetAllowed();
        this.keySize = keySize;
    }

    public void setCipherId(byte[] cipherId) throws FCAException {
        checkSetAllowed();
        this.cipherId = cipherId;
    }

    public void setCertData(byte[][] certData) throws FCAException {
        checkSetAllowed();
        this.certData = certData;
    }
}
