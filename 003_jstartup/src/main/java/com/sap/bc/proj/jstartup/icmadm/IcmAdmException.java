/*
 * Checked base exception for IcmAdm and Service failures; IcmAdmInternalError, IcmAdmNoMemory and
 * IcmAdmWrongParam extend it.
 */
package com.sap.bc.proj.jstartup.icmadm;

public class IcmAdmException extends Exception {

	static final long serialVersionUID = 4954140721647550250L;

	public IcmAdmException() {
		super();
	}

	public IcmAdmException(String msg) {
		super(msg);
	}

	public IcmAdmException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
