/*
 * Runs start, stop and restart on named services or applications through the forwarded MBean
 * server, and supplies the query patterns that ListOperation reuses for listing. execute maps the
 * command name to an MBean method and runs a one-time service listing shared by every instance. It
 * then splits the comma-separated argument into names, builds one ObjectName pattern per name with
 * buildQueries, and invokes the method on every match. Each result becomes a line of name, tab,
 * result, and a name with no match yields name, tab, 0. Without a forwarder nothing is invoked and
 * nothing is printed.
 */
package com.sap.bc.proj.jstartup.jmx;

import com.sap.bc.proj.jstartup.JStartupFramework;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Purpose     : Provide different operations related to J2EE components e.g. services, 
 *               applications, libraries and interfaces. For this this class uses instance ID
 *               to create the query string for services and the cluster node ID for
 *               applications. For libraries and interfaces the query string uses the
 *               J2EE types SAP_J2EELibraryPerNode and SAP_J2EEInterfacePerNode.
 */

public class ComponentOperation extends JMXOperation {
  /**
   * {0,number,#} prints the ID as a plain integer, so 1234 gives 1234 rather than 1,234; the
   * trailing ,* lets other key properties match.
   */
  private static final String SERVICE_QUERY_FORMAT  = "*:cimclass=SAP_ITSAMJ2eeService,SAP_ITSAMJ2eeInstance.J2eeInstanceID={0,number,#},*";
  
  private static final String SERVICE_NAME_QUERY_FORMAT  = "*:cimclass=SAP_ITSAMJ2eeService,SAP_ITSAMJ2eeInstance.J2eeInstanceID={0,number,#},SAP_ITSAMJ2eeService.Name={1},*";
  
  private static final String APPLICATION_QUERY_FORMAT  = "*:cimclass=SAP_ITSAMJ2eeApplicationInstance,SAP_J2EEClusterNode={0,number,#},*";
  
  private static final String APPLICATION_NAME_QUERY_FORMAT  = "*:cimclass=SAP_ITSAMJ2eeApplicationInstance,SAP_J2EEClusterNode={0,number,#},SAP_ITSAMJ2eeApplicationInstance.Name={1},*";
  
  /**
   * Maps the command name given to initialize onto the MBean operation name that is invoked; a
   * command absent here makes execute throw.
   */
  private static Hashtable<String, String> _methods = new Hashtable<String, String> ();
  
  /**
   * Static, so the service listing in listServicesOnce runs once for all instances together, not
   * once per object.
   */
  private static boolean serviceListDone = false; 
  
  static {
    _methods.put("start",  "Start");
    _methods.put("stop",   "Stop");
    _methods.put("restart","Restart");
  }
  
  /* (non-Javadoc)
   * @see com.sap.bc.proj.jstartup.jmx.JMXGate.InternalJMXOperation#execute()
   */
  @Override
  public void execute() throws Throwable {
    String key = getOperationName();
    
    String methodName = _methods.get(key);
    
    if (methodName != null) {
      JMXOperationResult opresult = new JMXOperationResult();
      
      if (hasForwarder ()) {
        listServicesOnce ();
        
        String[] names = getArguments().split(",");// get the list of components
        if (names.length > 0) {
          JStartupFramework.dpTrace(2, "execute " + methodName + " for " + getTarget () + " elements " + Arrays.toString(names));
          int i = 0;
          // These stay null for services, so the MBean operation is invoked without parameters;
          // applications get a long 0 and a boolean false, with matching type names in signature.
          Object[] args = null;
          String[] signature = null;
          
          if (isTargetApplication ()) {
            args      = new Object [2];
            args [0]  = new Long (0);
            args [1]  = new Boolean (false);
            
            signature = new String [2];
            signature [0] = "long";
            signature [1] = "boolean";
          }
          
          // one query per component name, in the same order as names
          for (String query : buildQueries(names)) {
            JStartupFramework.dpTrace(2, "execute " + methodName + " for " + query );
            Set<ObjectName> objects = mMBeanForwarder.queryNames(new ObjectName(query), null);
            if (objects.isEmpty ()) {
              opresult.println(names[i] + "\t0"); // 0 == FALSE
              
              JStartupFramework.dpTrace(3, "component " + names [i] + " not found\n");
            } else {
              // A pattern can match several MBeans; each one is invoked and gets its own output
              // line under the same name.
              for (Iterator<ObjectName> it = objects.iterator();it.hasNext();) {
                Object result = mMBeanForwarder.invoke(it.next(), methodName, args, signature);

                JStartupFramework.dpTrace(3, "execute " + methodName + " on " + names [i] + " [" + (result != null ? result.toString () : "null") + "]\n");
                opresult.println(names[i] + "\t" + (result != null ? result.toString() : "null"));
              }
            }
            i++;
          }
        }  	   
      }
      
      setResults(opresult.toString());
    } else {
      throw new JMXGate.UnsupportedJMXOperation();
    }
  }

  private void listServicesOnce () {
    // On failure the flag stays false, so the listing is tried again on the next execute; the list
    // output itself is discarded.
    if (serviceListDone == false) {
      ListOperation operation = new ListOperation ();
      
      try {
        operation.initialize("list");
        operation.setArguments("service");
        operation.execute();
        
        
        serviceListDone = true;
      } catch (Throwable e) {
        JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, e);
        serviceListDone = false;
      }
    }
  }
  
  /**
   * Purpose   : Creates the queries according to the target name 
   *             passed like service  
   *             
   * @param names
   * @return String[]
   */ 
   protected String[] buildQueries(String[] names) {
    String suffix = null;
    
    long id       = -1;
    
    if  (isTargetService()) {
      suffix    = SERVICE_NAME_QUERY_FORMAT;
      id        = JMXGate.getInstanceID ();
    } else if (isTargetApplication ()) {
      suffix    = APPLICATION_NAME_QUERY_FORMAT;
      id        = JMXGate.getClusterNodeID ();
    }
    
    String[] ary = new String[names.length];

    for (int i = 0; i < names.length; i++) {
      // Example: target service, instance ID 5 and names {"a", " b"} give patterns with
      // J2eeInstanceID=5 and Name=a, then Name=b, since each name is trimmed.
      ary [i] = MessageFormat.format(suffix, new Long (id), names[i].trim ());
    }
    return ary;
    
  }
  
  /**
   * Builds a pattern that matches every component of the target rather than one name; library and
   * libs share a pattern, and an unrecognized target returns null.
   */
  protected String buildQuery() {
    if (isTargetService ()) {
      return MessageFormat.format(SERVICE_QUERY_FORMAT, new Long (JMXGate.getInstanceID()));
    } else if (isTargetApplication ()) {
      return MessageFormat.format(APPLICATION_QUERY_FORMAT, new Long (JMXGate.getClusterNodeID()));
    } else if (mTarget.equals("library") || mTarget.equals("libs")) {
      return "*:j2eeType=SAP_J2EELibraryPerNode,*";
    } else if (mTarget.equals("interface")) {
      return "*:j2eeType=SAP_J2EEInterfacePerNode,*";
    }
    return null;
  }
  
  
  /**
   * Check is target is service or not
   * 
   * @return boolean
   */
  protected boolean isTargetService () {
    return mTarget.equals("service");
  }
  
  protected boolean isTargetApplication () {
    return mTarget.equals ("application");
  }
}
