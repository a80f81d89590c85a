/*
 * Gives Java code static access to the native startup host: node state, profile parameters, ports,
 * process and cluster ids, tracing, dumps and a key string guarded by an access check. Natives are
 * bound in the static initializer, which drops an UnsatisfiedLinkError. Each wrapper therefore
 * catches that error and either does nothing or returns a fallback such as 0, null, false, -1 or
 * "UNKNOWN". getKeyString checks the caller's context class loader against the
 * jstartup/service_acl parameter, read through getParam, before calling its native.
 * callJmxOperation marks the running thread through the single ThreadManagerCallback that
 * registerThreadManagerCallback may set.
 */
package com.sap.bc.proj.jstartup;

import com.sap.bc.proj.jstartup.jmx.JMXGate;

import java.io.PrintWriter;
import java.io.StringWriter;

abstract public class JStartupFramework {

    public static final int PCMODE_INITIAL = 0;
    public static final int PCMODE_CONNECTED = 1;
    public static final int PCMODE_RECONNECT = 2;
    public static final int DPTRACE_ERROR = -2;
    public static final int DPTRACE_WARNING = -1;

    /**
     * Set at most once by registerThreadManagerCallback; read by callJmxOperation.
     */
    private static ThreadManagerCallback threadManagerCallback = null;

    static {
      try {
          // A binding failure is dropped so the class still loads; later native calls then throw
          // UnsatisfiedLinkError, which every wrapper below catches.
          JStartupNatives.registerNatives(JStartupFramework.class);
      }
      catch (UnsatisfiedLinkError ule)
      {
      }
    }
  
    private static final native void    nativeSetState(byte state);
    private static final native byte    nativeGetState();
    private static final native String  nativeGetParam(String param);
    private static final native String  nativeGetParam(String param, String defval);
    private static final native boolean nativeGetBool(String param, boolean defval);
    private static final native int     nativeGetInt(String param, int defval);

    private static final native String nativeGetNodeIndex();
    private static final native String[] nativeGetJvmParams();
    private static final native void    nativeSetTelnetPort(int port);
    private static final native void    nativeSetSDMPort(int port);
    private static final native void    nativeSetHttpPort(int port);
    private static final native void    nativeSetHttpsPort(int port);
    private static final native void    nativeSetP4Port(int port);
    private static final native void    nativeSetClusterId(int clusterId);
    private static final native long    nativeGetProcessId();
    private static final native long nativeRegisterJRFC();
    private static final native void nativeInvalidateETAG(byte[] rawEtag);
    private static final native void nativeInvalidateURL(byte[] rawUrl);

    private static final native void nativeGetThreadDump(String message);
    private static final native boolean nativeGetCoreDump();

    private static final native void    nativeTrace(int level, String message, int length);
    private static final native void    nativeTrace(int level, StringBuffer buffer, int length);
    private static final native void    nativeTrace(int level, StringBuilder buffer, int length);

    private static final native String  nativeGetRunMode();
    private static final native String  nativeGetRunAction();
    private static final native void nativeSetMsConnectState(int state);
    private static final native void nativeSetEnqConnectState(int state);
    private static final native int nativeGetServByName(String name);
    private static final native String nativeGetEncodedInstName(String name);
    private static final native String nativeGetKeyString();


    public static final void setState(byte state) {
      try {
          nativeSetState(state);
      }
      catch(UnsatisfiedLinkError ule)
      {
      }
    }

    public static final byte getState() {
      try {
          return nativeGetState();
      }
      catch(UnsatisfiedLinkError ule)
      {
      }
      // Fallback when the native is not bound, the same value as a real state 0.
      return 0; 
    }

    public static final String getParam(String param) {
      try {
          return nativeGetParam(param);
      }
      catch(UnsatisfiedLinkError ule) {
      }
      return null;
    }


    public static final String getParam(String param, String defval) {
      try {
          return nativeGetParam(param,defval);
      }
      catch(UnsatisfiedLinkError ule) {
      }
      // Without natives this returns null, not defval.
      return null;
    }  

    public static final boolean getBoolean(String param, boolean defval) {
      try {
          return nativeGetBool(param, defval);
      }
      catch(UnsatisfiedLinkError ule) {
      }
      // Without natives this returns false whatever defval is.
      return false;
    }

    public static final int getInteger(String param, int defval) {
      try {
          return nativeGetInt(param, defval);
      }
      catch(UnsatisfiedLinkError ule) {
      }
      // Without natives this returns 0 whatever defval is.
      return 0;
    }


    public static final String getNodeIndex(){
      try {
          return nativeGetNodeIndex();
      }
      catch(UnsatisfiedLinkError ule) {
      }
      return null;
    }

    public static final String[] getJvmParams(){
      try {
          return nativeGetJvmParams();
      }
      catch(UnsatisfiedLinkError ule) {
      }
      return null;
    }

    public static final void setTelnetPort(int port) {
        try {
          nativeSetTelnetPort(port);
        }
      catch(UnsatisfiedLinkError ule) {
      }        
    }

    public static final void setSDMPort(int port)   
    {
      try {
          nativeSetSDMPort(port);
        }
      catch(UnsatisfiedLinkError ule) {
      }         
    }

    public static final void setHttpPort(int port) 
    {
      try {
          nativeSetHttpPort(port);
        }
      catch(UnsatisfiedLinkError ule) {
      }        
    }

    public static final void setHttpsPort(int port) 
    {
      try {
          nativeSetHttpsPort(port);
        }
      catch(UnsatisfiedLinkError ule) {
      }        
    }
  
    public static final void setP4Port(int port)   
    {
      try {
          nativeSetP4Port(port);
      }
      catch(UnsatisfiedLinkError ule) {
      }
    }
    
    public static final void setClusterId(int clusterId) {
      try {
          nativeSetClusterId(clusterId);
        } catch(UnsatisfiedLinkError ule) {
      }
    }

    public static final long getProcessId() {
      try {
          return nativeGetProcessId();
        } catch(UnsatisfiedLinkError ule) {
      }
      return 0;
    }

    public static final long registerJRFC()
    {
      try {
          return nativeRegisterJRFC();
      }
      catch(UnsatisfiedLinkError ule) {
          // -1 marks that the native is not bound.
          return -1;
      }
    }

    public static final void invalidateETAG(byte[] rawEtag)
    {
      try {
          nativeInvalidateETAG(rawEtag);
      }
      catch(UnsatisfiedLinkError ule) {
      }
    }

    public static final void invalidateURL(byte[] rawUrl)
    {
      try {
          nativeInvalidateURL(rawUrl);
      }
      catch(UnsatisfiedLinkError ule) {
      }
    }

    public static final void getThreadDump(String message)
    {
      try {
          nativeGetThreadDump(message);
      }
      catch(UnsatisfiedLinkError ule) {
      }
    }

    public static final boolean getCoreDump()
    {
      try {
          return nativeGetCoreDump();
      }
      catch(UnsatisfiedLinkError ule) {
           return false;
      }
    }


    public static void dpTrace(int level, String message)
    {
      try {
          // The length is taken in Java, so a null message throws NullPointerException before the
          // native call, and that exception is not caught.
          nativeTrace(level,message,message.length());
      }
      catch(UnsatisfiedLinkError ule) {
      }
    }

    public static void dpTrace(int level, StringBuffer buffer) {      
      try {
          nativeTrace(level,buffer,buffer.length());
      }
      catch(UnsatisfiedLinkError ule) {
      }   
    }

    public static void dpTrace(int level, StringBuilder buffer) {      
      try {
          nativeTrace(level,buffer,buffer.length());
      }
      catch(UnsatisfiedLinkError ule) {
      }   
    }
  
    public static void dpTrace(int level, Throwable t) {
        // The full stack trace is rendered into a string first, so the trace holds the same text
        // printStackTrace prints.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        String message = sw.toString();
        try {
            nativeTrace(level, message, message.length());
        } catch(UnsatisfiedLinkError ule) {
        }
    }  

    public static final String getRunMode()
    {
        try {
            return nativeGetRunMode();
        }
        catch(UnsatisfiedLinkError ule) {
            // Callers see UNKNOWN for both mode and action when the natives are not bound.
            return new String("UNKNOWN");
        }
    }

    public static final String getRunAction()
    {
        try {
            return nativeGetRunAction();
        }
        catch(UnsatisfiedLinkError ule) {
            return new String("UNKNOWN");
        }
    }
    public static final void setMsConnectState(int state)
    {
    	try {
    	    nativeSetMsConnectState(state);
    	}
    	catch(UnsatisfiedLinkError ule) {
    	}
    }
    public static final void setEnqConnectState(int state)
    {
    	try {
    	    nativeSetEnqConnectState(state);
    	}
    	catch(UnsatisfiedLinkError ule) {
    	}
    }
  public static final int getServByName(String name) 
  {
    // A null name fails with NullPointerException before the native is reached; -1 is returned
    // only when the native is not bound.
    if (name == null) {
      throw new NullPointerException("name is null");
    }

      try 
      {
        return nativeGetServByName(name);
      }
      catch (UnsatisfiedLinkError ex) 
      {
	  return -1;
      }
  }

  public static final String getEncodedInstName(String name) 
  {
      try 
      {
        return nativeGetEncodedInstName(name);
      }
      catch (UnsatisfiedLinkError ex) 
      {
	  return null;
      }
  }

  // Returns the native key string if the context class loader of the calling
  // thread matches an entry of the jstartup/service_acl parameter.
  public static final String getKeyString() 
  {
      try
      {
          // Starts true, so a null context class loader skips the check and is allowed.
          boolean     xAllowAccess = true;
          ClassLoader xCtxClassLoader = Thread.currentThread().getContextClassLoader();

          // The default list allows loader names beginning with service: or library:, and the name
          // interface: either exactly or as the part before the first space.
          String xSecurePathList = getParam("jstartup/service_acl", "service:*;library:*;interface:");
          // An empty entry makes charAt(-1) below throw; the generic catch traces it and null is
          // returned.
          String[] xSecureParts = xSecurePathList.split(";");
          if (xCtxClassLoader != null)
          {
              String xCtxName = xCtxClassLoader.toString();
              for (String xPart : xSecureParts)
              {
                  // check for simple wildcard
                  // check for start match
                  // check for ctx name without ctx parameters
                  // otherwise check for exact match
                  String xTrPart = xPart.trim();
                  int xLastInx   = xTrPart.length() - 1;
                  // For a loader named "service:x param", entries without a wildcard are compared
                  // with "service:x". An index of 0 or -1 means the whole name is compared.
                  int xSpaceInx  = xCtxName.indexOf(' ');
                  if (xTrPart.equals("*"))
                  {
                      xAllowAccess = true;
                  }
                  else
                  if (xTrPart.charAt(xLastInx) == '*')
                  {
                      // Trailing * means a prefix match: "library:*" accepts any name starting
                      // with "library:".
                      xAllowAccess = xCtxName.startsWith(xTrPart.substring(0, xLastInx));
                  }
                  else
                  if (xSpaceInx > 0)
                  {
                      xAllowAccess = xCtxName.substring(0, xSpaceInx).equals(xTrPart);
                  }
                  else
                  {
                      xAllowAccess = xCtxName.equals(xTrPart);
                  }
                  // The first allowing entry wins. If none matches, xAllowAccess keeps the last
                  // entry's false.
                  if (xAllowAccess == true)
                  {
                      break;
                  }
              }
          } // else == null means it's "system"
      
          if (xAllowAccess)
          {
              dpTrace(2, "Allow access to getKeyString for context:" + xCtxClassLoader + " jstartup/service_acl=" + xSecurePathList);
            // The native is called only after the check passes, and the grant is traced at level
            // 2.
            return nativeGetKeyString();
          }
          else
          {
              dpTrace(DPTRACE_WARNING, "Reject call to getKeyString for context:" + xCtxClassLoader + " jstartup/service_acl=" + xSecurePathList);
          }
      }
      catch (UnsatisfiedLinkError ex) 
      {
      }
      catch (SecurityException ex)
      {
      }
      catch (Exception ex)
      {
          dpTrace(DPTRACE_WARNING,ex.getMessage());
      }
      
      // Reached on rejection and on every caught error. An unbound native and a SecurityException
      // return null silently, while other exceptions are traced as warnings first.
      return null;
  }
  
  
  /**
   * Executes the given operation through the JMX gate,
   * marking the current thread as a system thread first.
   */
  static String callJmxOperation(String operation) {
    
    // The system flag is set before the operation runs and reset after it, also on error; with no
    // registered callback the operation runs unmarked.
    if (threadManagerCallback != null) {
      threadManagerCallback.setSystem(true);
    }

    JMXGate gate = JMXGate.getInstance();
    try {
      return gate.executeOperation(operation);  
    } finally {
      if (threadManagerCallback != null) {
        threadManagerCallback.setSystem(false);
      }
    }
  }
  
  /**
   * Only one callback can ever be registered, and a second call throws even with the same object.
   * Passing null leaves the slot empty, so a later call still succeeds.
   */
  public static final void registerThreadManagerCallback(ThreadManagerCallback cb) {
    if (threadManagerCallback != null) {
      throw new IllegalStateException("ThreadManagerCallback has already been registered");
    }
    threadManagerCallback = cb;
  }
}
