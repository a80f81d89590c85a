/*
 * Tracks one EJB session's entry in a native shared memory session table through a private Worker
 * that holds the entry's index and cached fields and makes the native calls. Workers live in a
 * static map keyed by EJB handle and session id, so every ShmEjbSession built for the same pair
 * shares one Worker and its state. A request begins with startRequest, which creates or
 * reactivates the entry, and ends with endRequest, which writes flags, size, response time and
 * transaction id back. close removes the Worker from the map and deletes the entry. Getters first
 * ask the native side to load the entry, then return the cached fields.
 */
package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds shared memory information about an EJB session.
 */
public class ShmEjbSession {

    /**
     * Bit positions in the session flags word. Each mask below is 1 shifted by an ordinal, so
     * reordering or inserting constants changes the stored bit values.
     */
    enum ShmBits {
        STICKY,
        CORRUPT,
        JFREE,
        DEBUG,
        LCVALID,
        TEMP,
        MIGRATE;
    }

    /**
     * Bit 0, value 1. deactivate sets or clears it from its isSticky argument.
     */
    private static final int SHM_STICKY = 1 << ShmBits.STICKY.ordinal();

    /**
     * Ordinal 1, so the mask is 2. It is read by isCorrupt.
     */
    private static final int SHM_CORRUPT = 1 << ShmBits.CORRUPT.ordinal();

    /**
     * DEBUG has ordinal 3, so this mask is 8. It is read by isDebug, and flags 10 make both
     * isDebug and isCorrupt true.
     */
    private static final int SHM_DEBUG = 1 << ShmBits.DEBUG.ordinal();

    /**
     * The Worker stores these ordinals and passes them to the native calls. getBackingStore maps
     * an int back through values(), so constant order is part of the stored format.
     */
    public enum Backingstore {
        NONE,
        FILE,
        DATABASE,
        SHMEM,
        SHCLOSURE;
    }

    /**
     * The BS_ constants expose those ordinals as ints, from 0 for NONE up to 4 for SHCLOSURE.
     */
    public static final int BS_NONE = Backingstore.NONE.ordinal();

    public static final int BS_FILE = Backingstore.FILE.ordinal();

    public static final int BS_DATABASE = Backingstore.DATABASE.ordinal();

    public static final int BS_SHMEM = Backingstore.SHMEM.ordinal();

    public static final int BS_SHCLOSURE = Backingstore.SHCLOSURE.ordinal();

    public enum ReferenceType {
        UNKNOWN, REMOTE, LOCAL, BOTH;
    }

    enum EjbReference {
        NONE, REMOTE, LOCAL;
    }

    /**
     * EJR_NONE takes its value from ReferenceType.UNKNOWN, not from EjbReference. All four EJR_
     * constants are ReferenceType ordinals, 0 to 3.
     */
    public static final int EJR_NONE = ReferenceType.UNKNOWN.ordinal();

    public static final int EJR_REMOTE = ReferenceType.REMOTE.ordinal();

    public static final int EJR_LOCAL = ReferenceType.LOCAL.ordinal();

    public static final int EJR_BOTH = ReferenceType.BOTH.ordinal();

    /**
     * State for this wrapper. It may be the same object held by other wrappers with the same key,
     * and it is null only after the two-argument constructor.
     */
    final Worker worker;

    /**
     * Map key for workers. Equality needs the same EJB id and an equal session id, and the session
     * id must be non-null because equals and hashCode call it.
     */
    final class Key {
        final int ejbId;

        final String sessionId;

        Key(int ejbId, String sessionId) {
            this.ejbId = ejbId;
            this.sessionId = sessionId;
        }

        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).ejbId == ejbId && ((Key) o).sessionId.equals(sessionId);
        }

        public int hashCode() {
            // For ejbId 2 and session id "a" (hash 97) this gives 31*2+97 = 159.
            return 31 * ejbId + sessionId.hashCode();
        }
    }

    /**
     * Holds one Worker per key across all instances. The public constructor, Worker.close and
     * getOrphanedSessions lock on this map while they use it.
     */
    private static HashMap<Key, Worker> workers = new HashMap<Key, Worker>();

    /**
     * Holds the session entry's index, cached fields and lifecycle flags. It makes native calls
     * through the outer instance that created it.
     */
    final class Worker {

        final Key key;

        /**
         * Starts true and becomes false only when a constructor finishes, so finalize skips a
         * Worker whose construction threw.
         */
        boolean closed = true;

        /**
         * Set once the entry has been loaded by index, after which checkLoaded skips further
         * loads.
         */
        boolean loaded = false;

        /**
         * -1 means no table index is known. activate fills it in, and deactivate replaces it with
         * the value nativeDeactivate returns.
         */
        int index = -1;

        int flags = 0;

        int size = 0;

        int backingStore = Backingstore.NONE.ordinal();

        int referenceType = ReferenceType.UNKNOWN.ordinal();

        long updateTime;

        long avgRespTime;

        String userName;

        String transId;

        /**
         * Builds a Worker for a new wrapper. The nativeFind result is not stored, so index stays
         * -1 until activate. If nativeFind throws, the exception propagates and the caller puts
         * nothing in the map.
         */
        Worker(Key key, Backingstore backingstore, ReferenceType reftype)
                throws ShmException {

            // Look up the session entry without creating a new one
            nativeFind(key.ejbId, key.sessionId, key.sessionId.length(), false,
                    System.currentTimeMillis());

            this.key = key;
            this.backingStore = backingstore.ordinal();
            this.referenceType = reftype.ordinal();
            closed = false;
        }

        /**
         * Builds a Worker from values already read from a table entry, so the index is known and
         * no native call is made.
         */
        Worker(int index, int ejbId, String sessionId, int backingstore,
                int reftype, int flags, int size, long avgRespTime,
                String userName, String transId, long updateTime) {

            this.index = index;
            this.key = new Key(ejbId, sessionId);
            this.backingStore = backingstore;
            this.referenceType = reftype;
            this.flags = flags;
            this.size = size;
            this.avgRespTime = avgRespTime;
            this.userName = userName;
            this.transId = transId;
            this.updateTime = updateTime;
            this.closed = false;
        }

        /**
         * closed is set before the map removal and the native delete. A failing nativeDelete
         * therefore still leaves the Worker closed, and a repeat call returns at once. The
         * exception is traced when traceLevel is above 0, then rethrown.
         */
        synchronized void close() throws ShmException {

            if (closed)
                return;

            try {
                closed = true;
                synchronized (ShmEjbSession.workers) {
                    ShmEjbSession.workers.remove(key);
                }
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
         * Overwrites cached fields only. Nothing is written to shared memory, and updateTime is
         * unchanged.
         */
        void update(int flags, int size, long avgRespTime, String transId) {
            this.flags = flags;
            this.size = size;
            this.avgRespTime = avgRespTime;
            this.transId = transId;
        }

        /**
         * Runs at garbage collection for a Worker that was never closed. It traces the Worker's
         * state at warning level, then closes it, which deletes the table entry if an index is
         * known.
         */
        protected void finalize() throws ShmException {

            if (closed)
                return;

            // sb is a single static buffer, so the lock keeps concurrent finalizers from mixing
            // their messages.
            synchronized (ShmEjbSession.sb) {

                ShmEjbSession.sb.delete(0, ShmEjbSession.sb.length());
                ShmEjbSession.sb.append("Finalizing ShmEjbSession[idx=");
                ShmEjbSession.sb.append(index);
                ShmEjbSession.sb.append(",ejbId=");
                ShmEjbSession.sb.append(key.ejbId);
                ShmEjbSession.sb.append(",sessionId=");
                ShmEjbSession.sb.append(key.sessionId);
                ShmEjbSession.sb.append(",flags=");
                ShmEjbSession.sb.append(flags);
                ShmEjbSession.sb.append(",size=");
                ShmEjbSession.sb.append(size);
                ShmEjbSession.sb.append(",bstore=");
                ShmEjbSession.sb.append(backingStore);
                ShmEjbSession.sb.append(",upd=");
                ShmEjbSession.sb.append(",avg=");
                ShmEjbSession.sb.append(avgRespTime);
                ShmEjbSession.sb.append("]");

                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, ShmEjbSession.sb);
            }

            close();
        }

        /**
         * Marks the entry active for userName. With no index yet, nativeFind is called with create
         * true and nativeActivate is told the entry is not existing. Otherwise the known index is
         * reused with exists true.
         */
        synchronized void activate(String userName) throws ShmException {

            if (closed)
                throw new IllegalStateException("ShmEjbSession is closed");

            long now = System.currentTimeMillis();

            try {
                if (index < 0) {
                    int newIndex = ShmEjbSession.nativeFind(key.ejbId, key.sessionId,
                            key.sessionId.length(), true, now);
                    ShmEjbSession.this.nativeActivate(newIndex, false,
                            backingStore, referenceType, userName,
                            userName.length(), now);
                    // index is assigned only after nativeActivate succeeds, so a failure leaves -1
                    // and the next call looks the entry up again.
                    index = newIndex;
                } else {
                    ShmEjbSession.this.nativeActivate(index, true, backingStore,
                            referenceType, userName, userName.length(), now);
                }

                // userName and updateTime change only on success. userName must be non-null
                // because its length is taken.
                this.userName = userName;
                this.updateTime = now;
            }
            catch (ShmException se) {
                if (traceLevel > 0)
                    JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
                throw se;
            }
        }

        /**
         * Writes the end-of-request state. Only the sticky bit comes from the arguments; the other
         * bits come from the cached flags.
         */
        synchronized void deactivate(boolean isSticky, int size,
                long avgRespTime, String transId) throws ShmException {

            if (closed)
                throw new IllegalStateException("ShmEjbSession is closed");

            long now = System.currentTimeMillis();
            int flags = this.flags;

            try {
                // For cached flags 10, isSticky true gives 11. For cached flags 11, isSticky false
                // gives 10.
                flags = isSticky ? (flags | SHM_STICKY) : (flags & ~SHM_STICKY);
                // The native call returns the entry's index afterwards, which replaces the cached
                // one. transId must be non-null because its length is passed.
                index = ShmEjbSession.this.nativeDeactivate(index, flags, size,
                        avgRespTime, transId, transId.length(), now);
                // Cached fields change only after nativeDeactivate returns, so a thrown exception
                // leaves them unchanged.
                this.flags = flags;
                this.size = size;
                this.avgRespTime = avgRespTime;
                this.transId = transId;
                this.updateTime = now;
            }
            catch (ShmException se) {
                if (traceLevel > 0)
                    JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
                throw se;
            }

        }

        /**
         * Loads the entry before a getter reads cached fields. With an index it loads once and
         * sets loaded. With no index it loads by EJB id and session id and leaves loaded false, so
         * each later getter loads again.
         */
        synchronized void checkLoaded() {

            if (closed)
                throw new IllegalStateException("ShmEjbSession is closed");

            if (loaded)
                return;

            if (index < 0)
                ShmEjbSession.this.nativeLoad(key.ejbId, key.sessionId,
                        key.sessionId.length(), System.currentTimeMillis());
            else {
                ShmEjbSession.this.nativeLoad(index);
                loaded = true;
            }
        }

        long getAvgRespTime() {
            checkLoaded();
            return avgRespTime;
        }

        Backingstore getBackingStore() {
            checkLoaded();
            // The stored int is used as an index into values(), so 3 yields SHMEM.
            return Backingstore.values()[backingStore];
        }

        int getFlags() {
            checkLoaded();
            return flags;
        }

        public ReferenceType getReferenceType() {
            checkLoaded();
            return ReferenceType.values()[referenceType];
        }

        /**
         * Needs no load, since the session id is part of the key. It checks closed on the outer
         * instance's worker.
         */
        String getSessionId() {
            if (worker.closed)
                throw new IllegalStateException("ShmEjbSession is closed");

            return key.sessionId;
        }

        int getSize() {
            checkLoaded();
            return size;
        }

        String getTransId() {
            checkLoaded();
            return transId;
        }

        long getUpdateTime() {
            checkLoaded();
            return updateTime;
        }

        String getUserName() {
            checkLoaded();
            return userName;
        }
    }

    private static native void nativeInit();

    private static native int nativeFind(int ejbId, String sessionId,
            int sessionIdLength, boolean create, long now) throws ShmException;

    private static native ShmEjbSession[] nativeFindOrphans(long now)
            throws ShmException;

    private native void nativeActivate(int index, boolean exists,
            int backingStore, int referenceType, String userName,
            int userNameLength, long now) throws ShmException;

    private native int nativeDeactivate(int index, int flags, int size,
            long avgRespTime, String transId, int transIdLength, long now)
            throws ShmException;

    /**
     * The two load forms: by EJB id and session id when no index is known, or by index.
     * checkLoaded picks one.
     */
    private native void nativeLoad(int ejbId, String sessionId,
            int sessionIdLength, long now);

    private native void nativeLoad(int index);

    private native void nativeDelete(int index) throws ShmException;

    static {

        // Native Initialization
        JStartupNatives.registerNatives(ShmEjbSession.class);

        // nativeInit runs only after registerNatives has bound this class's native methods.
        ShmEjbSession.nativeInit();
    }

    /**
     * Shared by every Worker's finalize for building trace text, and always used under a lock on
     * itself.
     */
    private static StringBuffer sb = new StringBuffer(1024);

    /**
     * Returns the orphaned sessions found in shared memory.
     * 
     * @return ShmEjbSession[]
     * 
     */
    public static ShmEjbSession[] getOrphanedSessions() throws ShmException {
        // The workers lock is held across the native search. A ShmException is traced when
        // traceLevel is above 0, then rethrown.
        try {
            synchronized (workers) {
                return ShmEjbSession.nativeFindOrphans(System
                        .currentTimeMillis());
            }
        }
        catch (ShmException se) {
            if (traceLevel > 0)
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
            throw se;
        }
    }

    /**
     * Creates a wrapper object for an existing session table entry.
     * 
     * @param index
     *            int
     * @param ejbId
     *            int
     * @param sessionId
     *            String
     * @param backingstore
     *            int
     * @param reftype
     *            int
     * @param flags
     *            int
     * @param size
     *            int
     * @param avgRespTime
     *            long
     * @param userName
     *            String
     * @param transId
     *            String
     * @param updateTime
     *            long
     * 
     */
    private ShmEjbSession(int index, int ejbId, String sessionId,
            int backingstore, int reftype, int flags, int size,
            long avgRespTime, String userName, String transId, long updateTime) {

        // Reuses an existing Worker for the same key, in which case the values passed here are
        // dropped. Only a new key gets a Worker built from them.
        Key k = new Key(ejbId, sessionId);
        Worker w = workers.get(k);
        if (w == null) {
            w = new Worker(index, ejbId, sessionId, backingstore, reftype,
                    flags, size, avgRespTime, userName, transId, updateTime);
            workers.put(k, w);
        }
        this.worker = w;
    }

    /**
     * Changes only the shared Worker's cached fields, so every wrapper for this key sees the new
     * values.
     */
    private void update(int flags, int size, long avgRespTime, String transId) {
        worker.update(flags, size, avgRespTime, transId);
    }

    /**
     * ShmEjbSession constructor. Creates a new shared memory session table
     * entry for this ejb's session.
     * 
     * @param ejb
     *            ShmEjb
     * @param sessionId
     *            String
     * @param backingstore
     *            Backingstore
     * @param reftype
     *            ReferenceType
     * 
     */

    public ShmEjbSession(ShmEjb ejb, String sessionId, Backingstore backingstore, ReferenceType reftype)
            throws ShmException {
        try {
            // Lookup and insertion happen under one lock, so two threads with the same EJB handle
            // and session id end up sharing one Worker.
            synchronized (workers) {
                Key k = new Key(ejb.getHandle(), sessionId);
                Worker w = workers.get(k);
                if (w == null) {
                    w = new Worker(k, backingstore, reftype);
                    workers.put(k, w);
                }
                this.worker = w;
            }
        }
        catch (ShmException se) {
            // Failures here are traced at warning level, unlike the error level used elsewhere in
            // this class.
            if (traceLevel > 0)
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, se);
            throw se;
        }
    }

    public ShmEjbSession(ShmEjb ejb, String sessionId, int backingstore, int reftype)
            throws ShmException {
        // Ints map to enum constants by ordinal, so 2 and 1 give DATABASE and REMOTE. A value
        // outside the range throws ArrayIndexOutOfBoundsException before any lookup.
        this(ejb, sessionId, Backingstore.values()[backingstore], ReferenceType.values()[reftype]);
    }
    
    // Creates a session without a worker
    public ShmEjbSession(ShmEjb ejb, String sessionId) throws ShmException {
        // Neither argument is read. This instance gets no Worker and makes no native call.
        this.worker = null;
    }

    /**
     * Marks the start of a request for the given user.
     * 
     * @param userName
     *            String
     * 
     */
    public void startRequest(String userName) throws ShmException {
        // Delegates to the shared Worker, which throws IllegalStateException if it is closed.
        worker.activate(userName);
    }

    /**
     * Marks the end of a request.
     * 
     * @param isSticky
     *            boolean
     * @param size
     *            int
     * @param avgRespTime
     *            long
     * @param _transId
     *            String
     * 
     */
    public void endRequest(final boolean isSticky, final int size,
            final long avgRespTime, final String _transId) throws ShmException {
        worker.deactivate(isSticky, size, avgRespTime, _transId);
    }

    /**
     * Marks the end of a request.
     * 
     * @param flags
     *            int
     * @param size
     *            int
     * @param avgRespTime
     *            long
     * @param _transId
     *            String
     * 
     */
    public void endRequest(final int flags, final int size,
            final long avgRespTime, final String _transId) throws ShmException {
        // Only the sticky bit of flags is used. For example, 9 gives isSticky true, and its debug
        // bit 8 is not written.
        this.endRequest((flags & SHM_STICKY) != 0,
                size, avgRespTime, _transId);
    }

    /**
     * Closes this session and deletes its shared memory entry.
     * 
     */
    public synchronized void close() throws ShmException {
        // The outer lock covers only this wrapper; Worker.close checks closed again under its own
        // lock. Closing affects every wrapper that shares this Worker.
        if (worker.closed)
            return;
        worker.close();
    }

    /**
     * Set once from configuration. At 0, the ShmException tracing in this class is skipped.
     */
    static final private int traceLevel;

    /**
     * SimpleDateFormat is not thread-safe, so toString formats under a lock on it.
     */
    static private SimpleDateFormat sdf = new SimpleDateFormat(
            "yyMMdd-HHmmss.SSS");

    static {
        // If reading the setting throws, the exception is traced and the level stays 0.
        int i = 0;
        try {
            i = JStartupFramework.getInteger("jstart/ShmEjbSession/trace", 0);
        }
        catch (Exception e) {
            JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, e);
        }
        traceLevel = i;
    }

    public String toString() {
        // Reads cached fields without loading them from shared memory. An updateTime of 0 prints
        // as 0; other times print in the sdf pattern.
        if (!worker.closed) {
            StringBuffer result = new StringBuffer();
            result.append("ShmEjbSession[idx=");
            result.append(worker.index);
            result.append(",ejbId=");
            result.append(worker.key.ejbId);
            result.append(",sessionId=");
            result.append(worker.key.sessionId);
            result.append(",flags=");
            result.append(worker.flags);
            result.append(",size=");
            result.append(worker.size);
            result.append(",bstore=");
            result.append(worker.backingStore);
            result.append(",upd=");
            synchronized (sdf) {
                result.append((worker.updateTime == 0) ? "0" : sdf
                        .format(new Date(worker.updateTime)));
            }
            result.append(",avg=");
            result.append(worker.avgRespTime);
            result.append("]");
            return result.toString();
        } else
            return "ShmEjbSession[closed]";
    }

    /**
     * Getter for attribute averageResponseTime.
     * 
     * @return long
     * 
     */
    public long getAvgRespTime() {
        return worker.getAvgRespTime();
    }

    /**
     * Getter for attribute backingstore.
     * 
     * @return Backingstore
     */
    public Backingstore getBackingStore() {
        return worker.getBackingStore();
    }

    /**
     * Getter for attribute closed.
     * 
     * @return boolean
     */

    public boolean isClosed() {
        // Reads the flag directly, with no load and no closed check.
        return worker.closed;
    }

    /**
     * Getter for attribute debugFlag.
     * 
     * @return boolean
     */
    public boolean isDebug() {
        // Mask 8 tests bit 3, so flags 10 give true and flags 3 give false.
        return (worker.getFlags() & SHM_DEBUG) != 0;
    }

    /**
     * Getter for attribute sfCorrupt.
     * 
     * @return boolean
     */
    public boolean isCorrupt() {
        // Mask 2, so flags 3 or 10 give true and flags 9 give false.
        return (worker.getFlags() & SHM_CORRUPT) != 0;
    }

    /**
     * Getter for attribute flags.
     * 
     * @return int
     */
    public int getFlags() {
        return worker.getFlags();
    }

    /**
     * Getter for attribute ejb reference type.
     * 
     * @return ReferenceType
     * 
     */

    public ReferenceType getReferenceType() {
        return worker.getReferenceType();
    }

    /**
     * Getter for attribute sessionId.
     * 
     * @return String
     * 
     */

    public String getSessionId() {
        return worker.getSessionId();
    }

    /**
     * Getter for attribute size.
     * 
     * @return int
     * 
     */

    public int getSize() {
        return worker.getSize();
    }

    /**
     * Getter for attribute transId.
     * 
     * @return String
     * 
     */
    public String getTransId() {
        return worker.getTransId();
    }

    /**
     * Getter for attribute updateTime.
     * 
     * @return long
     * 
     */

    public long getUpdateTime() {
        return worker.getUpdateTime();
    }

    /**
     * Getter for attribute userName.
     * 
     * @return String
     * 
     */

    public String getUserName() {
        return worker.getUserName();
    }


}
