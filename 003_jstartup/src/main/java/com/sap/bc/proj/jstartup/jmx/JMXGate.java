package com.sap.bc.proj.jstartup.jmx;

import com.sap.bc.proj.jstartup.JStartupFramework;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Entry point for JMX operations: parses an operation command, creates
 * the matching operation and executes it.
 * 
 */

public class JMXGate {

	/**
	 * An <code>InternalJMXOperation</code> represents a java object that in some
	 * way perform some action, basically define as one single method to execute
   * with some initialization before and some output retrieved after.
	 */
  public interface InternalJMXOperation {
    /**
     * This method should retrieve the results of the operation executed  
     * 
     * @return a String, result of the operation
     */  
    String getResults();
    
    /** 
     * This method should initialize the operation to execute. (e.g. create
     * common structures involved in execution, retrieve JMX connection) 
     * It receive as parameter the name of the operation command.  
     */
    void initialize(String aArguments) throws Throwable;
    
    /** 
     * This method should execute the operation. Just self contained 
     * to whatever need to retrieve the operation output.
     */   
    void execute() throws Throwable;
    
    /** 
     * This method should set the operation argument e.g.: target for list opearation
     * or target and service for start or stop operation.
     */
    void setArguments(String aArguments) throws JMXOperationException;
  } 

  public static class JMXOperationException extends Exception {
    private static final long serialVersionUID = -2763604118148492194L;
    public JMXOperationException(String aMessage) {
      super(aMessage);
    }
  }
  
  public static class UnsupportedJMXOperation extends Exception {
    private static final long serialVersionUID = -2763604118148492194L;
  }

  /**
   * Each value starts as a class name. On first use it is replaced by the initialized operation
   * object, which is then reused for every later call with that command. A missing class is
   * replaced by an UnsupportedJMXOperation marker.
   */
  private static Hashtable<String, Object> operationMap=new Hashtable<String, Object>();
  static {
    operationMap.put("dump","com.sap.bc.proj.jstartup.jmx.DumpOperation");
    operationMap.put("list","com.sap.bc.proj.jstartup.jmx.ListOperation");
    operationMap.put("start","com.sap.bc.proj.jstartup.jmx.ComponentOperation");
    operationMap.put("stop","com.sap.bc.proj.jstartup.jmx.ComponentOperation");
    operationMap.put("restart","com.sap.bc.proj.jstartup.jmx.ComponentOperation");
  }

  /**
   * Holds the same command names as the keys of operationMap.
   */
  public static String[] OPERATIONS = {"dump", "list", "start", "stop", "restart"};
  
  private static JMXGate mInstance = null;
  
  /**
   * -1 means not resolved yet. A failed lookup leaves -1, so the next call tries again.
   */
  private static long sInstanceID     = -1;
  private static long sClusterNodeID  = -1;
  
  /**
   * Expects a value of the form "ID<number>", e.g. "ID123" gives 123. If it cannot be read, -1 is
   * returned and the problem is traced.
   */
  public static long getInstanceID () {
    if (sInstanceID == -1) {
      String id = JStartupFramework.getParam("j2ee/instance_id");
      if (id != null && id.length() > 0) {
    	if (id.trim().startsWith("ID")) {
  	      id  = id.trim().substring("ID".length()).trim();
	      try {
	        sInstanceID = Long.parseLong(id);
	      } catch (NumberFormatException ex) {
	        JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, "Error calculating instance ID");
	        JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, ex);
	      }
    	} else {
  	        JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, "j2ee/instance_id doesn't start with ID->" + id);    		
    	}
      }  else {
          JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, "value of j2ee/instance_id is ->" + id);
      }
    } 
    return sInstanceID;
  }


  /**
   * Same rules as getInstanceID, read from elem/_nodeName.
   */
  public static long getClusterNodeID () {
    if (sClusterNodeID == -1) {
      String id = JStartupFramework.getParam("elem/_nodeName");
      if (id != null && id.length() > 0) {
        if (id.trim().startsWith("ID")) {
          id  = id.trim().substring("ID".length()).trim();
          try {
            sClusterNodeID = Long.parseLong(id);
          } catch (NumberFormatException ex) {
            JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, "Error retrieving cluster node ID");
            JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, ex);
          }
        } else {
            JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, "elem/_nodeName doesn't start with ID->" + id);         
        }
      }  else {
          JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, "value of elem/_nodeName is ->" + id);
      }
    } 
    return sClusterNodeID;
  }

  /**
   * Get the instance of this class. Singleton pattern.
   * 
   * @return this class instance
   */
  public static synchronized JMXGate getInstance() {
    // The first call also resolves both IDs for tracing. Errors there are traced and do not
    // prevent the instance from being returned.
    if (null == mInstance) {
      mInstance = new JMXGate();
      try {
        JStartupFramework.dpTrace(2,"Initialize JMXGate\n");
        JStartupFramework.dpTrace(3,"InstanceID =" + getInstanceID());
        JStartupFramework.dpTrace(3,"ClusterNodeID =" + getClusterNodeID());
      } catch (Throwable e) {
        JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, e);
      }
    }
    return mInstance;
  }
  
  /**
   * Failures are traced and returned as an "*** ERROR" line instead of being thrown.
   */
  public String executeOperation(String aOperation) {
    String result = null;
    
    InternalJMXOperation operation = null;
    
    try {
      operation = parse(aOperation.trim());
      
      if (operation == null) {
        throw new UnsupportedOperationException(aOperation.trim ());
      }
      
      JStartupFramework.dpTrace(2,"JMXGate -> execute " + operation.toString());
      long startT = System.currentTimeMillis();
      operation.execute();
      JStartupFramework.dpTrace(2,"Duration " + (System.currentTimeMillis()-startT) + " milliseconds\n");
      
      result = operation.getResults();
      
      
      JStartupFramework.dpTrace(3,"Result of operation " + operation.toString() + " is:\n");
      JStartupFramework.dpTrace(3,result + "\n");

    } catch (Throwable e) {
      JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, e);
      
      result = "*** ERROR: executing operation " + aOperation.trim() + " failed!";
    }
    
    return result;
  }

  /**
   * This method parse the operation string request to find some operation registered
   * in the map operationMap. Right now the capability of getting operation is just static,
   * dumb comparison with the beginning of the string. 
   * 
   * @param aOperation string passed as a command to JMXGate
   * 
   * @return InternalJMXOperation representing the command received; throws
   *         UnsupportedJMXOperation if it is not in the JXMGate repertoire    
   */
  @SuppressWarnings("rawtypes")
  private InternalJMXOperation parse(String aOperation) throws Throwable {
    // Commands are matched by prefix, in Hashtable iteration order. No key is currently a prefix
    // of another. Adding one that is would make the match depend on that order.
    Set<String> s = operationMap.keySet();
    for (Iterator<String> it = s.iterator(); it.hasNext();) {
      String cmd = it.next();
      
      if (aOperation.startsWith(cmd)) {
        Object o = operationMap.get(cmd);
        
        InternalJMXOperation op = null;
        if (o instanceof String) {
          try {
            // The class needs a public no-argument constructor for newInstance.
            Class c = Class.forName((String)o);
            if (null != c) {
              op = (InternalJMXOperation)c.newInstance();
              op.initialize(cmd);
              // Caches the initialized object, so initialize runs only once per command. Later
              // calls only overwrite its arguments.
              operationMap.put(cmd, op);
            }
          } catch (ClassNotFoundException ex) {
              // The missing class is remembered, and later calls fail at once without loading
              // again. Other exceptions propagate and leave the class name, so loading is retried.
              operationMap.put(cmd,new UnsupportedJMXOperation());
          }
        } else if (o instanceof InternalJMXOperation) {
            op = (InternalJMXOperation)o;
        } else if (o instanceof UnsupportedJMXOperation) {
            throw new UnsupportedJMXOperation();
        } else {
            // Ignore the case for another kind of object
            continue;
        }
        
        // The text after the command becomes the arguments, e.g. "start service deploy" gives
        // "service deploy".
        op.setArguments(aOperation.substring (cmd.length ()).trim ());
        
        return op;
      }
    }
    
    throw new UnsupportedJMXOperation();
  }
}
