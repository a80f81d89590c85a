package com.sap.bc.proj.jstartup;

/**
 * Each class in this package passes its own Class object to registerNatives from its static
 * initializer.
 */
public
class
JStartupNatives
{

/**
 * Registers the natives in the specified class.
 */
public static final native void
registerNatives(Class c);

public static final native void
cleanupThread();

}
