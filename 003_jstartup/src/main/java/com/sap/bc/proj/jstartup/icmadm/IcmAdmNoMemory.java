/*
 * Package-private subtype of IcmAdmException, so code outside this package can only catch it as
 * IcmAdmException.
 */
package com.sap.bc.proj.jstartup.icmadm;

class IcmAdmNoMemory extends IcmAdmException {

    static final long serialVersionUID = 6573109279057790443L;

    public IcmAdmNoMemory() {
        super();
    }

    public IcmAdmNoMemory(String msg) {
        super(msg);
    }

    public IcmAdmNoMemory(String msg, Throwable cause) {
        super(msg, cause);
    }
}
