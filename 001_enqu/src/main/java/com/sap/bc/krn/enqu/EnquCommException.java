package com.sap.bc.krn.enqu;

/**
 * This class indicates a communication error between Enqueue server and client.
 */
public class EnquCommException extends EnquSystemException
{
    private static final long serialVersionUID = 1L;

    /**
     * Create a new Exception object with the given message
     *
     * @param msg message
     */
    EnquCommException ( String msg )
    {
        // Package-private, so only classes in this package create it, e.g. EncomiMessage on bad
        // header fields.
        super ( msg );
    }
}
