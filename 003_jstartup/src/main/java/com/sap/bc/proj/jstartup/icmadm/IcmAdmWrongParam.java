/*
 * Package-private subtype thrown by Service validation and for ETAG_PREFIX in
 * IcmAdm.invalidateCacheEntries; outside code catches it as IcmAdmException.
 */
package com.sap.bc.proj.jstartup.icmadm;

class IcmAdmWrongParam extends IcmAdmException {

    static final long serialVersionUID = 5124789519935073982L;

    public IcmAdmWrongParam() {
        super();
    }

    public IcmAdmWrongParam(String msg) {
        super(msg);
    }

    public IcmAdmWrongParam(String msg, Throwable cause) {
        super(msg, cause);
    }
}
