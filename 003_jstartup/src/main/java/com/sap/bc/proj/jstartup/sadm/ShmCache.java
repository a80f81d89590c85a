package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Management object for perfmon cache in shared memory table. Supports both
 * global and local caches using different gather modes.
 */
public class ShmCache {   // NOPMD - class has too many methods

    /**
     * Constant value for local caches whose statistics are gathered locally
     * and stored as totals.
     */
    public static final int MODE_LOCAL = 1;

    /**
     * Constant value for shared caches whose statistics are gathered
     * in shared memory.
     */
    public static final int MODE_SHARED = 2;

    /**
     * Constant defining the scope of a specific cache accessed only by the
     * local instance.
     */
    public static final int SCOPE_INSTANCE = 2;

    /**
     * Constant defining the cluster-wide cache scope.
     */
    public static final int SCOPE_CLUSTER = 3;

    /***
     * Constant identifying a put operation processed by ShmCache.
     */
    private static final int ON_PUT = 1;
    /**
     * Constant identifying a modify operation processed by ShmCache.
     */
    private static final int ON_MODIFY = 2;
    /**
     * Constant identifying a remove processed by ShmCache.
     */
    private static final int ON_REMOVE = 3;
    /**
     * Constant identifying an eviction processed by ShmCache.
     */
    private static final int ON_EVICT = 4;

    ////    Instance data    ////
    /**
     * Flag to indicate that this remote object handle is closed.
     */
    volatile boolean closed = true;

    /**
     * Index for this ShmCache in shared memory table.
     */
    int index = -1;

    /**
     * Name of this cache.
     */
    String name;

    /**
     * Name of application this cache is running under
     */
    String appName;

    /**
     * Display name for this cache
     */
    String displayName;

    /**
     * Gather mode used for this ShmCache. This either MODE_LOCAL or MODE_SHARED.
     */
    int mode;

    /**
     * Memory used by all objects added to this cache.
     */
    long size;

    /**
     * Memory used by all object attributes added to this cache.
     */
    long attrSize;

    /**
     * Memory used by all object keys added to this cache.
     */
    long keysSize;

    /**
     * Number of objects contained in this cache
     */
    int count;

    /**
     * Maximum number of objects contained in this cache
     */
    int usedCount;

    /**
     * Number of objects added to this cache
     */
    int puts;

    /**
     * Number of cache entries changed
     */
    int changes;

    /**
     * Number of times an object has been removed from this cache
     */
    int removes;

    /**
     * Number of evictions performed on data in this cache
     */
    int evictions;

    /**
     * Number of times an attempt was made to read an entry from this cache
     */
    int gets;

    /**
     * Number of times an attempt to read an entry from this cache was successful.
     */
    int hits;

    /**
     * Last time a change has been saved to shared memory in milliseconds since January 1,1970.
     */
    long updateTime;

    /**
     * Date formatter used to format last update of this ShmCache.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmmss.SSS");
    /**
     * Output buffer saving toString String creation overhead
     */
    private static StringBuffer sb = new StringBuffer(1024);

    /**
     * Read once at class load; a value above 0 makes failures be traced before they are rethrown.
     */
    private static final int traceLevel;
    static {
        // The natives must be registered before nativeInit is called.
        JStartupNatives.registerNatives(ShmCache.class);
        nativeInit();

        int i = 0;
        try {
            // The default of 0 leaves tracing off. If the lookup throws, the error is traced and
            // tracing stays off instead of failing class initialisation.
            i = JStartupFramework.getInteger("jstart/ShmCache/trace", 0);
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
     * Allocates new record in shared memory.
     *
     * @param aName The symbolic name of this cache (not visible to operators)
     * @param aNameLen The length of the symbolic name parameter
     * @param aAppName The application using this cache
     * @param aAppNameLength the length of the application name parameter
     * @param aDisplayName The symbolic name display by the current instance
     * @param aDisplayNameLength the length of the display name parameter
     * @param aMode The mode of this cache (MODE_LOCAL or MODE_SHARED)
     * @return the index of this cache in shared memory.
     */
    private static native int nativeNew(String aName, int aNameLen, String aAppName, int aAppNameLength,
            String aDisplayName, int aDisplayNameLength, int aMode) throws ShmException;

    /**
     * Signals this shared memory cache to add a new entry to statistics. Note
     * that the operational semantics of ON_MODIFY are different to ON_PUT and ON_REMOVE/ON_EVICT requests.
     *
     * @param aIndex The index of this shared memory ShmCache
     * @param aOp The operation executed on the shared memory data (ON_PUT, ON_MODIFY, ON_REMOVE or ON_EVICT).
     * @param aSize Bytes consumed by added object or reclaimed by removed object.
     * @param aAttrSize Bytes consumed by added object attributes or reclaimed by removed object attributes.
     * @param aKeysSize Bytes consumed by added object keys or reclaimed by removed object keys.
     * @param aUpdate Time the event to log happened.
     */
    private native void nativePut(int aIndex, int aOp, long aSize, long aAttrSize, long aKeysSize, long aUpdate)
            throws ShmException;

    /**
     * Updates the get statistics for this ShmCache in shared memory.
     *
     * @param aIndex The internal index of this ShmCache in the shared memory table.
     * @param aHit Flag indicating whether the get was a hit.
     * @param aUpdate the update time in milliseconds to add to this ShmCache's data.
     */
    private native void nativeGet(int aIndex, boolean aHit, long aUpdate) throws ShmException;

    /**
     * Updates all updateable dynamic attributes of this ShmCache in shared memory.
     *
     * @param aIndex The index of this ShmCache in shared memory table.
     * @param aCount The current number of entries used by this ShmCache.
     * @param aUsedCount The maximum number of entries held by this ShmCache.
     * @param aPuts The total number of puts to this ShmCache.
     * @param aChanges The total number of changes being made to entries stored in this ShmCache.
     * @param aRemoves The total number of entries removed from this ShmCache.
     * @param aEvictions The number of entries evicted from this ShmCache.
     * @param aGets The total number of get() requests executed to this ShmCache.
     * @param aHits The total number of get() hits for this ShmCache (entries successfully retrieved).
     * @param aSize The memory size of this ShmCache.
     * @param aAttrSize The memory size of all attributes stored in this ShmCache.
     * @param aKeysSize The memory size of keys used to store entries in this ShmCache.
     * @param aUpdateTime Time the updateable information last changed.
     */
    private native void nativeStore(int aIndex, int aCount, int aUsedCount, int aPuts,
            int aChanges, int aRemoves, int aEvictions, int aGets, int aHits, long aSize,
            long aAttrSize, long aKeysSize, long aUpdateTime) throws ShmException;

    /**
     * Loads dynamic information for this ShmCache from shared memory.
     *
     * @param aIndex
     *            The index of this ShmCache in shared memory table.
     */
    private native void nativeLoad(int aIndex) throws ShmException;

    /**
     * Sends a notification for this ShmCache.
     *
     * @param aIndex The index of the ShmCache notified.
     * @param aScope The cache's scope (either SCOPE_INSTANCE or SCOPE_CLUSTER)
     */
    private native void nativeNotify(int aIndex, int aScope) throws ShmException;

    /**
     * Delete this ShmCache statistics from shared memory.
     *
     * @param aIndex
     *            Index of this ShmCache in shared memory table.
     */
    private native void nativeDelete(int aIndex) throws ShmException;

    /**
     * Creates a ShmCache object with the given name and adds it to the
     * shared memory table.
     *
     * @param aName The symbolic name of this cache to add to shared memory.
     * @param aMode The gather mode, MODE_LOCAL or MODE_SHARED.
     */
    public ShmCache(String aName, int aMode) throws ShmException {
        try {
            // The mode is checked before any shared memory is allocated, so an invalid mode
            // creates no record. Because the throw is inside the try, it is also traced when
            // traceLevel is above 0.
            if (aMode != MODE_SHARED && aMode != MODE_LOCAL) {
                throw new ShmException("Invalid mode (" + aMode + ") specified");
            }
            // Placeholder names are stored in shared memory, so their lengths are passed just as
            // for real names.
            appName = "<unknown application>";
            displayName = "<no name>";
            // Lengths are String.length() values in chars; "abc" gives 3. A null aName throws
            // NullPointerException here before any native call.
            index = nativeNew(aName, aName.length(), appName, appName.length(),
                    displayName, displayName.length(), aMode);
            // Fields are set only after nativeNew succeeds; on failure no object is returned.
            name = aName;
            mode = aMode;
            closed = false;
        } catch (ShmException se) {
            if (traceLevel > 0) { JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, se); }
            throw se;
        }
    } // :ShmCache(String, int)

    /**
     * Creates a ShmCache object with the given name and adds it to the
     * shared memory table.
     *
     * @param aName The symbolic name of this cache to add to shared memory.
     * @param aAppName the name of the application using this cache.
     * @param aDisplayName the display name of this cache.
     * @param aMode The gather mode, MODE_LOCAL or MODE_SHARED.
     */
    public ShmCache(String aName, String aAppName, String aDisplayName, int aMode) throws ShmException {
        try {
            if (aMode != MODE_SHARED && aMode != MODE_LOCAL) {
                throw new ShmException("Invalid mode (" + aMode + ") specified");
            }
            // Null application or display names throw NullPointerException before any native call.
            index = nativeNew(aName, aName.length(), aAppName, aAppName.length(),
                    aDisplayName, aDisplayName.length(), aMode);
            name = aName;
            appName = aAppName;
            displayName = aDisplayName;
            mode = aMode;
            closed = false;
        } catch (ShmException se) {
            if (traceLevel > 0) { JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, se); }
            throw se;
        }
    } // :ShmCache(String, String, String, int)

    /**
     * Retrieves the dynamic data of this ShmCache from shared memory.
     *
     * @throws ShmException
     *             if access to shared memory fails.
     * @throws IllegalStateException
     *            if the ShmCache was closed.
     */
    public synchronized void load() throws ShmException {
        if (closed) {
            throw new IllegalStateException("ShmCache is closed");
        }
        // Only shared caches read their data back from shared memory. In local mode the Java
        // fields already hold the totals, so load does nothing.
        if (mode == MODE_SHARED) {
            try {
                nativeLoad(index);
            } catch (ShmException se) {
                if (traceLevel > 0) {
                    JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
                }
                throw se;
            }
        }
    } // :load()

    /**
     * Removes the cache statistics taken by this ShmCache instance
     * from shared memory.
     *
     * @throws ShmException if native call to delete this cache's statistics data fails.
     */
    public synchronized void close() throws ShmException {
        if (closed) { return; }
        try {
            // closed is set before the native delete, so a failed delete still leaves the cache
            // closed and a retry does nothing.
            closed = true;
            // The native delete is skipped when no record index is held.
            if (index >= 0) { nativeDelete(index); }
        }  catch (ShmException se) {
            if (traceLevel > 0) {
                JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
            }
            throw se;
        }
    } // :close()

    /**
     * Finalizes this ShmCache.
     *
     * @throws ShmException
     *              if accessing shared memory fails.
     */
    @Override
    protected void finalize() throws ShmException {
        // A closed cache has already removed its record, so the finalizer does nothing for it.
        if (closed) { return; }
        // avoid unsynchronized concurrent access to shared static string buffer
        synchronized (sb) {
            // sb is static and shared by all finalizers, so it is cleared under its lock before
            // each message is built.
            sb.delete(0, sb.length());
            sb.append("Finalizing ShmCache[idx=");
            sb.append(index);
            sb.append(",name=");
            sb.append(name);
            sb.append(",mode=");
            sb.append(mode);
            sb.append(",size=");
            sb.append(size);
            sb.append(",attrSize=");
            sb.append(attrSize);
            sb.append(",keysSize=");
            sb.append(keysSize);
            sb.append(",count=");
            sb.append(count);
            sb.append(",usedCount=");
            sb.append(usedCount);
            sb.append(",puts=");
            sb.append(puts);
            sb.append(",changes=");
            sb.append(changes);
            sb.append(",removes=");
            sb.append(removes);
            sb.append(",evictions=");
            sb.append(evictions);
            sb.append(",gets=");
            sb.append(gets);
            sb.append(",hits=");
            sb.append(hits);
            sb.append("]");
            JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, sb);
        }
        // This is the synchronized ShmCache.close(), so the finalizer both deletes the record and
        // marks the cache closed.
        close();
    } // :finalize()

    /**
     * Builds into a local buffer, not the shared sb.
     */
    @Override
    public String toString() {
        if (!closed) {
            StringBuffer result = new StringBuffer();
            result.append("ShmCache[idx=");
            result.append(index);
            result.append(",name=");
            result.append(name);
            result.append(",mode=");
            result.append(mode);
            result.append(",size=");
            result.append(size);
            result.append(",attrSize=");
            result.append(attrSize);
            result.append(",keysSize=");
            result.append(keysSize);
            result.append(",count=");
            result.append(count);
            result.append(",usedCount=");
            result.append(usedCount);
            result.append(",puts=");
            result.append(puts);
            result.append(",changes=");
            result.append(changes);
            result.append(",removes=");
            result.append(removes);
            result.append(",evictions=");
            result.append(evictions);
            result.append(",gets=");
            result.append(gets);
            result.append(",hits=");
            result.append(hits);
            result.append(",upd=");
            // An updateTime of 0 prints as "0" rather than being formatted. Other values use the
            // pattern: two-digit year, month and day, a dash, then hours, minutes, seconds and
            // milliseconds.
            synchronized (sdf) { result.append(updateTime == 0L ? "0" : sdf.format(new Date(updateTime))); }
            result.append("]");
            return result.toString();
        }
        return "ShmCache[closed]";
    } // :toString()

    /**
     * Signals this shared memory cache to add a new entry to statistics.
     *
     * @param aSize Bytes consumed by added object.
     * @param aAttrSize Bytes consumed by added object attributes.
     * @param aKeysSize Bytes consumed by added object keys.
     * @throws ShmException if the native update fails.
     */
    public synchronized void onPut(long aSize, long aAttrSize, long aKeysSize) throws ShmException {
        if (closed) {
            throw new IllegalStateException("ShmCache is closed");
        } else {
            try {
                if (mode == MODE_SHARED) {
                    // In shared mode only the event and the current time go to shared memory; the
                    // Java counters are not changed here.
                    nativePut(index, ON_PUT, aSize, aAttrSize, aKeysSize,  System.currentTimeMillis());
                } else {
                    // In local mode the Java totals are updated first, then the whole snapshot is
                    // written by nativeStore. The int counters wrap after Integer.MAX_VALUE.
                    ++puts;
                    ++count;
                    // usedCount is a high-water mark. With count 4 and usedCount 4, a put gives 5
                    // and 5; a later remove gives count 4 and leaves usedCount at 5.
                    if (usedCount < count) { usedCount = count; }
                    size += aSize;
                    attrSize += aAttrSize;
                    keysSize += aKeysSize;

                    // The same timestamp is kept in Java and written to shared memory.
                    updateTime = System.currentTimeMillis();
                    nativeStore(index, count, usedCount, puts, changes, removes,
                            evictions, gets, hits, size, attrSize, keysSize, updateTime);
                }
            } catch (ShmException se) {
                if (traceLevel > 0) {
                    JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
                }
                throw se;
            }
        }
    } // :onPut(long, long, long)

    /**
     * Signals this shared memory cache to add to the number of changes statistics.
     *
     * @param aOldSize the old object size.
     * @param aOldAttrSize the sum of the old object's attribute's size.
     * @param aNewSize the new object size.
     * @param aNewAttrSize the sum of the new object's attribute's size.
     * @throws ShmException if the native update fails.
     */
    public synchronized void onModify(long aOldSize, long aOldAttrSize, long aNewSize,
            long aNewAttrSize) throws ShmException {
        if (closed) {
            throw new IllegalStateException("ShmCache is closed");
        } else {
            try {
                if (mode == MODE_SHARED) {
                    // A modify sends size deltas, not sizes: old 100 and new 140 gives +40, while
                    // a smaller new object gives a negative delta. The key size delta is always 0.
                    nativePut(index, ON_MODIFY, aNewSize - aOldSize,
                            aNewAttrSize - aOldAttrSize, 0L, System.currentTimeMillis());
                } else {
                    // A modify changes neither count nor puts.
                    ++changes;
                    size += aNewSize - aOldSize;
                    attrSize += aNewAttrSize - aOldAttrSize;
                    updateTime = System.currentTimeMillis();
                    nativeStore(index, count, usedCount, puts, changes, removes,
                            evictions, gets, hits, size, attrSize, keysSize, updateTime);
                }
            } catch (ShmException se) {
                if (traceLevel > 0) {
                    JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
                }
                throw se;
            }
        }
    } // :onModify(long, long, long, long)

    /**
     * Signals this shared memory cache to add to the number of object removes.
     *
     * @param aSize Bytes reclaimed by removed object.
     * @param aAttrSize Bytes reclaimed by removed object attributes.
     * @param aKeysSize Bytes reclaimed by removed object keys.
     * @throws ShmException if the native update fails.
     */
    public synchronized void onRemove(long aSize, long aAttrSize, long aKeysSize) throws ShmException {
        if (closed) {
            throw new IllegalStateException("ShmCache is closed");
        } else {
            try {
                if (mode == MODE_SHARED) {
                    // Sizes are negated, so the native side receives reclaimed bytes as negative
                    // deltas: removing 50 bytes sends -50.
                    nativePut(index, ON_REMOVE, -aSize, -aAttrSize, -aKeysSize, System.currentTimeMillis());
                } else {
                    ++removes;
                    // count is not floored at zero, and usedCount is never lowered.
                    --count;

                    size -= aSize;
                    attrSize -= aAttrSize;
                    keysSize -= aKeysSize;

                    updateTime = System.currentTimeMillis();
                    nativeStore(index, count, usedCount, puts, changes, removes,
                            evictions, gets, hits, size, attrSize, keysSize, updateTime);
                }
            } catch (ShmException se) {
                if (traceLevel > 0) {JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se); }
                throw se;
            }
        }
    } // :onRemove(long, long, long)

    /**
     * Signals this shared memory cache to add to the number of object cache evictions.
     *
     * @param aSize Bytes reclaimed by evicted object.
     * @param aAttrSize Bytes reclaimed by evicted object attributes.
     * @param aKeysSize Bytes reclaimed by evicted object keys.
     * @throws ShmException if the native update fails.
     */
    public synchronized void onEvict(long aSize, long aAttrSize, long aKeysSize) throws ShmException {
        if (closed) {
            throw new IllegalStateException("ShmCache is closed");
        } else {
            try {
                if (mode == MODE_SHARED) {
                    // Evictions use the same negated deltas as removes and are counted separately.
                    nativePut(index, ON_EVICT, -aSize, -aAttrSize, -aKeysSize, System.currentTimeMillis());
                } else {
                    // In local mode an eviction changes count and the sizes exactly as a remove
                    // does; only the counter differs.
                    ++evictions;
                    --count;

                    size -= aSize;
                    attrSize -= aAttrSize;
                    keysSize -= aKeysSize;
                    updateTime = System.currentTimeMillis();
                    nativeStore(index, count, usedCount, puts,
                            changes, removes, evictions, gets, hits, size,
                            attrSize, keysSize, updateTime);
                }
            } catch (ShmException se) {
                if (traceLevel > 0) {JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se); }
                throw se;
            }
        }
    } // :onEvict(long, long, long)

    /**
     * Sends a notification for this shared memory cache.
     *
     * @param aScope The notification scope, SCOPE_INSTANCE or SCOPE_CLUSTER.
     * @throws ShmException if the native notification fails.
     */
    public synchronized void onNotify(int aScope) throws ShmException {
        if (closed) {
            throw new IllegalStateException("ShmCache is closed");
        } else {
            try {
                // Notification is sent in both modes and changes no statistics. aScope is passed
                // on without being checked here.
                nativeNotify(index, aScope);
            } catch (ShmException se) {
                if (traceLevel > 0) { JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se); }
                throw se;
            }
        }
    } // :onNotify(int)

    /**
     * Adds hits statistics to this shared memory cache.
     *
     * @param aSuccess Flag indicating whether a get data request was successful or not.
     * @throws ShmException if the native update fails.
     */
    public synchronized void onGet(boolean aSuccess) throws ShmException {
        if (closed) {
            throw new IllegalStateException("ShmCache is closed");
        } else {
            try {
                if (mode == MODE_SHARED) {
                    // In shared mode the get and the hit are counted in shared memory.
                    nativeGet(index, aSuccess, System.currentTimeMillis());
                } else {
                    ++gets;
                    // gets always grows while hits grows only on success, so locally hits never
                    // exceeds gets.
                    if (aSuccess) { ++hits; }
                    updateTime = System.currentTimeMillis();
                    nativeStore(index, count, usedCount, puts, changes, removes,
                            evictions, gets, hits, size, attrSize, keysSize, updateTime);
                }
            } catch (ShmException se) {
                if (traceLevel > 0) { JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se); }
                throw se;
            }
        }
    } // :onGet(boolean)

    /**
     * Returns the cache's appName.
     *
     * @return cache's appName.
     * @see ShmCache
     */
    public String getAppName() {
        // These accessors throw after close instead of returning stale values; only isClosed still
        // answers.
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return appName;
    } // :getAppName()

    /**
     * Returns the cache's data attribute size.
     *
     * @return cache's data attribute size.
     * @see ShmCache
     */
    public long getAttrSize() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return attrSize;
    } // :getAttrSize()

    /**
     * Returns the cache's changes counter.
     *
     * @return cache's changes counter.
     * @see ShmCache
     */
    public int getChanges() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return changes;
    } // :getChanges()

    /**
     * Return the ShmCache's closed state.
     *
     * @return true if this ShmCache was closed, false otherwise.
     */
    public boolean isClosed() {
        return closed;
    } // :isClosed()

    /**
     * Returns the cache's entry count.
     *
     * @return cache's entry count.
     * @see ShmCache
     */
    public int getCount() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return count;
    } // :getCount()

    /**
     * Returns the cache's displayName.
     *
     * @return cache's displayName.
     * @see ShmCache
     */
    public String getDisplayName() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return displayName;
    } // :getDisplayName()

    /**
     * Returns the cache's object eviction counter.
     *
     * @return cache's object eviction counter.
     * @see ShmCache
     */
    public int getEvictions() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return evictions;
    } // :getEvictions()

    /**
     * Returns the cache's get counter.
     *
     * @return cache's get counter.
     * @see ShmCache
     */
    public int getGets() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return gets;
    } // :getGets()

    /**
     * Returns the cache's hits counter.
     *
     * @return cache's hits counter.
     * @see ShmCache
     */
    public int getHits() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return hits;
    } // :getHits()

    /**
     * Returns the cache's key size.
     *
     * @return cache's key size.
     * @see ShmCache
     */
    public long getKeysSize() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return keysSize;
    } // :getKeysSize()

    /**
     * Returns the cache's operational mode.
     *
     * @return cache's operational mode: MODE_SHARED or MODE_LOCAL.
     * @see ShmCache
     */
    public int getMode() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return mode;
    } // :getMode()

    /**
     * Returns the cache's put counter.
     *
     * @return cache's put counter.
     * @see ShmCache
     */
    public int getPuts() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return puts;
    } // :getPuts()

    /**
     * Returns the cache's remove counter.
     *
     * @return cache's removes counter.
     * @see ShmCache
     */
    public int getRemoves() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return removes;
    } // :getRemoves()

    /**
     * Returns the cache's data size.
     *
     * @return cache's data size.
     * @see ShmCache
     */
    public long getSize() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return size;
    } // :getSize()

    /**
     * Returns the cache's maximum entry counter.
     *
     * @return cache's maximum used counter.
     * @see ShmCache
     */
    public int getUsedCount() {
        if (closed) { throw new IllegalStateException("ShmCache is closed"); }
        return usedCount;
    } // :getUsedCount()

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param bytes ignored.
     */
    public void setAttrSize(long bytes) {} // :setAttrSize(long)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param num ignored.
     */
    public void setChanges(int num) {} // :setChanges(int)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param num ignored.
     */
    public void setCount(int num) {} // :setCount(int)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param num ignored.
     */
    public void setEvictions(int num) {} // :setEvictions(int)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param num ignored.
     */
    public void setGets(int num) {} // :setGets(int)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param num ignored.
     */
    public void setHits(int num) {} // :setHits(int)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param bytes ignored.
     */
    public void setKeysSize(long bytes) {} // :setKeysSize(long)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param num ignored.
     */
    public void setPuts(int num) {} // :setPuts(int)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param num ignored.
     */
    public void setRemoves(int num) {} // :setRemoves(int)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param bytes ignored.
     */
    public void setSize(long bytes) {} // :setSize(long)

    /**
     * Does nothing; statistics change only via the on* methods.
     * @param num ignored.
     */
    public void setUsedCount(int num) {} // :setUsedCount(int)

} // :class ShmCache
