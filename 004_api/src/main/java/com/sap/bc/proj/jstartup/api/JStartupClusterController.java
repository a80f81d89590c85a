package com.sap.bc.proj.jstartup.api;

/**
 * Objects of this class represent individual instances of a remote
 * SAP J2EE cluster.  These <q>cluster controllers</q> provide various
 * common administrative tasks like starting and stopping servers in
 * the given cluster.
 */
public abstract class JStartupClusterController
{
   /**
    * Constructor does nothing.  This is a (abstract) base class -
    * subclasses represent the functionality provided.
    */
   protected JStartupClusterController() {};

   /**
    * Retrieves the currently active cluster instances in this SAP J2EE cluster.
    * 
    * @return Array of objects of class JStartupClusterInstance for
    *         all currently active instances.
    * 
    * @throws JStartupClusterControlException 
    *               if server instance information cannot be retrieved from the cluster.
    */
   public abstract JStartupClusterInstance[] getInstances() 
                  throws JStartupClusterControlException;
   
   /**
    * Performs a normal restart of the complete cluster.
    * 
    * @param timeout Maximum execution time allowed for this operation, 
    *                in milliseconds.
    * 
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    */
   public abstract void restartCluster(long timeout) 
                  throws JStartupClusterControlException;
   
   
   /**
    * Restarts exactly one server instance within this cluster.
    * 
    * @param name    Name of the instance to be restarted.
    * @param timeout Maximum execution time allowed for this operation, 
    *                in milliseconds.
    * 
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    * 
    */
   public abstract void restartInstance(String name, long timeout) 
                  throws JStartupClusterControlException;

   /**
    * Immediately restarts all servers in this cluster.
    * 
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    */
   public abstract void instantRestartCluster() throws JStartupClusterControlException;

   /**
    * Stops exactly one server instance within this cluster.
    * 
    * @param name    Name of the instance to be stopped.
    * @param force   whether the shutdown is forced
    * @param timeout Maximum execution time allowed for this operation, 
    *                in milliseconds.
    * 
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    */
   public abstract void shutdownInstance(String name, boolean force, long timeout)
                  throws JStartupClusterControlException;

   /**
    * Asynchronously sends a shutdown signal to a server instance of this cluster.
    * This method returns immediately, and no check is performed to
    * determine whether the given instance really shuts down after it receives
    * this notification.  If monitoring of the shutdown is needed then 
    * {@link com.sap.bc.proj.jstartup.api.JStartupClusterController#shutdownInstance(String, boolean, long)}
    * should be invoked instead.
    *
    * @param name    Name of the instance to be stopped.
    * @param force   whether the shutdown is forced
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    */
   public abstract void shutdownInstanceAsync(String name, boolean force)
                  throws JStartupClusterControlException;
   
   /**
    * Stops all server instances within this cluster.
    * 
    * @param force   whether the shutdown is forced
    * @param timeout Maximum execution time allowed for this operation, 
    *                in milliseconds.
    * 
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    */
   public abstract void shutdownCluster(boolean force, long timeout)
                  throws JStartupClusterControlException;
   
   /**
    * Asynchronously sends a shutdown signal to all instances in this cluster.
    * This method returns immediately, and no check is performed to
    * determine whether the given instance really shuts down after it receives
    * this notification.  If monitoring of the shutdown is needed then 
    * {@link com.sap.bc.proj.jstartup.api.JStartupClusterController#shutdownCluster(boolean, long)}
    * should be invoked instead.
    * 
    * @param force   whether the shutdown is forced
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    */
   public abstract void shutdownClusterAsync(boolean force) 
                  throws JStartupClusterControlException;

   
   /**
    * Stops all server instances within this cluster, with a slightly different
    * behavior than {@link #shutdownCluster(boolean, long)}. Basically the differences are:
    * <ul>
    *    <li>If the SAP J2EE cluster is currently no longer locked by a Software Deployment Manager,
    *        then this method will fail.</li>
    *    <li>This method will cause all servers to shut down while the SDM is still running.
    *        The SDM will then try to restart the cluster.</li>
    * </ul>
    * 
    * In summary: Compared to {@link #shutdownCluster(boolean, long)} the difference of this method 
    * is that the SDM will not shut down when all servers of this cluster have been
    * stopped, instead the SDM will try to restart the cluster instantly.
    * 
    * @param timeout Maximum execution time allowed for this operation, 
    *                in milliseconds.
    * 
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    */
   public abstract void shutdownClusterWithoutSDM(long timeout)
                  throws JStartupClusterControlException;

   /**
    * Asynchronously stops all server instances within this cluster, with a slightly different
    * behavior than {@link #shutdownClusterAsync(boolean)}. 
    * Difference: Compared to {@link #shutdownClusterAsync(boolean)} the difference of
    * this method is that the SDM will not shut down when all servers of
    * this cluster have been stopped, instead the SDM will try to restart the
    * cluster instantly. So usually the SDM will try to restart the cluster when
    * it receives this command.
    * <br/>
    * This method returns immediately, and no check is performed to
    * determine whether or not the cluster shutdown was successful.  
    * If monitoring is needed then 
    * {@link #shutdownClusterWithoutSDM(long)} should be used instead of this method.  
    *
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    */
   public abstract void shutdownClusterWithoutSDMAsync()
                  throws JStartupClusterControlException;
   
   /**
    * Makes dispatcher, server and message server of this cluster
    * load current security provider properties from the node specific bootstrap
    * directory. It is only necessary to invoke this method after changes to the 
    * security provider settings have been made.
    * 
    * @throws JStartupClusterControlException if an error is encountered during execution 
    *                                         of the operation.
    */
   public abstract void syncProperties()
                  throws JStartupClusterControlException;

   /**
    * Performs the same operation as {@link #syncProperties()}, with the 
    * difference that only the named process is affected 
    * (e.g. syncProperties("server0")).
    * 
    * @param processName      name of the process where the properties will be synchronized,
    *                         e.g. "bootstrap", "dispatcher", "server0", "server19", ...
    *                         (depending on how many servers are currently present on this node)
    * 
    * @throws JStartupClusterControlException if an error is encountered during execution 
    *                                         of the operation.
    */
   public abstract void syncProperties(String processName)
                  throws JStartupClusterControlException;

   
   /**
    * Terminates the message server of this SAP J2EE cluster, logs off all 
    * currently connected clients and frees the ms-port. The SAP J2EE cluster
    * remains running, but a new message server will be launched at the 
    * beginning of the next restart.
    * 
    * @throws JStartupClusterControlException
    *                if an error is encountered during execution  of the operation.
    */
   public abstract void freeCluster() throws JStartupClusterControlException;

   
   /**
    * Terminates this jstartup instance.  Since this may affect currently
    * pending cluster operations from other threads, this is primarily intended 
    * as a clean-up-and-shut-down call at the end of the application.  If you 
    * want to run jstartup operations later on, you must create a new 
    * {@link JStartupClusterController} for a specific cluster instead.
    */
   public abstract void exit();
   
   
   /**
    * Stops all processes on this cluster with the given types.
    * 
    * @param types process types for which this operation will be performed. 
    *              please use {@link JStartupControlProcess#PROCESS_TYPE_BOOTSTRAP}, {@link JStartupControlProcess#PROCESS_TYPE_DISPATCHER}
    *              {@link JStartupControlProcess#PROCESS_TYPE_SERVER} or a combined flag of these three
    * 
    * @return true if operation was successful
    */
   public abstract boolean disableProcesses(int types);
   
   /**
    * Stops all processes on this cluster with are NOT of the given types.
    * 
    * @param types process types for which this operation will be performed. 
    *              please use {@link JStartupControlProcess#PROCESS_TYPE_BOOTSTRAP}, {@link JStartupControlProcess#PROCESS_TYPE_DISPATCHER}
    *              {@link JStartupControlProcess#PROCESS_TYPE_SERVER} or a combined flag of these three
    * 
    * @return true if operation was successful
    */
   public abstract boolean disableProcessesExclude(int types);
   
   /**
    * Starts all processes on this cluster with the given types.
    * 
    * @param types process types for which this operation will be performed. 
    *              please use {@link JStartupControlProcess#PROCESS_TYPE_BOOTSTRAP}, {@link JStartupControlProcess#PROCESS_TYPE_DISPATCHER}
    *              {@link JStartupControlProcess#PROCESS_TYPE_SERVER} or a combined flag of these three
    * @return true if operation was successful
    */
   public abstract boolean enableProcesses(int types);
   
   /**
    * Starts all processes on this cluster with are NOT of the given types.
    * 
    * @param types process types for which this operation will be performed. 
    *              please use {@link JStartupControlProcess#PROCESS_TYPE_BOOTSTRAP}, {@link JStartupControlProcess#PROCESS_TYPE_DISPATCHER}
    *              {@link JStartupControlProcess#PROCESS_TYPE_SERVER} or a combined flag of these three
    * @return true if operation was successful
    */
   public abstract boolean enableProcessesExclude(int types);
   
   /**
    * Bootstraps all processes on this cluster with the given types.
    * 
    * @param types process types for which this operation will be performed. 
    *              please use {@link JStartupControlProcess#PROCESS_TYPE_BOOTSTRAP}, {@link JStartupControlProcess#PROCESS_TYPE_DISPATCHER}
    *              {@link JStartupControlProcess#PROCESS_TYPE_SERVER} or a combined flag of these three
    * @return true if operation was successful
    */
   public abstract boolean bootstrapProcesses(int types);
   
   /**
    * Bootstraps all processes on this cluster with are NOT of the given types.
    * 
    * @param types process types for which this operation will be performed. 
    *              please use {@link JStartupControlProcess#PROCESS_TYPE_BOOTSTRAP}, {@link JStartupControlProcess#PROCESS_TYPE_DISPATCHER}
    *              {@link JStartupControlProcess#PROCESS_TYPE_SERVER} or a combined flag of these three
    * @return true if operation was successful
    */
   public abstract boolean bootstrapProcessesExclude(int types);
   
   
   /**
    * Returns the currently used message server hostname for this instance.
    * @return the currently used message server hostname
    */
   public abstract String getMsHost();

   /**
    * Returns the currently used message server port number for this instance.
    * @return the currently used message server port number
    */
   public abstract int getMsPort();
   
   
}
