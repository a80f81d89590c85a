package com.sap.bc.proj.jstartup.api;

/**
 * Represents one operating system process that is under control of a cluster 
 * node.  Whether or not a certain operating system process can be 
 * controlled using JStartup is determined by the SAP J2EE cluster management
 * configuration. 
 */
public abstract class JStartupControlProcess
{

    /**
     * Process states as reported by getState(). Callers compare the int that getState() returns
     * against these byte constants, so the numbers themselves are the contract and must not be
     * renumbered. The byte widens to int in such a comparison, and the error result -1 matches
     * none of them.
     */
    public static final byte     INITIAL = (byte)  0; //Process initial
    /**
     * The WAIT_ states sit beside their active counterparts: WAIT_STARTING (1) comes before
     * STARTING (2), and WAIT_STOPPING (4) comes before STOPPING (5). Code that tests "starting" or
     * "stopping" by value has to include both numbers.
     */
    public static final byte WAIT_STARTING = (byte)1; //Wait to start
    public static final byte    STARTING = (byte)  2; //Process starting
    public static final byte     RUNNING = (byte)  3; //Process running
    public static final byte WAIT_STOPPING = (byte)4; //Wait to stop
    public static final byte    STOPPING = (byte)  5; //Process stopping
    public static final byte     STOPPED = (byte)  6; //Process stopped
    /**
     * getStateString() reports these states by the same names as the constants, so the text and
     * the numeric forms can be matched one to one.
     */
    public static final byte   DEBUGGING = (byte)  7; //Debugging
    /**
     * Values 8 and 9 are not assigned and APPS_STARTING jumps to 10. The states are therefore not
     * a dense 0..n range. An array indexed by state needs at least 11 slots, and a switch needs a
     * default branch.
     */
    public static final byte APPS_STARTING = (byte) 10; //Applications are starting

    /**
     * Process types as reported by getType(). PROCESS_TYPE_UNKNOWN (0) is not in the documented
     * list of getType() results, so it serves as the value for a type that has no meaning.
     */
    public static final int PROCESS_TYPE_UNKNOWN    = 0;
    /**
     * BOOTSTRAP, DISPATCHER and SERVER are the values named for the types argument of the cluster
     * controller's enable, disable and bootstrap process methods.
     */
    public static final int PROCESS_TYPE_BOOTSTRAP  = 1;
    public static final int PROCESS_TYPE_DISPATCHER = 2;
    public static final int PROCESS_TYPE_SERVER     = 3;
    public static final int PROCESS_TYPE_SDM        = 4;
    public static final int PROCESS_TYPE_ICM        = 5;
    public static final int PROCESS_TYPE_GW		   = 6;
    /**
     * 7 has no constant and DPROXY is 8, so a switch over getType() needs a default branch for 7
     * and for any other unlisted value.
     */
    public static final int PROCESS_TYPE_DPROXY	   = 8;
    
    
    /**
     * Constructor does nothing.  This is an abstract base class, subclasses 
     * represent the individual functionality.
     */
    protected JStartupControlProcess() {}
 
    
    /**
     * Retrieves the name this process has in the node startup
     * configuration.
     * 
     * @return process name
     */
    public abstract String getName(); 
    
    
    /**
     * Retrieves integer which indicates the processtype of this process. <br/> 
     * 
     * @return type of this process values considered to have any meaning are: <br/>
     *         1: Bootstrap process <br/>
     *         2: Dispatcher process <br/>
     *         3: Server process <br/>
     *         4: SDM process <br/>
     *         5: ICM process <br/>
     *         6: GW process <br/>
     *         8: DPROXY process <br/>
     */
    public abstract int getType();

    /**
     * Retrieves the operating process ID of this process.
     * 
     * @return operating system process ID of this process (platform-specific)
     */
    public abstract long getPID();

    
    /**
     * Retrieves flag that is associated with the restart property.<br/>
     * 
     * @return restart constante: <br/>
     *         0: don't restart <br/>
     *         1: onDemand <br/>
     *         2: always <br/>
     */
    public abstract int getRestartFlag();
    
    
    /**
     * Retrieves current process state, which can be one of these:<br/>
     * <br/>
     * 0: INITIAL <br/>
     * 1: WAIT_STARTING <br/>
     * 2: STARTING <br/>
     * 3: RUNNING <br/>
     * 4: WAIT_STOPPING <br/>
     * 5: STOPPING <br/>
     * 6: STOPPED <br/>
     * 7: DEBUGGING <br/>
     * 10: APPS_STARTING <br/>
     * 
     * @return integer representing one of the constants <br/>
     *         listed above, or -1 if an error occurred
     */
    public abstract int getState();
    
    
    /**
     * Retrieves the current process state as text, which can be one 
     * of these constants:
     * <ul>
     * <li>INITIAL </li>
     * <li>RUNNING </li>
     * <li>STOPPED </li>
     * <li>STARTING </li>
     * <li>STOPPING </li>
     * <li>DEBUGGING </li>
     * <li>WAIT_STARTING </li>
     * <li>WAIT_STOPPING </li>
     * <li>APPS_STARTING </li>
     * </ul>
     * 
     * @return text representing one of the constants listed above
     */
    public abstract String getStateString();
     

    /**
     * Retrieves integer representing the http-port number.  If the java 
     * process has no http port then the returned value is -1.
     * 
     * @return http port number associated with this process or -1, if no 
     *         such value exists
     */
    public abstract int getHttpPort();


    /**
     * Retrieves integer representing the https-port number.  If the java 
     * process has no https port then the returned value is -1.
     * 
     * @return https port number associated with this process or -1, if no 
     *         such value exists
     */
    public abstract int getHttpsPort();
    
    /**
     * Retrieves integer representing the p4-port number.  If the java 
     * process has no p4 port then the returned value is -1.
     * 
     * @return p4 port number associated with this process or -1, if no 
     *         such value exists
     */
    public abstract int getP4Port();
    
    /**
     * Retrieves integer representing the telnet-port number.  If the 
     * process has no telnet port then the returned value is -1.
     * 
     * @return telnet port number associated with this process or -1, if no 
     *         such value exists
     */
    public abstract int getTelnetPort();
    
    /**
     * Retrieves integer representing the restart-count.
     * @return restart count
     */
    public abstract int getRestartCount();
    
    /**
     * Retrieves integer representing the error-count.
     * @return error count
     */
    public abstract int getErrorCount();

    
    /**
     * Retrieves integer indicates whether the dispatcher or server process is 
     * debuggable. <br/>
     *           1 (TRUE)  = Java dispatcher/server is allowed to be debugged. <br/>
     *           0 (FALSE) = Java dispatcher/server is not allowed to be 
     *           debugged. (NOT debuggable) <br/>
     *          -1         = Error case
     * @return 1 / 0 / -1
     */
    public abstract int getDebuggable();
      

    /**
     * Retrieves integer indicates whether the dispatcher or server process in  
     * this cluster (instance) has been started as "debuggable JVM". "debuggable" 
     * means in this case that certain internal flags were set to enable JVM 
     * debugging if needed. <br/>
     *           1 (TRUE)  = Java dispatcher/server started with "debuggable" flag. <br/> 
     *           0 (FALSE) = Java dispatcher/server not started with "debuggable" 
     *           flag. <br/> 
     *          -1         = Error case
     * @return 1 / 0 / -1
     */
    public abstract int getDebugMode();

    
    /**
     * Retrieves debug port.
     * @return debug port
     */
    public abstract int getDebugPort();
    
    
    /**
     * Indicates whether this Java dispatcher/server is excluded from load balancing. 
     *  <br/>          
     *      1 (TRUE) = Load balancing restricted.  <br/>
     *      0 (FALSE)= Load balancing not restricted <br/> 
     *      -1       = Error condition
     *              
     * @return 1 / 0 / -1
     */
    public abstract int getLoadBalanceRestricted();

    /**
     * Retrieves SDM port.
     * @return sdmPort
     */
    public abstract int getSDMPort();

    /**
     * Retrieves ID of cluster.
     * @return ID of cluster
     */
    public abstract int getClusterId();
    
    /**
     * Enables (starts) the operating system process, or rather sends the 
     * corresponding signal to jcontrol.exe.
     * 
     * @return boolean true if action succeeded
     */
    public abstract boolean enableProcess();


    /**
     * Disables (stops) the operating system process, or rather sends the 
     * corresponding signal to jcontrol.exe.
     * 
     * @return boolean false if action failed
     */
    public abstract boolean disableProcess();
    
    /**
     * Enables JVM debugging for a dispatcher or server process. A dispatcher or 
     * server process has to be started with enabled JVM debugging to be able to 
     * attach a debugger to it and step/debug its VM.<br/> 
     * [Emergency analysis for developers and support staff]
     * 
     * @return boolean false if action failed
     */
    public abstract boolean enableDebugging();

    
    /**
     * Disables JVM debugging for a dispatcher or server process.<br/> 
     * [Emergency analysis for developers and support staff]
     * 
     * @return boolean false if action failed
     */
    public abstract boolean disableDebugging();
    
    
    /**
     * Orders this java process to restart itself.
     *
     * @return boolean true if action succeeded
     */
    public abstract boolean restartProcess();
    
    
    /**
     * Orders this java process to create a thread dump.  The thread dump is 
     * made by the JVM running this operating system process and written to 
     * the JVM standard out (stdout) stream. 
     * <br/>
     * Note: The behavior of this method is JVM-specific, the thread dump may
     *       or may not be written to the default output log.
     *
     * @return boolean true if action succeeded
     */
    public abstract boolean dumpStackTrace();

    
    /**
     * Enables (activates) the debugging session of this process.
     * <br/>
     * Note: Enabling debugging activates the debugging session only. 
     * In contrast, {@link #enableDebugging()} enables the JVM debug port
     *
     * @return boolean true if action succeeded
     */
    public abstract boolean enableDebugSession();

    
    /**
     * Disables (deactivates) the debugging session of this process.
     * <br/>
     * Note: Disabling debugging  deactivates the debugging session 
     * only. In contrast, {@link #disableDebugging()} disables
     * the JVM debug port
     * 
     * @return boolean true if action succeeded
     */
    public abstract boolean disableDebugSession();


    /**
     * Increases the trace level of this process.
     * 
     * @return boolean true if action succeeded
     */
    public abstract boolean traceIncrement();


    /**
     * Decreases the trace level of this process.
     * 
     * @return boolean true if action succeeded
     */
    public abstract boolean traceDecrement();


}
