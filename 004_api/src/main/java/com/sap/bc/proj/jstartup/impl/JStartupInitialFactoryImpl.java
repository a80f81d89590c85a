/*
 * Hands every caller the same cluster controller factory, created together with this initial
 * factory, and reports the inherited JSTARTUP_VERSION as the implementation version.
 */
package com.sap.bc.proj.jstartup.impl;

import com.sap.bc.proj.jstartup.api.JStartupClusterControllerFactory;
import com.sap.bc.proj.jstartup.api.JStartupInitialFactory;

/**
 * The implementation's initial factory, loaded by name by JStartupInitialFactory.
 */
public class JStartupInitialFactoryImpl extends JStartupInitialFactory
{
   private final JStartupClusterControllerFactory controllerFactory = new JStartupClusterControllerFactoryImpl();

   public JStartupInitialFactoryImpl()
   {
   }

   public String getJStartupImplementationVersion()
   {
      return JSTARTUP_VERSION;
   }

   public JStartupClusterControllerFactory getClusterControllerFactory()
   {
      return controllerFactory;
   }
}
