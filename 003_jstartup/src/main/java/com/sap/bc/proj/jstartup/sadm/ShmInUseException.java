package com.sap.bc.proj.jstartup.sadm;

/** Shared memory object is still in use. */
public class ShmInUseException extends ShmException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable. A catch for ShmException also
     * catches this.
     */
    static final long serialVersionUID = 3109496075135825341L;

    /**
     * Creates a new ShmInUseException with a detailed reason message.
     * @param msg the reason/problem description.
     */
    public ShmInUseException(String msg) {
        super(msg);
    }

    /**
     * Creates a new ShmInUseException.
     */
    public ShmInUseException() {
        super();
    }

}
