package com.sap.bc.proj.jstartup.sadm;

/** A write/set operation was attempted by a caller that is not the owner. */
public class ShmNotOwnerException extends ShmException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable. A catch for ShmException also
     * catches this.
     */
    static final long serialVersionUID = 8328336285623655829L;

    /**
     * Creates a new ShmNotOwnerException with a detailed reason message.
     * @param msg the name of the failed operation.
     */
    public ShmNotOwnerException(String msg) {
        super(msg);
    }

    public ShmNotOwnerException() {
        super();
    }
}
