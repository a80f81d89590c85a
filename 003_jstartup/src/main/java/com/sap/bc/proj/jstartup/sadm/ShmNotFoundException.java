package com.sap.bc.proj.jstartup.sadm;

/**  Searched object in shared or heap memory could not be found. */
public class ShmNotFoundException extends ShmException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across class changes.
     */
    static final long serialVersionUID = -4948874331321755601L;

    public ShmNotFoundException(String msg) {
        super(msg);
    }

    public ShmNotFoundException() {
        super();
    }

}
