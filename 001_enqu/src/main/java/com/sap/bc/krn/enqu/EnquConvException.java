package com.sap.bc.krn.enqu;

/**
 * EnquConvException is the exception subclass that is used to indicate problems
 * when converting streams from or to frame-conform structures.
 */
public class EnquConvException extends EnquSystemException {
	/**
	 * 01L is an octal literal equal to 1. Changing it breaks reading instances serialized with 1.
	 */
	private static final long serialVersionUID = 01L;

	/**
	 * Constructs an exception with a message text.
	 * 
	 * @param reason message text describing the problem
	 */
	EnquConvException(String reason) {
		super(reason);
	}

	/**
	 * Constructs an exception with a message text and a REASON code.
	 * 
	 * @param reason message text describing the problem
	 * @param code REASON code for this error
	 */
	EnquConvException(String reason, int code) {
		super(reason, code);
	}
}
