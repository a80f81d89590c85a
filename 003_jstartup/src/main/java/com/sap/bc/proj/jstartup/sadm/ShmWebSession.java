package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * One object exists per shared-memory index, shared through webSessions. Objects start closed and
 * lost until the constructor's load succeeds.
 */
public class ShmWebSession { 
	enum ShmBits {
		STICKY, CORRUPT, JFREE, DEBUG, LCVALID, TEMP, MIGRATE
	}

	/**
	 * Flag bits come from the ShmBits ordinals and are handed to the native store and deactivate
	 * calls, so reordering the enum changes the bit values: STICKY 1, CORRUPT 2, DEBUG 8, LCVALID
	 * 16.
	 */
	private static final int SHM_STICKY = 1 << ShmBits.STICKY.ordinal();
	private static final int SHM_CORRUPT = 1 << ShmBits.CORRUPT.ordinal();
	private static final int SHM_DEBUG = 1 << ShmBits.DEBUG.ordinal();
	private static final int SHM_LCVALID = 1 << ShmBits.LCVALID.ordinal();
	
	/**
	 * The BS_* values are these ordinals (NONE 0, FILE 1, DATABASE 2, SHARED_MEMORY 3,
	 * SHARED_CLOSURE 4), so reordering changes the public constants. The default backingStore of 0
	 * is BS_NONE.
	 */
	enum BackingStore {
		NONE, FILE, DATABASE, SHARED_MEMORY, SHARED_CLOSURE
	}
	
	/**  No backing storage.  */
	public static final int BS_NONE = BackingStore.NONE.ordinal();
	/**  File-based backing storage. */
	public static final int BS_FILE = BackingStore.FILE.ordinal();
	/**  Database-based backing storage.  */
	public static final int BS_DATABASE = BackingStore.DATABASE.ordinal();
	/**  Shared-memory-based backing storage.  */
	public static final int BS_SHMEM = BackingStore.SHARED_MEMORY.ordinal();
	/**  SHClosures as backing storage.  */
	public static final int BS_SHCLOSURE = BackingStore.SHARED_CLOSURE.ordinal();
	
	// when closed, no more actions are permitted.
	volatile boolean closed = true;
	// true if the session is not (or no longer) known on shared memory.
	volatile boolean lost = true;
	
	/**
	 * The index of the cached client context in ABAP shared memory.
	 */
	int index = -1;	
	/**
	 * The alias id for this session.
	 */
	int aliasId;		
	/**
	 * The value of JSESSIONID sent by client.
	 */
	String jsessionId;
	/**
	 * Storage for various bit flags.
	 */
	int flags = 0;
	/**
	 * Approximate number of bytes of the HTTP request.
	 */
	int size = 0;
	/**
	 * How long to keep this client context without any changes.
	 */
	int timeout = -1;
	/**
	 * Whether and how often the context is currently activated.
	 */
	volatile int activations = 0;
	/**
	 * Cached, from Java API
	 */
	int backingStore = 0;
	/**
	 * Cached, set on store, activate and deactivate
	 */
	long updateTime;
	String userName;
	
	/* Map that lists all ShmWebSessions already created in order to avoid 
	 * multiple object creations for the same session: */
	private static HashMap<Integer, ShmWebSession> webSessions = 
		new HashMap<Integer, ShmWebSession>();
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmmss.SSS");
	/**
	 * This buffer is used only by finalize, under its own lock.
	 */
	private static StringBuffer sb = new StringBuffer(1024);
	/**
	 * traceLevel is read once at class load and is 0 if the parameter cannot be read.
	 */
	private static final int traceLevel;
	static {
		// Natives are registered before nativeInit, the first native call.
		JStartupNatives.registerNatives(ShmWebSession.class);
		nativeInit();
		int i = 0;
		try {
			i = JStartupFramework.getInteger("jstart/ShmWebSession/trace", 0);
		}
		catch (Exception e) {
			JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, e);
		}
		traceLevel = i;
	}
	
	//***************************************************************************
	//*	NATIVE METHODS																											**
	//***************************************************************************
	
	private static native void nativeInit();
	private static native int nativeFind(byte[] jsessionId, int jsessionIdLen, 
			byte[] debugTag, int debugTagLen, int aliasId, long t) throws ShmException;
	private static native int[] nativeGetAll() throws ShmException;
	private native void nativeLoad(int index, boolean clearTemp) throws ShmException; 
	private static native int nativeGetFlags(int index) throws ShmException;
	private native void nativeStore(int index, int newFlags, int size, 
			int backingStore, int timeout, long t) throws ShmException;
	private native void nativeActivate(int reqIndex, int index, long t) throws ShmException;
	private static native void nativeDeactivate(int index, long t) throws ShmException;
	private native void nativeDeactivate(int index, int newFlags, int size, 
			int backingStore, int timeout, long t) throws ShmException;
	private native void nativeSetUsername(int index, String userName, 
			int userNameLen) throws ShmException;
	private native void nativeDelete(int index, long t) throws ShmException;
	
	//***************************************************************************
	//* The constructor is private to be accessible only by static methods.
	//***************************************************************************
	private ShmWebSession(int index, 
			boolean clearTemp) throws ShmException {
		super();
		try {			
			// Versions 1 and 2 need an activation around the load; other versions, including 0,
			// load directly. The activations counter is not changed by this temporary activation.
			int abapAdvance = ShmApiVersion.getApiVersion(ShmApiVersion.CURRENT);
			if (abapAdvance > 0 && abapAdvance < 3) {
				// API versions 1 and 2 load the session while it is activated
				nativeActivate(-1, index, System.currentTimeMillis());
				try {
					nativeLoad(index, clearTemp);
				} finally {
					nativeDeactivate(index, 0);
				}
			} else {
				nativeLoad(index, clearTemp);
			}
			// The index and closed are set only after the native load succeeds. On failure no
			// object escapes and nothing is put in the map.
			this.index = index;
			closed = false;
			lost = false;
		} catch (ShmNotOwnerException snoe) {
			throw snoe;
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}

	//***************************************************************************
	//* Gives access to specified session, never creating a new session.
	//* @param jsessionId String
	//* @param debugTag String
	//* @param aliasId int
	//* @throws ShmException
	//* @return ShmWebSession
	//***************************************************************************
	public static ShmWebSession findSession(String jsessionId, String debugTag, int aliasId) 
	throws ShmException {
		try {
			// Method nativeFind requires byte[] input parameters. The following 
			// code avoids multiple String.getBytes() requests.
			byte[] baJsessionId = jsessionId.getBytes();
			byte[] baDebugTag = null;
			int debugTagLen = 0;
			if (debugTag != null) {
				baDebugTag = debugTag.getBytes();
				debugTagLen = baDebugTag.length;
			}
			
			// The native lookup and the map lookup share one lock, so concurrent finds of the same
			// index return the same object.
			synchronized (webSessions) {
				int index = nativeFind(baJsessionId, baJsessionId.length, 
						baDebugTag, debugTagLen, aliasId, System.currentTimeMillis());
				// An index of -1 from nativeFind means no matching session.
				if (index == -1)
					throw new ShmNotFoundException();
				ShmWebSession ws = webSessions.get(index);
				if (ws == null) {
					// clearTemp is true here and in getSession, but false in getAllSessions.
					ws = new ShmWebSession(index, true);
					webSessions.put(index, ws);
				}
				return ws;
			}
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}
	
	//***************************************************************************
	//* Gives access to specified session, never creating a new session.
	//* @param jsessionId String
	//* @param aliasId int
	//* @throws ShmException
	//* @return ShmWebSession
	//***************************************************************************
	public static ShmWebSession findSession(String jsessionId, int aliasId) 
	throws ShmException {
		return findSession(jsessionId, null, aliasId);
	}
	
	//***************************************************************************
	//* Returns the session of the specified index.
	//* @param index int
	//* @throws ShmException
	//* @return ShmWebSession
	//***************************************************************************
	public static ShmWebSession getSession(int index) throws ShmException {
		// No existence check is made here. An unknown index fails in the constructor's native load
		// with ShmException, and nothing is cached.
		synchronized (webSessions) {
			ShmWebSession ws = webSessions.get(index);
			if (ws == null) {
				ws = new ShmWebSession(index, true);
				webSessions.put(index, ws);
			}
			return ws;
		}
	}

	//***************************************************************************
	//* Returns an array containing all sessions listed in shared memory. The
	//* retrieved sessions may have been loaded earlier or not, depending upon
	//* whether they have been accessed before.
	//* @throws ShmException
	//* @return ShmWebSession[]
	//***************************************************************************
	public static ShmWebSession[] getAllSessions() throws ShmException {
		int abapAdvance = ShmApiVersion.getApiVersion(ShmApiVersion.CURRENT);
		try {
			synchronized (webSessions) {
				// refresh all client context objects:
				int[] indices = nativeGetAll();			
				// clone all known session objects:
				HashMap<Integer, ShmWebSession> lostSessions = 
					new HashMap<Integer, ShmWebSession>(webSessions);
				// transform all listed sessions into ShmWebSession objects:
				ShmWebSession[] foundSessions = new ShmWebSession[indices.length];
				int j = 0;
				for (int index : indices) {
					ShmWebSession foundSession = webSessions.get(index);
					if (foundSession == null) {
						try {							
							// if not yet contained in the ShmWebSession map, create it:
							foundSession = new ShmWebSession(index, false);
							webSessions.put(index, foundSession);
						} catch (ShmNotOwnerException snoe) { 
							// sessions not owned by this process are skipped
							continue;
						}
					} else
						// remove the found session from the cloned map:
						lostSessions.remove(index);
					
					// increment the "activations" counter:
					if (abapAdvance >= 2) foundSession.activations++;
					
					// j can end below indices.length when sessions are skipped, so only the first
					// j slots are used.
					foundSessions[j++] = foundSession;
				}
				// all elements in lostSessions are lost now:
				for (ShmWebSession lostSession : lostSessions.values())
					lostSession.lost = true;
				
				// the return array contains found and lost sessions
				ShmWebSession[] ret = new ShmWebSession[j + lostSessions.size()];							
				System.arraycopy(foundSessions, 0, ret, 0, j);
				// toArray() gives Object[]. The copy into ShmWebSession[] works because every
				// element is a ShmWebSession.
				System.arraycopy(lostSessions.values().toArray(), 0, ret, j, 
						lostSessions.size());
				
				return ret;
			}
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}
	
	//***************************************************************************
	//* Releases the session on shared memory.
	//* @throws ShmException
	//***************************************************************************
	public synchronized void release() throws ShmException {
		// At least one activation is needed. A closed object with no activations reports "closed"
		// rather than "not activated".
		if (activations < 1) {
			if (closed)
				throw new IllegalStateException("ShmWebSession is closed");
			else
				throw new IllegalStateException("ShmWebSession is not activated");
		}
		try {
			activations--;
			nativeDeactivate(index, 0);
			// close() keeps the index while activations are outstanding, so the remaining
			// release() calls can still deactivate. The last release after close clears the index.
			if (closed && activations < 1)
				index = -1;
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}
	
	//***************************************************************************
	//* Loads the session from shared memory.
	//* @throws ShmException
	//***************************************************************************
	public synchronized void load() throws ShmException {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		try {
			nativeLoad(index, false);
			lost = false;
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}
	
	//***************************************************************************
	//* Stores the most current parameters of this session, as defined in the 
	//* attributes. This method does not update the current activation status, 
	//* so this ShmWebSession object remains active.
	//* @throws ShmException
	//***************************************************************************
	public synchronized void store() throws ShmException {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		try {
			// updateTime is set before the native call, so it changes even if the store fails.
			updateTime = System.currentTimeMillis();
			nativeStore(index, flags, size, backingStore, timeout, updateTime); 
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}
	
	//***************************************************************************
	//* Activates the session on shared memory. The session remains activated
	//* until "deactivate()" is called.
	//* @throws ShmException
	//***************************************************************************
	public synchronized void activate() throws ShmException {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		try {
			updateTime = System.currentTimeMillis();
			nativeActivate(-1, index, updateTime);
			lost = false;
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}

	//***************************************************************************
	//* Activates the session on shared memory for the requesting index, unless
	//* it is the session's own index.
	//* @throws ShmException
	//***************************************************************************
	public synchronized void activate(int reqIndex) throws ShmException {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		try {
			updateTime = System.currentTimeMillis();
			// When reqIndex equals the session's own index, no native call is made and lost is
			// unchanged. updateTime is still refreshed.
			if (reqIndex != index) {
				// activate session on shared memory
				nativeActivate(reqIndex, index, updateTime);				
				this.lost = false;
			}
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}
	
	//***************************************************************************
	//* Deactivates the current session on shared memory.
	//* @throws ShmException
	//***************************************************************************
	public synchronized void deactivate() throws ShmException {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		try {
			nativeDeactivate(index, 0);
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}

	//***************************************************************************
	//* Updates size, sticky flag and backing store of this object and
	//* deactivates the session, transferring these attributes together with
	//* flags and timeout to shared memory.
	//* @throws ShmException
	//***************************************************************************
	public synchronized void deactivate(int size, boolean sticky, int backingStore) 
	throws ShmException {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		try {
			this.size = size;
			if (sticky)
				flags |= SHM_STICKY;
			else
				flags &= ~SHM_STICKY;
			this.backingStore = backingStore;
			updateTime = System.currentTimeMillis();
			// The cached flags and timeout travel with the new size, sticky bit and backing store.
			// The activations counter is not decremented here.
			nativeDeactivate(index, flags, size, backingStore, timeout, updateTime);
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}

	//***************************************************************************
	//* Deactivates the session of specified index on shared memory. The 
	//* attributes of a ShmWebSession object for this session are not updated.
	//* @throws ShmException
	//***************************************************************************
	public static void deactivate(int index) throws ShmException {
		ShmWebSession ws = null;
		// The map lock is released before the object lock is taken. close() and detach() hold the
		// object lock and then take the map lock, so nesting them the other way round here could
		// deadlock.
		synchronized (webSessions) {
			ws = webSessions.get(index);
		}
		if (ws != null) {
			synchronized (ws) {
				if (!ws.closed) {
					// The cached object's index is used while it is open. Closed or uncached
					// sessions fall through to the plain index below.
					nativeDeactivate(ws.index, 0);
					return;
				}
			}
		}
		nativeDeactivate(index, 0);
	}

	//***************************************************************************
	//* Detach the session from current ShmWebSession object. The object
	//* will not be able to further access this Web session.
	//***************************************************************************
	public synchronized void detach() {
		// detach() leaves closed false, so later calls pass the closed checks but work with index
		// -1. isAttached() then reports false.
		if (closed)
			return;
		synchronized (webSessions) {
			webSessions.remove(index);
			index = -1;
			this.lost = true;
		}
	}
	
	//***************************************************************************
	//* Closes the ShmWebSession object, thereby removing the Web session 
	//* from shared memory. Once this method is called, no more methods can be
	//* called on this object.
	//* @throws ShmException
	//***************************************************************************
	public synchronized void close() throws ShmException {
		// close() does nothing when called twice, and also after detach(), since detach sets the
		// index to -1.
		if (closed || this.index == -1) {
			return;
		}
		try {
			synchronized (webSessions) {
				// This is a local copy, because this.index may be set to -1 before nativeDelete
				// needs it.
				int index = this.index;
				// The object is marked closed and removed from the map before nativeDelete. If the
				// delete throws, it stays closed and out of the map.
				closed = true;
				webSessions.remove(index);
				// With outstanding activations the index is kept for release(), which clears it
				// once the count drops below 1.
				if (activations < 1) 
					this.index = -1;
				nativeDelete(index, System.currentTimeMillis());
			}
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}
	
	//***************************************************************************
	//* Finalizes the object.
	//***************************************************************************
	protected void finalize() throws ShmException {
		if (closed || index == -1)
			return;
		// The static buffer is shared by all finalizers, so it is cleared and filled only while
		// its monitor is held.
		synchronized (sb) {
			sb.delete(0, sb.length());
			sb.append("Finalizing ShmWebSession[idx=");
			sb.append(index);
			sb.append(",alias=#");
			sb.append(Integer.toHexString(aliasId));
			sb.append(",jsessionId=");
			sb.append(jsessionId);
			sb.append(",flags=");
			sb.append(flags);
			sb.append(",size=");
			sb.append(size);
			sb.append(",to=");
			sb.append(timeout);
			sb.append(",nAct=");
			sb.append(activations);
			sb.append(",bstore=");
			sb.append(backingStore);
			sb.append("]");
			JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, sb);
		}
		// An attached object collected without close() still deletes its session from shared
		// memory.
		close();		
	}
	
	//***************************************************************************
	//* Returns a string representation of this "ShmWebSession" object.
	//* @return String
	//***************************************************************************
	public String toString() {
		if (!closed) {
			StringBuffer result = new StringBuffer();
			result.append("ShmWebSession[idx=");
			result.append(index);
			result.append(",lost=");
			result.append(lost);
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
			result.append(",nAct=");
			result.append(activations);
			result.append(",bstore=");
			result.append(backingStore);
			result.append(",upd=");
			// An updateTime of 0 prints as "0" instead of a formatted date.
			synchronized (sdf) { result.append(updateTime == 0 ? "0" : sdf.format(new Date(updateTime))); }
			result.append("]");
			return result.toString();
		}
		return "ShmWebSession[closed]";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this)	return true;
		if(!(obj instanceof ShmWebSession)) return false;
		ShmWebSession e = (ShmWebSession) obj;
		// Equality uses the index alone, so two detached objects with index -1 compare equal.
		return (e.index == index);
	}
	
	@Override
	public int hashCode() {
		// The hash changes to -1 once closed, so an object must not sit in a hash-based collection
		// across close().
		if (closed) return -1;
		return index;
	}
	
 	//***************************************************************************
	//* Returns the aliasId.
	//* @return int
	//***************************************************************************
	public int getAliasId() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return aliasId;
	}

	//***************************************************************************
	//* Returns true if the ShmWebSession is still attached to a session on
	//* shared memory.
	//* @return boolean
	//***************************************************************************
	public boolean isAttached() {
		if (closed) return false;
		return index > -1;
	}

 	//***************************************************************************
	//* Returns the backing store type (one of the BS_* constants).
	//* @return int
	//***************************************************************************
	public int getBackingStore() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return backingStore;
	}

	//***************************************************************************
	//* Returns true if the local cache has been validated, false otherwise.
	//* @return boolean
	//***************************************************************************
	public boolean isCacheValid() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return (flags & SHM_LCVALID) != 0;
	}
	
	//***************************************************************************
	//* Returns true if the ShmWebSession object is closed. After being closed, no
	//* further calls on the object are accepted. 
	//* @return boolean
	//***************************************************************************
	public boolean isClosed() {
		return closed;
	}
	
	//***************************************************************************
	//* Returns true if the Web session is marked as corrupt.
	//* @return boolean
	//***************************************************************************
	public boolean isCorrupt() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return (flags & SHM_CORRUPT) != 0;
	}
	
	//***************************************************************************
	//* Returns true if the ShmWebSession object is marked for debugging.
	//* @return boolean
	//***************************************************************************
	public boolean isDebug() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return (flags & SHM_DEBUG) != 0;
	}
	
	//***************************************************************************
	//* Returns true if the specified session is marked for debugging on shared 
	//* memory.
	//* @return boolean
	//***************************************************************************
	public static boolean isDebug(int index) throws ShmException {
		ShmWebSession ws = null;
		// The map lock is released before the object lock is taken, keeping the same lock order as
		// deactivate(int).
		synchronized (webSessions) {
			ws = webSessions.get(index);
		} 
		if (ws != null) {
			synchronized (ws) {
				if (!ws.closed) {
					// The cached flags of the live object are refreshed from shared memory before
					// the debug bit is tested.
					ws.flags = nativeGetFlags(ws.index);
					return (ws.flags & SHM_DEBUG) != 0;
				}
			}
		}
		// This path is used when no object is cached or the cached one is closed.
		return (nativeGetFlags(index) & SHM_DEBUG) != 0;
	}

	//***************************************************************************
	//* Returns true if the Web session of this object was detached or could no
	//* longer be found on shared memory. In this case cached values, such as
	//* getUserName, may be outdated.
	//* @return boolean
	//***************************************************************************
	public boolean isLost() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return lost;
	}
 	
	//***************************************************************************
	//* Returns the jsessionId String that corresponds to the ShmWebSession 
	//* object.
	//* @return String
	//***************************************************************************
	public String getJsessionId() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return jsessionId;
	}
	
	//***************************************************************************
	//* Returns the approximate number of bytes of the last HTTP request.
	//* @return int
	//***************************************************************************
	public int getSize() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return size;
	}

	//***************************************************************************
	//* Returns true if the Web session is marked as sticky.
	//* @return boolean
	//***************************************************************************
	public boolean isSticky() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return (flags & SHM_STICKY) != 0;
	}
	 	
	//***************************************************************************
	//* Returns the currently set timeout.
	//* @return int
	//***************************************************************************
	public int getTimeout() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return timeout;
	}

	//***************************************************************************
	//* Returns true if the Web session has timed out.
	//* @return boolean
	//***************************************************************************
	public boolean isTimedOut() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		// timeout is in seconds and updateTime in milliseconds. The 1000L multiplier keeps the sum
		// in long arithmetic, avoiding int overflow. For example, updateTime 1,000,000 and timeout
		// 30 time out after 1,030,000. A timeout of 0 or less, or an updateTime of 0, never times
		// out.
		boolean timedOut = timeout > 0 && updateTime > 0 &&
	    System.currentTimeMillis() > updateTime + timeout*1000L;
		if (traceLevel > 0)
			JStartupFramework.dpTrace(2, "isTimedOut " + index + " is " + timedOut);
		return timedOut;
	}

	//***************************************************************************
	//* Returns the last updateTime cached locally.
	//* @return long
	//***************************************************************************
	public long getUpdateTime() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return updateTime;
	}

	//***************************************************************************
	//* Returns the user name as a String object that corresponds to this object.
	//* To obtain the latest information from shared memory, the load method has 
	//* to be called first.
	//* @return String
	//***************************************************************************
	public String getUserName() {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		return userName;
	}
	
	//***************************************************************************
	//* Sets the backingStore of this ShmWebSession object in a cached way. If
	//* updated to new values, these parameters need to be stored on shared
	//* memory.
 	//* @param store int
	//***************************************************************************
	public void setBackingStore(int store) {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		backingStore = store;
	}

	//***************************************************************************
	//* Sets the Web session's state of local caching. The parameter needs to 
	//* be stored on shared memory.
	//* @param b boolean
	//***************************************************************************
	public void setCacheValid(boolean b) {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		if (b) {
			flags |= SHM_LCVALID;
		}	
		else {
			flags &= ~ SHM_LCVALID;
		}
	}
	
	//***************************************************************************
	//* Marks the Web session as corrupt or not. The parameter needs to be
	//* stored on shared memory.
	//* @param b boolean
	//***************************************************************************
	public void setCorrupt(boolean b) {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		if (b) {
			flags |= SHM_CORRUPT;
		}	
		else {
			flags &= ~SHM_CORRUPT;
		}
	}
	
	//***************************************************************************
	//* Sets the approximate number of bytes of the HTTP request. The parameter
	//* needs to be stored on shared memory.
	//* @param size int
	//***************************************************************************
	public void setSize(int size) {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		this.size = size;
	}
	
	//***************************************************************************
	//* Sets whether the Web session is sticky. The parameter needs to be
	//* stored on shared memory.
	//* @param sticky	boolean
	//***************************************************************************
	public void setSticky(boolean sticky) {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		if (sticky) {
			flags |= SHM_STICKY;
		}	
		else {
			flags &= ~SHM_STICKY;
		}
	}

	//***************************************************************************
	//* Sets the Web session's timeout (in seconds). The parameter needs to be 
	//* stored on shared memory.
	//* @param timeout	int
	//***************************************************************************
	public void setTimeout(int timeout) {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		this.timeout = timeout;
	}
	
	//***************************************************************************
	//* Sets the user name of this ShmWebSession in order to keep it updated 
	//* on shared memory.
	//* @param userName String
	//* @throws ShmException
	//***************************************************************************
	public void setUserName(String userName) throws ShmException {
		if (closed)
			throw new IllegalStateException("ShmWebSession is closed");
		try {
			this.userName = userName;
			// The cached name is set before the native call, so on failure it differs from shared
			// memory. A null name throws NullPointerException after the field is already set. The
			// length passed is in chars.
			nativeSetUsername(index, userName, userName.length());
		} catch (ShmException se) {
			if (traceLevel > 0)
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			throw se;
		}
	}
	
}
