/*
 * Package-private subtype of IcmAdmException, so code outside this package can only catch it as
 * IcmAdmException.
 */
package com.sap.bc.proj.jstartup.icmadm;

class IcmAdmInternalError extends IcmAdmException {

    static final long serialVersionUID = 8072561216603223781L;

    public IcmAdmInternalError() {
        super();
    }

    public IcmAdmInternalError(String msg) {
        super(msg);
    }

    public IcmAdmInternalError(String msg, Throwable cause) {
        super(msg, cause);
    }
}
