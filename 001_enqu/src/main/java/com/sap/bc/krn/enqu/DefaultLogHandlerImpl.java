/*
 * Console logger whose level is one static field shared by all instances. logTrace always prints,
 * then replaces that level, which gates logInfo (printed above 1) and logError (printed above 0).
 */
package com.sap.bc.krn.enqu;

public class DefaultLogHandlerImpl implements LogHandler {

    private static int tracelevel = 1;
    
    public void logTrace(int iTraceLevel, String message) {
        System.out.println("Enqu-Trace: " + message);
        tracelevel = iTraceLevel;
    }

    public void logInfo(String message) {
        if (1 < tracelevel) {
            System.out.println("Enqu-Info:  " + message);
        }
    }

    public void logError(String message) {
        if (0 < tracelevel) {
            System.out.println("Enqu-Error: " + message);    
        }
        
    }
    
    public int getLogLevel() {
    	return tracelevel;
    }

}
