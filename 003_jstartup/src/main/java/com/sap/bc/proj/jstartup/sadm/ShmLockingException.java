package com.sap.bc.proj.jstartup.sadm;

/** A lock or unlock operation failed. */
public class ShmLockingException extends ShmException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable. ShmException catches this too.
     */
    static final long serialVersionUID = 8517748192235812542L;

    /**
     * Creates a new ShmLockingException with a detailed reason message.
     * @param msg the reason of this problem.
     */
    public ShmLockingException(String msg) {
        super(msg);
    }

    public ShmLockingException() {
        super();
    }
}
