/*
 * Walks the native node state through WAIT_START, STARTING, RUNNING, STOPPING and STOPPED,
 * printing the command line arguments, JVM parameters, the elem/vm/args parameter and the encoded
 * instance name along the way.
 */
package com.sap.bc.proj.jstartup;

public class JStartTest extends JStartupFramework {
    public static void main(String[] args) {
        setState(NodeState.WAIT_START);
    
        // Without arguments the run stops at WAIT_START after an error trace.
        if (args.length < 1) {
            dpTrace(DPTRACE_ERROR, "arguments missing");
            return;
        }        
        setState(NodeState.STARTING);
    
        System.out.println("Command line arguments:");
        for (int i = 0; i < args.length; i++)
            System.out.println("arg[" + i + "]:" + args[i]);
        
        String[] jvmParamArr = getJvmParams();
        System.out.println("\nJava VM parameters:");
        // getJvmParams returns null when the natives are not bound, so the loop prints nothing in
        // that case.
        for (int i = 0; jvmParamArr != null && i < jvmParamArr.length; i++)
            System.out.println("par[" + i + "] = "+ jvmParamArr[i]);
        
        setState(NodeState.RUNNING);
        System.err.println("\nJava VM arguments:");
        System.err.println(getParam("elem/vm/args"));

        // Throwable is caught so a failure here is only traced and the run still reaches STOPPING
        // and STOPPED.
        try {
            String encoding = getParam("is/instname_encoding");
            // Builds host_system_number from three profile parameters; a missing one appears as
            // "null" in the string.
            String instName = getParam("SAPLOCALHOST") + "_"
            + getParam("SAPSYSTEMNAME") + "_"
            + getParam("SAPSYSTEM");
            String encoName = getEncodedInstName(instName);
            System.out.println("Instance name:"+instName);
            System.out.println("encoded("+encoding+"):"+encoName);
        } catch (Throwable t) {
            dpTrace(DPTRACE_ERROR, t);
        }

        setState(NodeState.STOPPING);
        setState(NodeState.STOPPED);
        dpTrace(1, "*** SUCCESS");
    }

}
