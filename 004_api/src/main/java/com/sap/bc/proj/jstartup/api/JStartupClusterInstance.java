package com.sap.bc.proj.jstartup.api;

/**
 * Objects of this class represent individual instances of a remote
 * SAP J2EE cluster.  In contrast to class
 * JStartupClusterController, these objects represent an (individual) 
 * server in the cluster - not the cluster itself.
 */
public abstract class JStartupClusterInstance
{

   /** Message ID of the server instance consisting only of cluster nodes
    *  (neither Java dispatcher, nor GW nor SDM block). */
   public static final int MS_J2EE_CLUSTERINSTANCE_LN = 115;
    
   /** Binary "and"-able value which indicates that the remote object is a 
   * jstartup instance ({@link #getMessageType()}). */
   public static final byte JCONTROL = 1;
   
   /** Binary "and"-able value which indicates that the remote object is a 
   * monitor instance ({@link #getMessageType()}). */
   public static final byte MONITOR = 2;

   /** (jcGLOBALState) Initialization. */
   public static final byte JC_GLOBAL_INITIAL      = (byte) 0;
   
   /** (jcGLOBALState) During bootstrapping. */
   public static final byte JC_GLOBAL_BOOTSTRAP    = (byte) 1;
   
   /** (jcGLOBALState) Processing messages from message server. */
   public static final byte JC_GLOBAL_MSCONNECT    = (byte) 2;

   /** (jcGLOBALState) Starting. */
   public static final byte JC_GLOBAL_STARTING     = (byte) 3;

   /** (jcGLOBALState) Cluster partially running. */
   public static final byte JC_GLOBAL_PARTRUNNING  = (byte) 4;

   /** (jcGLOBALState) Cluster running. */
   public static final byte JC_GLOBAL_RUNNING      = (byte) 5;

   /** (jcGLOBALState) Cluster stopping. */
   public static final byte JC_GLOBAL_STOPPING     = (byte) 6;

   /** (jcGLOBALState) Cluster stopped. */
   public static final byte JC_GLOBAL_STOPPED      = (byte) 7;

   /** (jcGLOBALState) jcontrol in wait state. */
   public static final byte JC_GLOBAL_WAIT         = (byte) 8;

    
   /**
    * Constructor does nothing.  This is a (abstract) base class -
    * subclasses represent the functionality provided.
    */
   protected JStartupClusterInstance() {}
   
   /**
    * Retrieves the name of this jstartup instance.
    * @return name of this instance, or null if data cannot be retrieved from 
    * the cluster.
    */
   public abstract String getName(); 

   /**
    * Retrieves the name of the local host or a list of IP-addresses if 
    * there is more than one network card in the machine which hosts this SAP J2EE 
    * cluster instance.
    * 
    * @return Name of this host as queried and returned by the local operating 
    *         system of this instance, or null if data cannot be retrieved from 
    *         the cluster.
    */
   public abstract String getHost(); 

   
   /**
    * Retrieves the IP address of the local host which hosts this SAP J2EE cluster 
    * instance.
    *  
    * @return IP address of this host as returned by <code>InetAddress.getAddress()</code> .
    *         The returned number is in network byte order, with the result's most significant byte at index = 0.
    *         Null if data cannot be retrieved from the cluster or IP address cannot be queried.
    *
    */
   public abstract String getHostAddress();

   /**
    * Returns the type of this clientobject. <br/> 
    * 
    * @return type of this object, values considered to have any meaning are: <br/>
    *         0: initialization <br/>
    *         1: jstartup instance <br/>
    *         2: jmonitor instance <br/>
    */   
   public abstract byte getMessageType();
   
   /**
    * Returns the current state of this instance. <br/> 
    * 
    * @return state of this object, values can be:<br/>
    *         0: JC_GLOBAL_INITIAL <br/>
    *         1: JC_GLOBAL_BOOTSTRAP <br/>
    *         2: JC_GLOBAL_MSCONNECT <br/>
    *         3: JC_GLOBAL_STARTING <br/>
    *         4: JC_GLOBAL_PARTRUNNING <br/>
    *         5: JC_GLOBAL_RUNNING <br/>
    *         6: JC_GLOBAL_STOPPING <br/>
    *         7: JC_GLOBAL_STOPPED <br/>
    *         8: JC_GLOBAL_WAIT <br/>
    * 
    */   
   public abstract byte getState();

   
   /**
    * Returns a jstartup instance which is local with respect to the given 
    * remote instance. <br/>
    * NOTE: Carefully make sure that this instance lives on the same network 
    * node as the remote instance. otherwise the returned (local) jstartup instance
    * (class JStartupControlInstance) will not work with the given remote jstartup
    * instance (class JStartupClusterInstance).
    * <br/>
    * <br/>
    * @return local jstartup instance (class JStartupControlInstance) to the given remote instance
    * @throws JStartupClusterControlException 
    */   
   public abstract JStartupControlInstance getControlInstance() throws JStartupClusterControlException;

   /**
    * Returns a jstartup cluster controller which is compatible to the given 
    * remote instance (typically on the same machine in the jstartup network, e.g. 
    * a java dispatcher or server instance)<br/> 
    * <br/>
    * @return jstartup cluster controller
    * @throws JStartupClusterControlException 
    */   
   public abstract JStartupClusterController getClusterController() throws JStartupClusterControlException;

}
