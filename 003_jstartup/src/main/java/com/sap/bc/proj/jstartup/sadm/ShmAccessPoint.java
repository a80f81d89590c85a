package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.net.InetAddress;

/**
 * Management object for access point in shared memory
 */
public class ShmAccessPoint {
    // Protocol IDs
    /**
     * PID used to indicate that no specific protocol is used
     */
    public static final int PID_NONE = 0;
    /**
     * PID used to indicate that all protocols are used
     */
    public static final int PID_ALL = -1;

    /**
     * Protocol id: HTTP
     */
    public static final int PID_HTTP = 16; // 00010000
    /**
     * Protocol id: HTTPS
     */
    public static final int PID_HTTPS = 17; // 00010001

    /**
     * Protocol id: P4
     */
    public static final int PID_P4 = 32; // 00100000
    /**
     * Protocol id: P4S
     */
    public static final int PID_P4S = 33; // 00100001

    /**
     * Protocol id: HTTP tunnelled over P4
     */
    public static final int PID_P4HTTP = 40; // 00101000
    /**
     * Protocol id: HTTPS tunnelled over P4
     */
    public static final int PID_P4HTTPS = 41; // 00101001

    /**
     * Protocol id: Telnet
     */
    public static final int PID_TELNET = 48; // 00110000
    /**
     * Protocol id: Telnet over SSL
     */
    public static final int PID_TELNETS = 49; // 00110001

    /**
     * Protocol id: SDM
     */
    public static final int PID_SDM = 64; // 01000000

    /**
     * Protocol id: Debugger
     */
    public static final int PID_DEBUG = 80; // 01010000

    /**
     * Protocol id: Debugger proxy
     */
    public static final int PID_DEBUGPROXY = 96; // 01100000

    /**
     * Protocol id: IIOP
     */
    public static final int PID_IIOP = 112; // 01110000
    /**
     * Protocol id: IIOP over SSL
     */
    public static final int PID_IIOPS = 113; // 01110001

    ////    Instance data////
    /**
     * Flag to indicate that this remote object handle is closed.
     */
    boolean closed = true;

    /**
     * Index for this ShmAccessPoint in shared memory table.
     */
    int index = -1;

    /**
     * ID of protocol used by subsystem
     */
    final int protoId;
    /**
     * Address to bind subsystem to
     */
    final InetAddress address;
    /**
     * Port to bind subsystem to
     */
    final int port;
    /**
     * Flag indicating whether subsystem accepts connections
     */
    boolean active = false;

    /**
     * Number of active connections
     */
    int actConns;
    /**
     * Maximum number of simultaneously active connections
     */
    int maxConns;

    /**
     * ShmAccessPoint worker object used to maintain AP states
     */
    Worker worker;

    /**
     * Worker holds the operations that write to shared memory. Only the public constructor creates
     * one, so objects built by the private constructor have a null worker and are refused by
     * setActive and setActiveConns.
     */
    class Worker {
        /**
         * Sets this ShmAccessPoint to active.
         *
         * @param aActive
         *            true to activate, false to deactivate.
         * @throws ShmException
         *             if native call failed.
         */
        public void setActive(boolean aActive) throws ShmException {
            try {
                // Shared memory is written before the Java field changes, so if nativeStore
                // throws, the local active flag keeps its old value. The delta of 0 means this
                // call reports no connection change.
                nativeStore(index, aActive, 0);
                active = aActive;
            } catch (ShmException se) {
                // Failures are traced here at level -2 regardless of traceLevel, unlike the outer
                // class, and are still rethrown to the caller.
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
                throw se;
            }
        } // :setActive(boolean)

        /**
         * Sets the number of currently active connections.
         *
         * @param delta
         *            change of number of active connections. This may be
         *            negativ.
         * @throws ShmException
         *             if native call failed.
         */
        public void setActiveConns(int delta) throws ShmException {
            try {
                // The same order applies: shared memory first, then the local count, so a failed
                // native call leaves actConns and maxConns untouched.
                nativeStore(index, active, delta);
                actConns += delta;
                // maxConns is a high-water mark. With actConns 3 and maxConns 5, a delta of +4
                // gives 7 and 7; a following delta of -2 gives 5 and keeps maxConns at 7. Negative
                // results are not clamped at zero.
                if (actConns > maxConns) { maxConns = actConns; }
            } catch (ShmException se) {
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
                throw se;
            }
        } // :setActiveConns(int)

        /**
         * Closes this ShmAccessPoint removing it from the shared memory table.
         *
         * @throws ShmException
         *             if native call failed.
         */
        public void close() throws ShmException {
            try {
                // This deletes only the shared-memory record. It neither sets the outer closed
                // flag nor resets index.
                nativeDelete(index);
            } catch (ShmException se) {
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
                throw se;
            }
        } // :close()

        /**
         * Finalizes this ShmAccessPoint.
         *
         * @throws ShmException
         *             if native call failed.
         */
        @Override
        protected void finalize() throws ShmException {
            // A closed access point has already removed its record, so the finalizer does nothing
            // for it.
            if (closed) { return; }
            // avoid unsynchronized concurrent access to shared static string
            // buffer
            synchronized (sb) {
                // sb is static and shared by all finalizers, so it is cleared under its lock
                // before each message is built.
                sb.delete(0, sb.length());
                sb.append("Finalizing ShmAccessPoint[idx=");
                sb.append(index);
                sb.append(",protoId=");
                sb.append(protoId);
                sb.append(",addr=");
                sb.append(address);
                sb.append(",port=");
                sb.append(port);
                sb.append(",active=");
                sb.append(active);
                sb.append(",actConns=");
                sb.append(actConns);
                sb.append(",maxConns=");
                sb.append(maxConns);
                sb.append("]");
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, sb);
            }
            // Inside Worker this resolves to Worker.close(), which deletes the record directly;
            // the outer closed flag is not changed.
            close();
        } // :finalize()
    } // :class Worker

    /**
     * Shared by all instances and only used while locked on itself.
     */
    private static StringBuffer sb = new StringBuffer(1024);
    /**
     * Read once at class load; a value above 0 enables tracing of failures in the constructor and
     * in getAllAccessPoints.
     */
    private static final int traceLevel;
    static {
        // The natives must be registered before nativeInit is called, and this block runs before
        // any instance exists.
        JStartupNatives.registerNatives(ShmAccessPoint.class);
        nativeInit();

        int i = 0;
        try {
            // The default of 0 leaves tracing off. If the lookup throws, the error is traced and
            // tracing stays off instead of failing class initialisation.
            i = JStartupFramework.getInteger("jstart/ShmAccessPoint/trace", 0);
        } catch (Exception e) {
            JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, e);
        }
        traceLevel = i;
    }

    /**
     * Initialises the native part of this class.
     */
    private static native void nativeInit();

    /**
     * Adds another AccessPoint to the shared memory table.
     *
     * @param aProtoId
     *            ID of protocol used by new ShmAccessPoint.
     * @param aAddress
     *            Address to bind this ShmAccessPoint subsystem.
     * @param aPort
     *            Port to bind this ShmAccessPoint subsystem.
     * @return Index of new record in shared memory table.
     */
    private static native int nativeNew(int aProtoId, InetAddress aAddress, int aPort)
            throws ShmException;

    /**
     * Retrieves details of a specific accesspoint type from shared memory.
     *
     * @param aProtoId
     *            The protocol ID to use for retrieving details or ShmAccessPoint.PID_ALL to retrieve all existing entries.
     * @return Array of all ShmAccessPoint instances accessing points matching the given protocol ID.
     */
    private static native ShmAccessPoint[] nativeGetAll(int aProtoId)
            throws ShmException;

    /**
     * Stores dynamic information for this ShmAccessPoint to shared memory.
     *
     * @param aIndex
     *            Index of this ShmAccessPoint in shared memory table.
     * @param aActive
     *            The active state of this ShmAccessPoint.
     * @param aActiveConns
     *            Change of number of active connections since last call.
     */
    private native void nativeStore(int aIndex, boolean aActive, int aActiveConns)
            throws ShmException;

    /**
     * Deletes this AP from the shared memory table.
     *
     * @param aIndex
     *            Index of this ShmAccessPoint in shared memory table.
     */
    private native void nativeDelete(int aIndex) throws ShmException;

    /**
     * Creates a new ShmAccessPoint object with the given identification
     * data and adds it to the shared memory table.
     *
     * @param aProtoId
     *            ID of protocol used by this ShmAccessPoint.
     * @param aAddress
     *            Address to bind this ShmAccessPoint subsystem.
     * @param aPort
     *            Port to bind this ShmAccessPoint subsystem.
     */
    public ShmAccessPoint(int aProtoId, InetAddress aAddress, int aPort)
            throws ShmException {
        try {
            // The shared record is created before any field is set. If nativeNew throws, the
            // constructor rethrows and no object or worker comes into existence.
            index = nativeNew(aProtoId, aAddress, aPort);
            worker = new Worker();
            protoId = aProtoId;
            address = aAddress;
            port = aPort;
            // New access points start out active and open.
            active = true;
            closed = false;
        } catch (ShmException se) {
            // Tracing here depends on traceLevel; the exception is rethrown either way.
            if (traceLevel > 0) { JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, se); }
            throw se;
        }
    } // :ShmAccessPoint(int, InetAddress, int)

    /**
     * Creates a new local ShmAccessPoint object with the given identification
     * data. Note that changes to this ShmAccessPoint's status are not exported
     * to the shared memory
     *
     * @param aProtoId
     *            ID of protocol used by this ShmAccessPoint.
     * @param aAddress
     *            Address to bind this ShmAccessPoint subsystem.
     * @param aPort
     *            Port to bind this ShmAccessPoint subsystem.
     * @param aActConns
     *            Number of active connections to this ShmAccessPoint.
     * @param aMaxConns
     *            Maximum number of simultaneously active connections to this
     *            ShmAccessPoint.
     * @param aActive
     *            Whether this ShmAccessPoint accepts connections.
     */
    private ShmAccessPoint(int aProtoId, InetAddress aAddress, int aPort,
            int aActConns, int aMaxConns, boolean aActive) {
        // This is a local copy: index stays -1 and worker stays null, so reads work, but setActive
        // and setActiveConns throw "not bound".
        protoId = aProtoId;
        address = aAddress;
        port = aPort;
        actConns = aActConns;
        maxConns = aMaxConns;
        active = aActive;
        closed = false;
    } // :ShmAccessPoint(int, InetAddress, int, int, int, boolean)

    /**
     * Retrieves details of all accesspoints in shared memory.
     *
     * @param protoId
     *            The protocol ID to use for retrieving details or ShmAccessPoint.PID_ALL to retrieve all existing entries.
     * @return Array of all ShmAccessPoint instances matching the given protocol ID.
     */
    public static ShmAccessPoint[] getAllAccessPoints(int protoId) throws ShmException {
        try {
            return nativeGetAll(protoId);
        }  catch (ShmException se) {
            // Errors are traced only when traceLevel is above 0 and are always rethrown.
            if (traceLevel > 0) {
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
            }
            throw se;
        }
    } // :getAllAccessPoints(int)

    /**
     * Makes this remote object handle unusable by closing its shared
     * memory counterpart.
     *
     * @throws ShmException
     *             if native access fails
     */
    public synchronized void close() throws ShmException {
        // Calling close twice is harmless. closed is set before the native delete, so if the
        // delete throws, the object is still closed and a retry does nothing.
        if (closed) { return; }
        closed = true;
        // Local copies have no worker and no record of their own, so closing them only sets the
        // flag.
        if (worker != null) {
            worker.close();
        }
    } // :close()

    /**
     * Returns a string representation of this object.
     * @return A description of the ShmAccessPoint including all fields.
     */
    @Override
    public String toString() {
        // After close, the field values are hidden and only the closed marker is shown.
        if (!closed) {
            StringBuffer result = new StringBuffer();
            result.append("ShmAccessPoint[idx=");
            result.append(index);
            result.append(",protoId=");
            result.append(protoId);
            result.append(",addr=");
            result.append(address);
            result.append(",port=");
            result.append(port);
            result.append(",active=");
            result.append(active);
            result.append(",actConns=");
            result.append(actConns);
            result.append(",maxConns=");
            result.append(maxConns);
            result.append("]");
            return result.toString();
        }
        return "ShmAccessPoint[closed]";
    } // :toString()

    /**
     * Tests this ShmAccessPoint for being active, e.g. accepting remote
     * connections.
     *
     * @return true if this ShmAccessPoint accepts connections, false otherwise.
     */
    public boolean isActive() {
        if (closed) {
            // Every accessor except isClosed throws after close instead of returning stale values.
            throw new IllegalStateException("ShmAccessPoint is closed");
        }
        return active;
    } // :isActive()

    /**
     * Activates or deactivates this ShmAccessPoint remote endpoint causing it
     * to accept or reject incoming connections.
     *
     * @param aActive
     *            true to activate or false to deactivate.
     * @throws ShmException
     *             if this ShmAccessPoint is not bound or native access fails.
     */
    public void setActive(boolean aActive) throws ShmException {
        if (closed) {
            throw new IllegalStateException("ShmAccessPoint is closed");
        }
        // The closed check comes first (IllegalStateException), then the bound check
        // (ShmException) for local copies.
        if (worker != null) {
            worker.setActive(aActive);
        } else {
            throw new ShmException("ShmAccessPoint is not bound");
        }
    } // :setActive(boolean)

    /**
     * Returns the number of active connections to this AccessPoint.
     *
     * @return the number of active connections to this AccessPoint.
     */
    public int getActiveConns() {
        if (closed) {
            throw new IllegalStateException("ShmAccessPoint is closed");
        }
        return actConns;
    } // :getActiveConns()

    /**
     * Changes the number of active connections to this AccessPoint. This call
     * will allow negative values making it possible to adjust the ShmAccessPoint's
     * internal data.
     *
     * @param delta
     *            the change of the number of active connections to this
     *            AccessPoint.
     * @throws ShmException
     *             if this ShmAccessPoint is not bound or native access fails.
     */
    public void setActiveConns(int delta) throws ShmException {
        if (closed) {
            throw new IllegalStateException("ShmAccessPoint is closed");
        }
        if (worker != null) {
            worker.setActiveConns(delta);
        } else {
            throw new ShmException("ShmAccessPoint is not bound");
        }
    } // :setActiveConns()

    /**
     * Return the ShmAccessPoint's closed state.
     *
     * @return true if this ShmAccessPoint was closed, false otherwise.
     */
    public boolean isClosed() {
        return closed;
    } // :isClosed()

    /**
     * Return the maximum number of connections to this ShmAccessPoint.
     * @return the maximum number of connections to this ShmAccessPoint.
     */
    public int getMaxConns() {
        if (closed) {
            throw new IllegalStateException("ShmAccessPoint is closed");
        }
        return maxConns;
    } // :getMaxConns

    /**
     * Returns the address for this AccessPoint's remote endpoint.
     * @return the address for this AccessPoint's remote endpoint.
     */
    public InetAddress getAddress() {
        if (closed) {
            throw new IllegalStateException("ShmAccessPoint is closed");
        }
        return address;
    } // :getAddress()

    /**
     * Returns the port for this AccessPoint's remote endpoint.
     * @return the port for this AccessPoint's remote endpoint.
     */
    public int getPort() {
        if (closed) {
            throw new IllegalStateException("ShmAccessPoint is closed");
        }
        return port;
    } // :getPort()

    /**
     * Returns the protocol id for this AccessPoint's remote endpoint.
     * @return the protocol id for this AccessPoint's remote endpoint.
     */
    public int getProtoId() {
        if (closed) {
            throw new IllegalStateException("ShmAccessPoint is closed");
        }
        return protoId;
    } // :getProtoId()

} // :class ShmAccessPoint
