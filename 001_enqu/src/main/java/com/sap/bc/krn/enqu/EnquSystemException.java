/*
 * Exception carrying a message and return code; the one-argument constructor supplies -1.
 */
package com.sap.bc.krn.enqu;

public class EnquSystemException extends EnquException
{
	private static final long serialVersionUID = 1;

	EnquSystemException(String msgText)
	{
		super(msgText, -1);
	}
	
	EnquSystemException(String msgText, int rc)
	{
		super(msgText, rc);
	}
}
