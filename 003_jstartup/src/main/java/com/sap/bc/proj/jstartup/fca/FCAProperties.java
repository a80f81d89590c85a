package com.sap.bc.proj.jstartup.fca;

import com.sap.bc.proj.jstartup.JStartupNatives;

public class FCAProperties
{
    /**
     * the initialized flag
     */
    private static boolean initialized = false;
    
    /**
     * initialize the native support
     */
    static
    {
        // Natives must be bound before init1 can be called.
        JStartupNatives.registerNatives(FCAProperties.class);
    }

    /**
     * Private native method to initialize the properties.
     */
    private static native void init1(int sessionidx);

    /**
     * Initializes the native properties; only the first call has an effect.
     * 
     * @param sessionidx The id passed to the native initialization
     */
    public synchronized static void init(int sessionidx)
    {
        // Later calls are ignored, even with a different sessionidx.
        if(initialized)
            return;
        
        init1(sessionidx);
        // Set only after init1 returns, so if init1 throws, the next call runs it again.
        initialized=true;
    }

    /**
     * @return The max size of the FCA buffer.
     * @throws FCAException
     */
    public static native int getBufferSize() throws FCAException;

    /**
     * @return The max number of FCA connections.
     * @throws FCAException
     */
    public static native int getNumConns() throws FCAException;

    /**
     * @return The max number of FCA queues.
     * @throws FCAException
     */
    public static native int getNumQueues() throws FCAException;

}
