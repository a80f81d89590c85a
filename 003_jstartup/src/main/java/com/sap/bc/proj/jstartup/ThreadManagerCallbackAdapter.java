/*
 * Placeholder implementation: isSystem always returns false, and setSystem always throws
 * IllegalStateException.
 */
package com.sap.bc.proj.jstartup;

public class ThreadManagerCallbackAdapter implements ThreadManagerCallback {
    public boolean isSystem() {
        return false;
    }

    public void setSystem(boolean onOff) {
        throw new java.lang.IllegalStateException("ThreadManagerCallback has not been registered");
    }
}
