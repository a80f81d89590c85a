/*
 * Base class for the commands run by JMXGate. initialize fixes the operation name and the JMX
 * connections, setArguments splits the target from the rest, a subclass's execute does the work
 * and stores text with setResults, and getResults hands it back. Calls go in that order, and the
 * error message in setArguments reads the name set by initialize.
 */
package com.sap.bc.proj.jstartup.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;

import javax.management.MBeanServerConnection;

/** 
 * Purpose: Template Method design pattern to decouple the different operations 
 *          required to implement the operation of start, stop and list components. 
 *          Also some other might possibly implemented in question. In this class
 *          all the commonly used operations are defined.
 * 
 */
 public abstract class JMXOperation implements JMXGate.InternalJMXOperation {
  private String mArguments = null;
  
  private String mResults = null;
  
  private String mOperationName = null;
  
  protected String mTarget = null;
  
  protected MBeanServerConnection mMBeanServerConnection = null;

  protected MBeanServerConnection mMBeanForwarder        = null;
  /* (non-Javadoc)
   * @see com.sap.bc.proj.jstartup.jmx.JMXGate.InternalJMXOperation#initialize(java.lang.String)
   */
  public void initialize(String aName) throws SecurityException,
      NoSuchMethodException, IllegalArgumentException, ClassNotFoundException,
      IllegalAccessException, InvocationTargetException {
    if (null == mMBeanServerConnection) {
      mMBeanServerConnection = ManagementFactory.getPlatformMBeanServer();
    }
    
    // The forwarder is looked up only here, and JMXGate caches each operation after its first
    // initialize, so a forwarder registered later stays unseen by that cached instance.
    if (mMBeanForwarder == null) {
      if(MBeanServerForwarder.getInstance().hasMBeanServer()) {
        mMBeanForwarder   = MBeanServerForwarder.getInstance().getMBeanServer();
      }
    }
    
    mOperationName = aName;
  }

  public abstract void execute() throws Throwable;
  
/**
 * Example: "Service a, b" gives target "service" and arguments "a, b", and "library" alone gives
 * an empty argument string; only a space after the first character splits.
 */
public void setArguments(String aArguments) throws JMXGate.JMXOperationException {
  if (aArguments != null && aArguments.length() > 0) {
    int pos = aArguments.indexOf(' ');
    if (pos > 0) {
      mTarget     = aArguments.substring(0,pos).toLowerCase();
      mArguments  = aArguments.substring(pos).trim();
    } else {
      mTarget     = aArguments.toLowerCase();
      mArguments  = "";
    }
  } else {
    throw new JMXGate.JMXOperationException(
      "no target passed in the operation(" + mOperationName + " " + aArguments + ")");
  }
}

public String getOperationName() {
  return mOperationName;
}

public String getArguments() {
  return mArguments;
}

public String getResults() {
  return mResults;
}
protected void setResults(String aResults) {
  mResults = aResults;
}

protected String getTarget() {
  return mTarget;
}

protected boolean hasForwarder () {
  return mMBeanForwarder != null;
}

}
