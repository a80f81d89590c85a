package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Represents a service or application component in the server environment.
 */
public class ShmComponent {

	/**
	 * Indicates the current or requested status of a server component
	 */
	public enum Status {
		/**
		 * Status of the server component cannot be determined or is inconsistent
		 * with the available data.
		 */
		UNKNOWN,

		/** Component is not running */
		STOPPED,

		/** Component is starting */
		STARTING,

		/** Component is running */
		STARTED,

		/** Component is stopping */
		STOPPING,

		/** Component has failed */
		FAILED,

		/** Component is being upgraded */
		UPGRADING;
	}

	/**
	 * Defines the start mode of a server component.
	 */
	public enum StartMode {
		/**
		 * Indicates an unspecified start mode. When passed to
		 * {@link ShmComponent#setStartMode(StartMode)}, an IllegalArgumentException
		 * is thrown.
		 */
		UNKNOWN,

		/** Always start the service. */
		ALWAYS,

		/** Start the service only manually. */
		MANUAL,
		LAZY, DISABLED;
	}

	/**
	 * Type of server component
	 */
	public enum Type {
		/** Component type is not known */
		UNKNOWN,
		
		/** Component type is service */
		SERVICE,
		
		/** Component type is application */
		APPLICATION
	}

	/**
	 * One Java object per shared-memory index. find, getAll, close and the constructor all lock
	 * this map, so two threads cannot create two objects for the same index.
	 */
	private static Map<Integer, ShmComponent> components = new HashMap<Integer, ShmComponent>();
	private static Map<Integer, String> aliases = new HashMap<Integer, String>();

	private static StringBuilder sb = new StringBuilder(1024);

	static {
		// Natives must be registered before nativeInit or any other native method of this class is
		// called.
		JStartupNatives.registerNatives(ShmComponent.class);
		nativeInit();
		int level = 0;
		try {
			// Read once at class load. If the lookup fails, the error is traced and the level
			// stays 0.
			level = JStartupFramework.getInteger("jstart/ShmComponent/trace", 0);
		} catch (Exception e) {
			JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, e);
		}
		// traceLevel is final, so it is assigned exactly once here from the local, not inside the
		// try and catch.
		traceLevel = level;
	}

	static native void nativeInit();

	private static native ShmComponent nativeCreate(int idx)
			throws ShmException;

	private static native int nativeFind(String name, int nameLen, int tp)
			throws ShmException;

	private static native int[] nativeGetAll(int type) throws ShmException;

	private static native String nativeFindAlias(byte[] url, int urlLen)
			throws ShmException;

	private native void nativeAddAlias(int idx, byte[] alias, int aliasLen,
			int compId, boolean ignoreCookie) throws ShmException;

	private native void nativeMarkAliases(int idx, boolean active)
			throws ShmException;

	private native int nativeAddEjb(int idx, String name, int nameLen,
			long maxIdleTime) throws ShmException;

	private native void nativeDelete(int idx, boolean removeRec)
			throws ShmException;

	private native int nativeGetGlobalStatus(int idx) throws ShmException;

	private native int nativeGetTargetStatus(int idx) throws ShmException;

	private native int nativeSetStatus(int idx, int locStatus, int expStatus)
			throws ShmException;

	private native void nativeStore(int idx, int startMode, int cause)
			throws ShmException;

	/**
	 * Finds a service or application component.
	 * @param name Name of the component (case-sensitive).
	 * @param type Type of the component.
	 * @return the component with the specified name and type.
	 * @throws ShmNotFoundException if a component with the specified name does
	 * not exist
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured
	 */
	public static ShmComponent find(String name, Type type) throws ShmException {
		int index;
		try {
			synchronized (components) {
				// The type is passed by ordinal, so the order of Type must match the native codes.
				// A null name or type throws NullPointerException.
				index = nativeFind(name, name.length(), type.ordinal());
				// -1 is the native "no such component" result.
				if (index == -1) {
					throw new ShmNotFoundException();
				}

				ShmComponent sc = components.get(index);
				if (null == sc) {
					// The lock is held across create and put, so later lookups for this index
					// return this same object.
					sc = nativeCreate(index);
					components.put(index, sc);
				}
				return sc;
			}
		} catch (ShmException se) {
			// Tracing depends on the configured level. The exception is always rethrown.
			if (ShmComponent.traceLevel > 0) {
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			}
			throw se;
		}
	}

	/**
	 * Finds the alias name matching the specified URL.
	 * @param hostnames The URL to look up.
	 * @return the matching alias name as reported by shared memory.
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured
	 */
	static String findAlias(String hostnames) throws ShmException {
		try {
			// Uses the platform default charset, and the byte length is passed rather than the
			// char count.
			byte[] hosts = hostnames.getBytes();
			return nativeFindAlias(hosts, hosts.length);
		} catch (ShmException se) {
			if (ShmComponent.traceLevel > 0) {
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			}
			throw se;
		}
	}

	/**
	 * Returns the URL most recently registered by addAlias for this cookie. A repeated cookie
	 * overwrites the earlier URL.
	 */
	static String getAlias(int cookie) {
		synchronized (aliases) {
			return aliases.get(cookie);
		}
	}

	/**
	 * Retrieves all components of the specified type in the server environment. 
	 * @param type Component type (SERVICE or APPLICATION).
	 * @return An array of components (may be empty).
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured
	 */
	public static ShmComponent[] getAll(Type type) throws ShmException {
		try {
			synchronized (components) {
				int[] indices = nativeGetAll(type.ordinal());
				ShmComponent[] foundComps = new ShmComponent[indices.length];
				ShmComponent sc;
				int j = 0;
				for (int i = 0; i < indices.length; i++) {
					int index = indices[i];
					sc = components.get(index);
					if (null == sc) {
						sc = nativeCreate(index);
						components.put(index, sc);
					}
					foundComps[j++] = sc;
				}
				ShmComponent result[] = new ShmComponent[j];
				System.arraycopy(foundComps, 0, result, 0, j);
				return result;
			}
		} catch (ShmException se) {
			if (ShmComponent.traceLevel > 0) {
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			}
			throw se;
		}
	}

	/**
	 * Starts true and is cleared only as the last step of the constructor. An object whose
	 * construction did not complete reports closed, and finalize skips it.
	 */
	volatile boolean closed = true;

	boolean active = false;

	final int index;

	final String name;

	final Type type;

	StartMode mode = StartMode.UNKNOWN;

	/**
	 * -1 means no cause. It reaches shared memory only with the next setStartMode.
	 */
	int cause = -1;

	/**
	 * Holds a Status ordinal.
	 */
	int localStatus;

	int numAliases;

	HashSet<ShmEjb> ejbs;

	static final int traceLevel;

	private ShmComponent(int idx, String name, int tp, int locStatus) {
		this.index = idx;
		this.name = name;
		// tp must be a valid Type ordinal, or ArrayIndexOutOfBoundsException is thrown.
		this.type = Type.values()[tp];
		this.localStatus = locStatus;
		this.ejbs = new HashSet<ShmEjb>();
		synchronized (components) {
			components.put(idx, this);
		}
		closed = false;
	}

	private void checkClosed() {
		if (closed) {
			throw new IllegalStateException("ShmComponent is closed");
		}
	}

	synchronized void addAlias(String url, int cookie, boolean ignoreCookie)
			throws ShmException {
		checkClosed();

		try {
			byte[] baUrl = url.getBytes();
			nativeAddAlias(index, baUrl, baUrl.length, cookie, ignoreCookie);
			synchronized (aliases) {
				// Recorded and counted only after the native call succeeds.
				aliases.put(cookie, url);
			}
			numAliases++;
		} catch (ShmException se) {
			if (ShmComponent.traceLevel > 0) {
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			}
			throw se;
		}
	}

	synchronized void markAliases(boolean bActive) throws ShmException {
		checkClosed();

		// Shared memory is called only when the flag changes. Repeating the same value does
		// nothing.
		if (active != bActive) {
			try {
				nativeMarkAliases(index, bActive);
				active = bActive;
			} catch (ShmException se) {
				if (ShmComponent.traceLevel > 0) {
					JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR,
							se);
				}
				throw se;
			}
		}
	}

	synchronized ShmEjb addEjb(String ejbName, long maxIdleTime)
			throws ShmException {
		checkClosed();

		try {
			ShmEjb ejb;
			// The handle returned by shared memory becomes the EJB's index.
			ejb = new ShmEjb(nativeAddEjb(index, ejbName, ejbName.length(),
					maxIdleTime), ejbName, maxIdleTime);
			ejbs.add(ejb);
			return ejb;
		} catch (ShmException se) {
			if (ShmComponent.traceLevel > 0) {
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			}
			throw se;
		}
	}

	/**
	 * Closes this instance and optionally removes the server component from
	 * shared memory.
	 * After a component is closed, the resources held by the associated
	 * ShmComponent object are released. Subsequent calls to service methods
	 * (except for {@link #isClosed()}) will throw a
	 * {@link java.lang.IllegalStateException}.
	 * @param removeRecord <code>true</code> if the component shall be removed from
	 * shared memory.
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured
	 */
	public synchronized void close(boolean removeRecord) throws ShmException {
		// A second close throws IllegalStateException.
		checkClosed();

		try {
			synchronized (components) {
				// Removed first, so a later find or getAll builds a fresh object for this index.
				components.remove(index);
				for (ShmEjb ejb : ejbs) {
					ejb.close();
				}
				ejbs.clear();
				// Set before nativeDelete. If the native call throws, this object is already
				// closed and uncached.
				closed = true;
				if (index >= 0) {
					nativeDelete(index, removeRecord);
				}
			}
		} catch (ShmException se) {
			if (ShmComponent.traceLevel > 0) {
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			}
			throw se;
		}
	}

	/**
	 * Same as {@link #close(boolean)} with <code>removeRecord=false</code>. 
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured
	 */
	public synchronized void close() throws ShmException {
		close(false);
	}

	/**
	 * Runs only for objects never closed. It traces their state and then closes without removing
	 * the shared-memory record.
	 */
	protected void finalize() throws ShmException {
		if (closed) {
			return;
		}
		// The builder is static and shared by every finalizer, so it must be locked.
		synchronized (sb) {
			sb.delete(0, sb.length());
			sb.append("Finalizing ShmComponent[idx=");
			sb.append(index);
			sb.append(",name=");
			sb.append(name);
			sb.append(",type=");
			sb.append(type);
			sb.append(",locStatus=");
			sb.append(localStatus);
			if (type == Type.APPLICATION) {
				sb.append(",aliases=");
				sb.append(numAliases);
				sb.append(",ejbs=");
				sb.append(ejbs.size());
			}
			sb.append("]");
			JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, sb);
		}
		close();
	}

	int getAliases() {
		checkClosed();
		return numAliases;
	}

	int getEjbs() {
		checkClosed();
		return ejbs.size();
	}

	/**
	 * Gets the expected status of the server component.
	 * Same as {@link #getTargetStatus()}.
	 * @return The expected status.
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured
	 */
	public Status getExpectedStatus() throws ShmException {
		checkClosed();
		// The native result indexes Status.values(), so the order of Status must match the native
		// status codes. Reordering the enum changes every reported status.
		return Status.values()[nativeGetTargetStatus(index)];
	}

	/**
	 * Gets the global status of the component in the instance.
	 * @return Global status (value from enumeration {@link Status}).
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured.
	 */
	public Status getInstanceStatus() throws ShmException {
		checkClosed();
		return Status.values()[nativeGetGlobalStatus(index)];
	}

	/**
	 * Gets the current status of the component in the local VM.
	 * @return Current status (value from enumeration {@link Status}).
	 */
	public Status getLocalStatus() {
		checkClosed();
		return Status.values()[localStatus];
	}

	/**
	 * Gets the component's name.
	 * @return the component's name.
	 */
	public String getName() {
		checkClosed();
		return name;
	}

	/**
	 * Gets the component's start mode.
	 * @return Start mode.
	 */
	public StartMode getStartMode() {
		checkClosed();
		return mode;
	}

	/**
	 * Gets the component's desired (target) status.
	 * @return Target status (value from enumeration {@link Status}).
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured.
	 */
	public Status getTargetStatus() throws ShmException {
		checkClosed();
		return Status.values()[nativeGetTargetStatus(index)];
	}
	
	/**
	 * Gets the type of component.
	 * @return the component type.
	 */
	public Type getType() {
		checkClosed();
		return type;
	}

	/**
	 * Checks whether this instance is closed (e.g. by {@link #close()}).
	 * @return <code>true</code> if this instance is closed.
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Sets the cause for a component failure (for tracing purposes).
	 * @param cause The cause for a component failure or <code>null</code>
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured
	 */
	public void setCause(ShmComponent cause) throws ShmException {
		checkClosed();
		if (cause == null) {
			this.cause = -1;
		} else {
			// Only the other component's index is kept.
			this.cause = cause.index;
		}
	}

	/**
	 * Sets the requested (target) status of the server component.
	 * @param status Requested status, must be one of
	 * {@link Status#STARTED} or {@link Status#STOPPED}.
	 * @return the status reported back by shared memory.
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured.
	 */
	public synchronized Status setTargetStatus(Status status)
			throws ShmException {
		checkClosed();

		// Only STARTED and STOPPED are accepted. Every other value throws IllegalArgumentException
		// before shared memory is touched.
		switch (status) {
		case STARTED:
		case STOPPED:
			// continue
			break;
		default:
			throw new IllegalArgumentException("cannot set status to " + status);
		}
		try {
			// Shares nativeSetStatus with setLocalStatus. Each caller passes UNKNOWN in the slot
			// it does not set, and that is why UNKNOWN is refused as a requested value.
			return Status.values()[nativeSetStatus(index,
					Status.UNKNOWN.ordinal(), status.ordinal())];
		} catch (ShmException se) {
			if (ShmComponent.traceLevel > 0) {
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			}
			throw se;
		}
	}

	/**
	 * Same as {@link #setTargetStatus(Status)}.
	 * @param status Requested status ({@link com.sap.bc.proj.jstartup.sadm.ShmComponent.Status#STARTED} or
	 *        {@link com.sap.bc.proj.jstartup.sadm.ShmComponent.Status#STOPPED}).
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured.
	 */
	public synchronized void setExpectedStatus(Status status)
			throws ShmException {
		setTargetStatus(status);
	}

	/**
	 * Updates the component status in the local VM.
	 * @param status The new status. Must not be {@link Status#UNKNOWN}.
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured.
	 */
	public synchronized void setLocalStatus(Status status) throws ShmException {
		checkClosed();

		if (status == Status.UNKNOWN) {
			throw new IllegalArgumentException("cannot set status to " + status);
		}

		try {
			// Updated before the native call, so this field holds the new value even if the call
			// throws.
			localStatus = status.ordinal();
			nativeSetStatus(index, localStatus, Status.UNKNOWN.ordinal());
		} catch (ShmException se) {
			if (ShmComponent.traceLevel > 0) {
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			}
			throw se;
		}
	}

	/**
	 * Sets the start mode of the component.
	 * @param mode Start mode. Must not be {@link StartMode#UNKNOWN}.
	 * @throws com.sap.bc.proj.jstartup.sadm.ShmException if an error occured.
	 */
	public void setStartMode(StartMode mode) throws ShmException {
		checkClosed();

		try {
			// IllegalArgumentException is not a ShmException, so the catch below neither traces
			// nor handles it.
			if (mode == StartMode.UNKNOWN) {
				throw new IllegalArgumentException(
						"cannot set start mode to UNKNOWN");
			}
			this.mode = mode;
			nativeStore(index, mode.ordinal(), cause);
		} catch (ShmException se) {
			if (ShmComponent.traceLevel > 0) {
				JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
			}
			throw se;
		}
	}

	/**
	 * A convenient trace representation of this ShmComponent object.
	 */
	public String toString() {

		// A closed component prints a fixed text because its fields may describe a removed record.
		if (!closed) {
			StringBuilder sb = new StringBuilder();
			sb.append("ShmComponent[idx=");
			sb.append(index);
			sb.append(",name=");
			sb.append(name);
			sb.append(",type=");
			sb.append(type);
			sb.append(",locStatus=");
			sb.append(localStatus);
			if (type == Type.APPLICATION) {
				sb.append(",aliases=");
				sb.append(numAliases);
				sb.append(",ejbs=");
				sb.append(ejbs.size());
			}
			sb.append("]");
			return sb.toString();
		}
		return "ShmComponent[closed]";
	}
}
