package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Session entry in shared memory area.
 */
public final class ShmSession {
	static {
		// Natives must be registered before nativeInit() is called, because nativeInit is itself
		// one of the native methods being bound.
		JStartupNatives.registerNatives(ShmSession.class);
		nativeInit();
	}

	/**
	 * No backing store.
	 */
	public final static int BS_NONE = 0;
	/**
	 * Client related session backup is stored in persistent mass store (file or database).
	 */
	public final static int BS_FILE = 1;
	/**
	 * Client related session backup is stored in database connection.
	 */
	public final static int BS_DATABASE = 2;
	/**
	 * Client related session backup is stored in external shared memory area.
	 */
	public final static int BS_SHMEM = 3;
	/**
	 * The client relation of this session is based on encoded session closure.
	 */
	public final static int BS_SHCLOSURE = 4;

	/**
	 * Volatile so isClosed() reads the current value without taking the object lock.
	 */
	private volatile boolean closed = false;
	private int index = -1;
	private int aliasId;
	private String jsessionId;
	private int flags = 0;
	private int size = 0;
	private int timeout = -1;
	private int activeRequests = 0;
	private int backingStore = 0;
	private long creationTime;
	private long updateTime;

	/**
	 * Bit masks within flags. Each setter changes only its own bit and leaves the other bit
	 * unchanged.
	 */
	private static final int SHM_STICKY = 0x01;
	private static final int SHM_CORRUPT = 0x02;

    // cache of session objects
	private static HashMap sessions = new HashMap();

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmmss.SSS"); 

	private static native void nativeInit();
    private static native int nativeFind(byte[] jsessionId, int jsessionIdLength, byte[] key, int keyLength, int aliasId, long updateTime)
		throws ShmException;
    private static native int[] nativeGetAll()
    	throws ShmException;
    
    private native void nativeLoad(int index, boolean full)
		throws ShmException;
    private native void nativeStore(int index, int flags, int size, int backingStore, int timeout, long updateTime)
		throws ShmException;
    private native void nativeActivate(int oldIndex, int index, long updateTime)
		throws ShmException;
    private static native void nativeDeactivate(int index, long updateTime)
		throws ShmException;
    private native void nativeDelete(int index, long updateTime)
		throws ShmException;

    /**
     * If nativeLoad throws, index stays -1, so a later close() on this object returns immediately.
     */
    private ShmSession(int index) throws ShmException {
		super();
    	try {
	        nativeLoad(index, true);
	        this.index = index;
	        closed = false;
    	} catch (ShmException se) {
    		JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
    		throw se;
    	}    	
    }

    /**
     * Find session given by id. The session result is cached internally (getAllSessions()).
     * @param jsessionId		the session id 
     * @param aliasId			the alias id
     * @return                 	the session found
     * @exception ShmException  if shared memory problem occured
     * @see #getAllSessions()
     */
	public static ShmSession findSession(String jsessionId, int aliasId) throws ShmException {
    	try {
    		// getBytes() uses the platform default charset. The byte length is passed explicitly,
    		// and no key is given (null with length 0).
    		byte[] baJsessionId = jsessionId.getBytes();
    		int index = nativeFind(baJsessionId, baJsessionId.length, null, 0, aliasId, System.currentTimeMillis());
    		// A native result of -1 means no matching entry.
    		if (index == -1) {
    			throw new ShmNotFoundException();
    		}
    		// Reuses the cached object, so repeated lookups of the same index return the same
    		// instance.
    		synchronized (sessions) {
	    		ShmSession s = (ShmSession) sessions.get(new Integer(index));
	    		if (s == null) {
	    			s = new ShmSession(index);
	    			sessions.put(new Integer(index), s);
	    		}
	    		return s;
    		}
    	} catch (ShmException se) {
    		JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
    		throw se;
    	}
    }
	
    /**
     * Get all active sessions in the shared memory area.
     * The result is cached internally.
     * @return					all active sessions
     * @exception ShmException  if shared memory problem occured
     * @see #findSession(String, int)
     * @see #close()
     */
	public static ShmSession[] getAllSessions() throws ShmException {
    	try {
    		synchronized (sessions) {
	    		int[] indexes = nativeGetAll();
	    		// Only indexes not already cached get a new object, which loads the entry from
	    		// shared memory.
	    		for (int i = 0; i < indexes.length; i++) {
	    			Integer ii = new Integer(indexes[i]);
	    			if (!sessions.containsKey(ii)) {
	    				sessions.put(ii, new ShmSession(indexes[i]));
	    			}
	    		}
	    		// The result is every cached session, including ones cached earlier and not closed
	    		// since, not only the indexes just returned.
	    		Object[] oresult = sessions.values().toArray();
	    		ShmSession[] result = new ShmSession[oresult.length];
	    		for (int i = 0; i < oresult.length; i++) {
	    			result[i] = (ShmSession) oresult[i];
	    		}
	    		return result;
    		}
    	} catch (ShmException se) {
    		JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
    		throw se;
    	}
    }

    /**
     * Load session from shared memory.
     * @exception ShmException  if shared memory problem occured
     */
	synchronized public void load() throws ShmException {
    	if (closed) {
        	throw new ShmException("ShmSession is closed");
    	}
    	nativeLoad(index, true);
    }
    
    /**
     * Store session in shared memory.
     * @exception ShmException  if shared memory problem occured
     */
	synchronized public void store() throws ShmException {
    	if (closed) {
        	throw new ShmException("ShmSession is closed");
    	}
    	// updateTime is stamped before the native call, so it keeps the new value even if
    	// nativeStore throws.
    	updateTime = System.currentTimeMillis();
    	nativeStore(index, flags, size, backingStore, timeout, updateTime);
    }

    /**
     * Set session active and store in shared memory.
     * @exception ShmException  if shared memory problem occured
     */
	synchronized public void activate() throws ShmException {
    	if (closed) {
        	throw new ShmException("ShmSession is closed");
    	}
    	updateTime = System.currentTimeMillis();
    	// -1 is passed as the old index.
    	nativeActivate(-1, index, updateTime);
    }

    /**
     * Set session inactive.
     * @exception ShmException  if shared memory problem occured
     */
	synchronized public void deactivate() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	updateTime = System.currentTimeMillis();
    	nativeDeactivate(index, updateTime);
    }

    /**
     * Delete session in shared memory.
     * @exception ShmException  if shared memory problem occured
     */
	synchronized public void close() throws ShmException {
		// Makes close() idempotent. index is -1 once the session is closed or if construction
		// never loaded an entry.
		if (closed || index == -1) {
			return;
		}
		// Holding the cache lock keeps removal and closing atomic with respect to
		// getAllSessions().
		synchronized (sessions) {
			sessions.remove(new Integer(index));
			closed = true;
			// The index is copied because the field is reset before the native delete. Even if the
			// delete throws, the object stays closed and out of the cache.
			int locIndex = index;
			index = -1;
	    	nativeDelete(locIndex, System.currentTimeMillis());
		}
	}

	/**
	 * close() is idempotent, so finalizing a session that is already closed does nothing.
	 */
	protected void finalize() throws ShmException {
		close();
	}

	public String toString() {
		if (!closed) {
			StringBuffer result = new StringBuffer();
			result.append("ShmSession[idx=");
			result.append(index);
			result.append(",alias=#");
			result.append(Integer.toHexString(aliasId));
			result.append(",jsessionId=");
			result.append(jsessionId);
			result.append(",flags=");
			result.append(flags);
			result.append(",size=");
			result.append(size);
			result.append(",to=");
			result.append(timeout);
			result.append(",actReq=");
			result.append(activeRequests);
			result.append(",bstore=");
			result.append(backingStore);
			result.append(",cre=");
			// Zero is printed as "0" instead of being formatted as a date at the epoch.
			synchronized (sdf) { result.append(creationTime == 0 ? "0" : sdf.format(new Date(creationTime))); }
			result.append(",upd=");
			synchronized (sdf) { result.append(updateTime == 0 ? "0" : sdf.format(new Date(updateTime))); }
			return result.toString();
		}
		return "ShmSession[closed]";
	}

    /**
     * Get alias id for this session.
     * @return                 the alias id
     * @exception ShmException  if shared memory problem occured
     */
	public int getAliasId() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	return aliasId;
    }

    /**
     * Get backing store flags of session.
     * @return                 the backing store flags
     * @exception ShmException  if shared memory problem occured
     */
	public int getBackingStore() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	return backingStore;
    }

    /**
     * Get closed flag of session. The session is closed if the
     * session is not longer referenced in shared memory area.
     * @return the closed flag of session.
     */
	public boolean isClosed() {
    	return closed;
    }

    /**
     * Get corrupt flag of session.
     * @return                 the corrupt flag
     * @exception ShmException  if shared memory problem occured
     */
	public boolean isCorrupt() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	// True if the corrupt bit is set, whatever the sticky bit holds.
    	return (flags & SHM_CORRUPT) != 0;
    }

    /**
     * Get creation time of session.
     * @return					the creation time of session in milliseconds since 1/1/1970 UTC
     * @exception ShmException  if shared memory problem occured
     * @see #getUpdateTime()
     */
	public long getCreationTime() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	return creationTime;
    }

    /**
     * Get session id of session.
     * @return					the session id
     * @exception ShmException  if shared memory problem occured
     */
	public String getJsessionId() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	return jsessionId;
    }

    /**
     * Get size of session.
     * @return                 the size
     * @exception ShmException  if shared memory problem occured
     */
	public int getSize() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	return size;
    }

    /**
     * Get sticky flag of session.
     * @return                 the sticky flag
     * @exception ShmException  if shared memory problem occured
     */
	public boolean isSticky() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	return (flags & SHM_STICKY) != 0;
    }

    /**
     * Get timeout of session.
     * @return                 the timeout in seconds
     * @exception ShmException  if shared memory problem occured
     * @see #isTimedOut()
     */
	public int getTimeout() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	return timeout;
    }

    /**
     * Get timedOut flag of session.
     * This is true if timeout has passed since the update timestamp.
     * @return                 the timedOut flag
     * @exception ShmException  if shared memory problem occured
     * @see #getTimeout()
     * @see #getUpdateTime()
     */
	public boolean isTimedOut() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	// A timeout of -1 means the session never times out. Seconds are widened to long before
    	// scaling, so large timeouts do not overflow int. Example: a timeout of 1800 gives
    	// 1,800,000 ms after updateTime. A timeout of 0 means timed out as soon as the clock
    	// passes updateTime.
    	return timeout > -1 && System.currentTimeMillis() > updateTime + (timeout * 1000l);
    }

    /**
     * Get update time of session.
     * @return					the update time of session in milliseconds since 1/1/1970 UTC
     * @exception ShmException  if shared memory problem occured
     * @see #getCreationTime()
     */
	public long getUpdateTime() throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	return updateTime;
    }

    /**
     * Set backing store flag of session. Subsequent calls to store() will set this flag.
     * @param store             new backing store flags
     * @exception ShmException  if shared memory problem occured
     * @see #store()
     */
	public void setBackingStore(int store) throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	// Kept only in this object until store() writes it to shared memory. The same applies to
    	// the other setters.
    	backingStore = store;
    }

    /**
     * Set corrupt flag of session. Subsequent calls to store() will set this flag.
     * @param b                 new corrupt flag
     * @exception ShmException  if shared memory problem occured
     * @see #store()
     */
	public void setCorrupt(boolean b) throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	if (b) {
    		flags |= SHM_CORRUPT;
    	} else {
    		// Clears only the corrupt bit, leaving the sticky bit as it was.
    		flags &= ~SHM_CORRUPT;
    	}
    }

    /**
     * Set size of session. Subsequent calls to store() will set this size.
     * @param size              new size
     * @exception ShmException  if shared memory problem occured
     * @see #store()
     */
	public void setSize(int size) throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	this.size = size;
    }

    /**
     * Set sticky flag of session. Subsequent calls to store() will set this flag.
     * @param b                 new sticky flag
     * @exception ShmException  if shared memory problem occured
     * @see #store()
     */
	public void setSticky(boolean b) throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	if (b) {
    		flags |= SHM_STICKY;
    	} else {
    		flags &= ~SHM_STICKY;
    	}
    }

    /**
     * Set timeout of session. Subsequent calls to store() will set this flag.
     * @param timeout           new timeout in seconds
     * @exception ShmException  if shared memory problem occured
     * @see #store()
     * @see #isTimedOut()
     */
	public void setTimeout(int timeout) throws ShmException {
    	if (closed) {
    		throw new ShmException("ShmSession is closed");
    	}
    	this.timeout = timeout;
    }

}
