package com.sap.bc.proj.jstartup.sadm;

/** Basic exception for malfunction regarding shared memory. */
public class ShmException extends Exception {

    /**
     * ShmException is checked, and all Shm exceptions extend it, so one catch covers them. The
     * fixed serialVersionUID keeps serialized instances readable across class changes.
     */
    static final long serialVersionUID = -2937413104738139532L;

    /**
     * Creates a new ShmException with no information set.
     */
    public ShmException() {
        
    }

    /**
     * Creates a new ShmException with error message information.
     * @param msg the error message which should explain the problem.
     */
    public ShmException(String msg) {
        super(msg);
    }

    /**
     * Creates a new ShmException with error message and chained information.
     * @param msg the error message which should explain the problem.
     * @param cause the linked exception.
     */
    public ShmException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Creates a new ShmException with a chained causing exception.
     * @param cause the linked exception.
     */
    public ShmException(Throwable cause) {
        super(cause);
    }
}
