package com.sap.bc.proj.jstartup.api;

/**
 * Exception indicating a problem when loading or instantiating JStartup
 * classes.
 */
public class JStartupInstantiationException extends Exception
{
    /** Underlying exception. */
    private Throwable nestedException = null;
    
    /* Default constructor not usable. */
    @SuppressWarnings("unused")
    private JStartupInstantiationException()
    {
    }

    JStartupInstantiationException(String msg, Throwable cause)
    {
        // The cause is kept in its own field and is not passed to super, so getCause() returns
        // null. Callers must use getNestedException().
        super(msg);
        nestedException = cause;
    }

    
    /**
     * Retrieves underlying exception which caused the problem.
     * 
     * @return Throwable that caused the problem
     */
    public Throwable getNestedException()
    {
       return nestedException;
    }
        
}
