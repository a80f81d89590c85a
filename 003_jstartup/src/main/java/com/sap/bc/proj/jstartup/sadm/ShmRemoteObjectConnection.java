/*
 * Mirrors one remote object connection in a native shared memory table. The constructor creates
 * the entry and keeps its index, the two setters write the current stub and implementation counts
 * with a timestamp, and close deletes the entry. Identity fields are fixed at construction, while
 * counts and update time are cached locally. Every getter except isClosed works only while the
 * connection is open. A finalizer traces and closes connections that were never closed.
 */
package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds shared memory information about a remote object connection.
 */
public class ShmRemoteObjectConnection {

    /**
     * Protocol id values for protoId. The constructor passes protoId to the native side without
     * checking it against these.
     */
    public static final int PID_NONE = 0;

    public static final int PID_P4 = 32;

    public static final int PID_P4S = 33;

    public static final int PID_P4HTTP = 40;

    public static final int PID_P4HTTPS = 41;

    public static final int PID_IIOP = 112;

    public static final int PID_IIOPS = 113;

    /**
     * Direction values. ROD_BOTH is 1|2 = 3, and the constructor rejects anything outside 0 to 3.
     */
    public static final int ROD_NONE = 0;

    public static final int ROD_INCOMING = 1;

    public static final int ROD_OUTGOING = 2;

    public static final int ROD_BOTH = ROD_INCOMING | ROD_OUTGOING;

    public static final int PROC_SHARED = 0;

    public static final int PROC_BOUND = 1;

    static {

        // Native Initialization
        JStartupNatives.registerNatives(ShmRemoteObjectConnection.class);

        // nativeInit runs only after registerNatives has bound the native methods.
        nativeInit();
    }

    /**
     * volatile so that isClosed and the getters, which take no lock, see a close made on another
     * thread. It becomes false only when the constructor succeeds.
     */
    private volatile boolean closed = true;

    /**
     * Table index returned by nativeNew, or -1 if the entry was never created.
     */
    private int index = -1;

    private final String connId;

    private final InetAddress address;

    private final int port;

    private final int protoId;

    private final int direction;

    private int numStubs;

    private int numImplementations;
    
    private long updateTime;

    private static native void nativeInit();

    private static native int nativeNew(String connId, int connIdLength,
            InetAddress addr, int port, int protoId, int direction,
            boolean procLocal, long now) throws ShmException;

    private native void nativeStore(int index, int numStubs,
            int numImplementations, long now) throws ShmException;

    private native void nativeDelete(int index) throws ShmException;

    /**
     * Instantiate a new shared memory remote object connection table
     * element
     * 
     * @param connId
     *            String
     * @param address
     *            InetAddress
     * @param port
     *            int
     * @param protoId
     *            int
     * @param direction
     *            int
     * @param isProcessBound
     *            boolean
     * 
     */
    public ShmRemoteObjectConnection(String connId, InetAddress address,
            int port, int protoId, int direction, boolean isProcessBound) throws ShmException {
        
        // Checked before any native call, so a bad direction creates no entry.
        if (direction < 0 || direction > 3)
            throw new IllegalArgumentException("bad direction value");

        try {
            this.connId = connId;
            this.address = address;
            this.port = port;
            this.protoId = protoId;
            this.direction = direction;
            // connId must be non-null because its length is passed. If nativeNew throws, closed
            // stays true, and the exception is traced at warning level when traceLevel is above 0,
            // then rethrown.
            index = nativeNew(connId,connId.length(),address,port,protoId,direction,isProcessBound,System.currentTimeMillis());
            closed = false;
        }
        catch (ShmException se) {
            if (traceLevel > 0)
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, se);
            throw se;
        }
    }

    /**
     * Interface to nativeStore().
     * Sets the number of implementations for this connection.
     * 
     * @param numImplementations
     *            int
     */
    public synchronized void setNumImplementations(int numImplementations) throws ShmException {

        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");

        try {
            // Both counts go to nativeStore on every call, so each successful write holds the
            // latest pair. The fields are assigned before the native write and keep their new
            // values if it throws.
            this.numImplementations = numImplementations;
            this.updateTime = System.currentTimeMillis();
            nativeStore(index, numStubs, numImplementations, updateTime);
        }
        catch (ShmException se) {
            if (traceLevel > 0)
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
            throw se;
        }
    }

    /**
     * Interface to nativeStore().
     * Sets the number of stubs for this connection.
     * 
     * @param numStubs
     *            int
     */
    public synchronized void setNumStubs(int numStubs) throws ShmException {

        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");

        try {
            // Same pattern as setNumImplementations, with numStubs as the value that changes.
            this.numStubs = numStubs;
            this.updateTime = System.currentTimeMillis();
            nativeStore(index, numStubs, numImplementations, updateTime);
        }
        catch (ShmException se) {
            if (traceLevel > 0)
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
            throw se;
        }
    }

    /**
     * Closes the remote object connection
     * (calls nativeDelete())
     */
    public synchronized void close() throws ShmException {

        if (closed)
            return;

        try {
            // closed is set first, so a later close or finalize does not retry a failing
            // nativeDelete.
            closed = true;
            if (index >= 0)
                nativeDelete(index);
        }
        catch (ShmException se) {
            if (traceLevel > 0)
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
            throw se;
        }
    }

    /**
     * Read once from configuration. At 0, ShmException tracing in this class is skipped.
     */
    static final private int traceLevel;

    static {
        // If the lookup throws, the exception is traced and the level stays 0.
        int i = 0;
        try {
            i = JStartupFramework.getInteger(
                    "jstart/ShmRemoteObjectConnection/trace", 0);
        }
        catch (Exception e) {
            JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, e);
        }
        traceLevel = i;
    }

    /**
     * SimpleDateFormat is not thread-safe, so toString formats under a lock on it.
     */
    static private SimpleDateFormat sdf = new SimpleDateFormat ("yyMMdd-HHmmss.SSS");
    
    /**
     * Last resort finalizer is called if close was not called explicitly
     */
    protected void finalize() throws ShmException {

        // Only connections never closed are traced at warning level and then closed.
        if (closed)
            return;

        // The static sb is shared by all finalizers, so the lock keeps their messages apart.
        synchronized (sb) {
            sb.delete(0, sb.length());
            sb.append("Finalizing ShmRemoteObjectConnection[idx=");
            sb.append(index);
            sb.append(",connId=");
            sb.append(connId);
            sb.append(",addr=");
            sb.append(address);
            sb.append(",port=");
            sb.append(port);
            sb.append(",proto=");
            sb.append(protoId);
            sb.append(",dir=");
            sb.append(direction);
            sb.append(",nStub=");
            sb.append(numStubs);
            sb.append(",nImpl=");
            sb.append(numImplementations);
            sb.append("]");

            JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, sb);
        }

        close();
    }

    /**
     * Static buffer reused by finalize; toString builds its own.
     */
    private static StringBuffer sb = new StringBuffer(1024);
    
    public String toString() {
        // updateTime stays 0 until a setter runs, and is then printed as 0.
        if (!closed) {
            StringBuffer result = new StringBuffer();
            result.append("ShmRemoteObjectConnection[idx=");
            result.append(index);
            result.append(",connId=");
            result.append(connId);
            result.append(",addr=");
            result.append(address);
            result.append(",port=");
            result.append(port);
            result.append(",proto=");
            result.append(protoId);
            result.append(",dir=");
            result.append(direction);
            result.append(",nStub=");
            result.append(numStubs);
            result.append(",nImpl=");
            result.append(numImplementations);
            result.append(",upd=");
            synchronized (sdf) { result.append((updateTime==0)?"0":sdf.format(new Date(updateTime))); }
            result.append("]");
            return result.toString();
        } else
            return "ShmRemoteObjectConnection[closed]";
    }

    /**
     * Getter for attribute address.
     * 
     * @return InetAddress
     * 
     */
    public InetAddress getAddress() {
        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");

        return address;
    }

    /**
     * Getter for attribute closed.
     * 
     * @return boolean
     */
    public boolean isClosed() {
        // The only getter that still answers after close.
        return closed;
    }


    /**
     * Getter for attribute connId.
     * 
     * @return String
     * 
     */
    public String getConnId() {
        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");

        return connId;
    }

    /**
     * Getter for attribute direction.
     * 
     * @return int
     * 
     */
    public int getDirection() {
        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");

        return direction;
    }

    /**
     * Getter for attribute numImplementations.
     * 
     * @return int
     * 
     */
    public int getNumImplementations() {
        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");

        return numImplementations;
    }

    /**
     * Getter for attribute numStubs.
     * 
     * @return int
     * 
     */
    public int getNumStubs() {
        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");

        return numStubs;
    }

    /**
     * Getter for attribute port.
     * 
     * @return int
     * 
     */
    public int getPort() {
        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");
        return port;
    }

    /**
     * Getter for attribute protocolId.
     * 
     * @return int
     * 
     */
    public int getProtoId() {
        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");

        return protoId;
    }

    /**
     * Getter for attribute updateTime.
     * 
     * @return long
     * 
     */
    public long getUpdateTime() {
        if (closed)
            throw new IllegalStateException("ShmRemoteObjectConnection is closed");

        return updateTime;
    }
}
