package com.sap.bc.proj.jstartup.api;

/**
 * Exception indicating that a cluster control operation failed.
 */
public class JStartupClusterControlException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JStartupClusterControlException(String msg)
    {
        super(msg);
    }

    public JStartupClusterControlException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
