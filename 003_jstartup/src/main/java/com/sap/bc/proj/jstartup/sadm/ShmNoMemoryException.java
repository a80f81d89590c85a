/*
 * Exception for a full shared memory table. It can carry a ShmTableInfo giving the table's type,
 * size, used count and peak.
 */
package com.sap.bc.proj.jstartup.sadm;

/**
 * Signals that a shared memory table is full.
 * 
 */
public class ShmNoMemoryException extends ShmException {

    static final long serialVersionUID = -5485181508576380646L;

    private ShmTableInfo info;

    public ShmNoMemoryException(String msg) {
        super(msg);
    }

    public ShmNoMemoryException() {
    }

    private ShmNoMemoryException(String msg, int type, int size, int used,
            int peak) {
        super(msg);
        info = new ShmTableInfo(type, size, used, peak);
    }

    /**
     * Null unless the object was built by the five-argument private constructor.
     */
    public ShmTableInfo getInfo() {
        return info;
    }
}
