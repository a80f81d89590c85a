package com.sap.bc.proj.jstartup.jmx;

import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Purpose: Dump operation to return the 
 *          names of the components of the cluster element
 * 
 */

public class DumpOperation extends JMXOperation {
  
    /**
     * Arguments are ignored, so "dump" needs no target, while the base class throws on an empty
     * one.
     */
    @Override
    public void setArguments(String aArguments) throws JMXGate.JMXOperationException {
      //do nothing
    }
 
    @Override
    public void execute() throws Throwable {
          // Lists every MBean name from the local platform server, plus those from the forwarder
          // when one is set. Names present in both are printed once.
          JMXOperationResult out = new JMXOperationResult();
          /*
           * Use a Set to keep result unique
           */
          Set<ObjectName> set = mMBeanServerConnection.queryNames(null, null);
          
          if (hasForwarder ()) {
            Set<ObjectName> set1 = mMBeanForwarder.queryNames(null, null);
            set.addAll (set1);
          }
          /*
           * Avoid repeats lines in out by using a Set for hosting result
           */
          for (Iterator<ObjectName> it = set.iterator();it.hasNext();) {
              out.println(it.next().toString());
          }
          setResults(out.toString());
  }

}
