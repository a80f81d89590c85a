package com.sap.bc.proj.jstartup;

/**
 * Codes are stored in a byte and are not contiguous after APPS_STARTING, so no code may assume a
 * dense 0..N range.
 */
public interface NodeState {
    
    public final static byte
        INITIAL         = 0;
    	
    public final static byte
        WAIT_START      = 1;
    
    public final static byte 
        STARTING        = 2;
    
    public final static byte 
        RUNNING         = 3;
    
    public final static byte 
        WAIT_STOP       = 4;
    
    public final static byte 
        STOPPING        = 5;
    
    public final static byte 
        STOPPED         = 6;
    
    public final static byte 
        DEBUGGING       = 7;
    
    public final static byte 
        STOPPED_MANUALLY = 8;
    
    public final static byte 
        BOOTSTRAPPING = 9;
    
   /**
    * Prerequisite check within a bootstrap-thread passed. Starting of Applications
    */
    public final static byte 
       APPS_STARTING = 10;

    /**
     * The code jumps from 10 to 18 here.
     */
    public final static byte 
        DEPLOYING = 18;

   /**
    * J2EE Node detected shutdown signal from dispatcher
    */
    public final static byte 
       PREPARING_STOP = 19;
    
   /**
    * Shutdown signal send to Dispatcher, stopping applications ...
    */
    public final static byte 
       PREPARED_STOP = 20;

    // new state after new Layer J2EE SDM has detached itself from the connection to the dispatcher

    public final static byte
        DISCONNECTED = 23;
}
