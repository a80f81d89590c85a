package com.sap.bc.proj.jstartup.api;

/**
 * Local jstartup instance that controls a remote cluster instance
 * (see JStartupClusterInstance.getControlInstance).
 */
public abstract class JStartupControlInstance
{
}
