package com.sap.bc.proj.jstartup.sadm;

/** Shared memory management has encountered an invalid argument. */
public class ShmInvalidArgumentException extends ShmException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable. A catch for ShmException also
     * catches this.
     */
    static final long serialVersionUID = 2860046725271305959L;

    /**
     * Creates a new ShmInvalidArgumentException with a detailed reason message.
     * @param msg the reason of this problem.
     */
    public ShmInvalidArgumentException(String msg) {
        super(msg);
    }

    public ShmInvalidArgumentException() {
        super();
    }

}
