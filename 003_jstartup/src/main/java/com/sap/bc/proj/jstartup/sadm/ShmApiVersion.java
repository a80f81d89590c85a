package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupNatives;

/**
 *  Class providing access to the shared memory module's API version
 */
public class ShmApiVersion {

    /**
     * Kinds of shared memory API version that can be queried.
     */
    public enum Type {
        /**
         * The ordinals 0, 1 and 2 are the int selectors below and are also passed to nativeGet, so
         * reordering the constants changes their meaning.
         */
        CURRENT,
        OLDEST,
        NEWEST
    }

    /**
     * Selector for the current API version
     */
    public static final int CURRENT = Type.CURRENT.ordinal();
    /**
     * Selector for the oldest supported API version
     */
    public static final int OLDEST = Type.OLDEST.ordinal();
    /**
     * Selector for the newest supported API version
     */
    public static final int NEWEST = Type.NEWEST.ordinal();

    /**
     * Current VM's shared memory API version
     */
    private static int curVersion = -1;
    /**
     * Location where current API version was set
     */
    private static Throwable firstLoc = null;

    /**
     * Registers the native methods of this class.
     */
    static {
	// The natives are registered once, when the class is loaded.
	JStartupNatives.registerNatives(ShmApiVersion.class);
    }

    /**
     * Retrieves the specific API shared memory version from the native module
     *
     * @param aType the symbolic small int constant defining the API version to retrieve
     * @return the requested API version.
     */
    private static final native int nativeGet(int aType);

    /**
     * Sets the API versions to use for this VM.
     *
     * @param aVersion the shared memory API version to be used in this VM.
     */
    private static final native void nativeSet(int aVersion);

    /**
     * Retrieves the specific API shared memory version from the native module
     *
     * @param aType the kind of API version to retrieve
     * @return the requested API version or -1 if the native module is not available.
     */
    public static synchronized int getApiVersion(Type aType) {
	try {
	    // Only CURRENT is cached, and only after setApiVersion has stored a value; OLDEST and
	    // NEWEST are always read from the native module.
	    return ((aType != Type.CURRENT || curVersion <= -1)
		    ? nativeGet(aType.ordinal())
		    : curVersion);
	} catch (UnsatisfiedLinkError ule) {
	    // A missing native module is reported as -1 instead of an error.
	    return -1;
	}
    } // :getApiVersion(Type)

    /**
     * Retrieves the specific API shared memory version from the native module
     *
     * @param aType the symbolic small int constant defining the API version to retrieve
     * @return the requested API version or -1 if the native module is not available.
     */
    public static synchronized int getApiVersion(int aType) {
	// aType must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
	return getApiVersion(Type.values()[aType]);
    } // :getApiVersion(int)

    /**
     * Sets the API versions to use for this VM. This call will fail if called a second
     * time.
     *
     * @param aVersion the shared memory API version to be used in this VM.
     * @throws ShmException if the API version has already been set or the native
     * module is not available
     */
    public static synchronized void setApiVersion(int aVersion) throws ShmException {
	try {
	    if (firstLoc != null) {
		// The exception carries the stack trace of the first successful call as its cause, which
		// shows where the version was fixed.
		throw new ShmException("API version already set", firstLoc);
	    } else {
		// nativeSet runs first, so if it throws, neither curVersion nor firstLoc is recorded and a
		// later call may try again.
		nativeSet(aVersion);

		curVersion = aVersion;
		firstLoc = new Throwable("API version set here");
		firstLoc.fillInStackTrace();
	    }
	} catch (UnsatisfiedLinkError ule) {
	    // A missing native module becomes a ShmException with an empty message.
	    throw new ShmException("");
	}
    } // :setApiVersion(int)

} // :class ShmApiVersion
