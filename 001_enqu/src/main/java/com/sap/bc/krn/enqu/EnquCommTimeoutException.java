package com.sap.bc.krn.enqu;

/**
 * This class indicates a communication timeout between Enqueue server and client.
 */
public class EnquCommTimeoutException extends EnquCommException
{
    private static final long serialVersionUID = 1L;

    /**
     * Create a new Exception object with the given message
     *
     * @param msg message
     */
    EnquCommTimeoutException ( String msg )
    {
        // Extends EnquCommException, so handlers catching communication errors also receive
        // timeouts.
        super ( msg );
    }
}
