package com.sap.bc.proj.jstartup.api;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Factory class from which instances of the various JStartup classes 
 * can be obtained.  This needs to be the starting point of using JStartup.
 * <p/>
 * Typically you create an instance of this class, then create a 
 * {@link com.sap.bc.proj.jstartup.api.JStartupClusterControllerFactory} using that 
 * initial instance.  From there on, use the cluster controller factory as a starting 
 * point for controlling the SAP J2EE cluster instances.
 */
public abstract class JStartupInitialFactory
{
   /** Revision of this JStartup API. */
   protected static final String JSTARTUP_VERSION = "1.0";

   
   /* Default value for jstartup implementation version info. */
   static final String JSTARTUP_UNKNOWN_VERSION = "unknown";
   
   /**
    * Name of the JStartup implementation class to instantiate.
    */
   private static final String FACTORY_IMPL_CLASS 
                                 = "com.sap.bc.proj.jstartup.impl.JStartupInitialFactoryImpl";

   /**
    * Map holding the factory objects, keyed by implementation class. 
    * Different application classloaders and implementation versions 
    * may be running side by side within one single virtual machine.
    */
    private static HashMap factories = new HashMap();

    
    /**
    * Default constructor.  Only subclasses can use this.
    */
    protected JStartupInitialFactory() {};
      
    
    /**
     * Retrieves a new instance of this class.
     * 
     * @return initial JStartup factory for creating further 
     *         JStartup objects
     * 
     * @throws JStartupInstantiationException 
     *         if underlying implementation classes cannot be instantiated.
     */
    public static JStartupInitialFactory getInitialFactory()
                  throws JStartupInstantiationException
    {
       // A null loader selects the loader that defined this API class. Repeated calls return the
       // same cached factory object, not a new one each time.
       return getInitialFactory(null);
    }

    
    /** 
     * Looks-up the underlying implementation class using the 
     * provided class loader object; creates a new initial
     * factory object if this classloader has not been used yet.
     * 
     * @param classLoader object to look-up implementation classes
     *                    for different JStartup versions
     * 
     * @return initial JStartup factory for creating further 
     *         JStartup objects
     * 
     * @throws JStartupInstantiationException 
     *         if underlying implementation classes cannot be instantiated.
     */
    public static JStartupInitialFactory getInitialFactory(ClassLoader classLoader)
            throws JStartupInstantiationException
    {  
       JStartupInitialFactory resultFactory = null;
       Class jstartupFactoryClass;
       Throwable loadFailureReason = null;
       
       // If no valid classloader has been specified, use local classloader
       if ( null == classLoader )
       {
          // Loading the implementation through the API's own loader means the implementation jar
          // must be visible to that loader, which is why the monitor's usage text asks for it on
          // the class path.
          classLoader = JStartupInitialFactory.class.getClassLoader();
       }
       
       // ExceptionInInitializerError, raised from a failing static initializer of the
       // implementation, is a LinkageError and is caught below. Exceptions thrown from the
       // implementation's constructor are not caught and propagate unchanged.
       try {
          // lookup factory class for given classloader object
          jstartupFactoryClass = classLoader.loadClass(FACTORY_IMPL_CLASS);
          
          // lookup factory for class; one lock, so concurrent first calls share one factory
          synchronized (factories)
          {
              if (factories.containsKey(jstartupFactoryClass))
              {
                  resultFactory = (JStartupInitialFactory) factories.get(jstartupFactoryClass);
              }
              else
              {
                  // create new initial factory and use it as result
                  resultFactory = (JStartupInitialFactory) jstartupFactoryClass.newInstance();
                  factories.put(jstartupFactoryClass,resultFactory);
              }
          }
          

       } catch (ClassNotFoundException cnfe) {
          loadFailureReason = cnfe;
       } catch (IllegalAccessException iae) {
          loadFailureReason = iae;
       } catch (InstantiationException ie) {
          loadFailureReason = ie;
       } catch (LinkageError le) {
          loadFailureReason = le;
       }
       // loadFailureReason stays null only when the try block finished, so resultFactory then
       // holds the cached or newly created factory.
       if (null==loadFailureReason) {
          // Instantiation succeeded
          return resultFactory;
       }
       
       // unable to instantiate: exception handling 
       throw new JStartupInstantiationException
               ("Cannot load or instantiate JStartup implementation classes.",
                loadFailureReason);
    }

    
    /**
     * Retrieves version number (string representation) of the implementation 
     * which provides the given SAP J2EE cluster component. To avoid any problems due to 
     * jars from different implementation versions which are in the same class 
     * path, this information should be used whenever a restriction or a version 
     * check is needed, instead of using the {@link #getJStartupAPIVersion() API version}.
     *
     * @param requestingObject  An object instance of one class that is delivered
     *                          by the initial factory which gave access to the
     *                          JStartup implementation. Any implementation of the 
     *                          JStartup API class hierarchy can be used here 
     *                          (e.g. JStartupClusterController, ...).
     * @return  Version number of underlying implementation, or unknown in case
     *          no matching factory is found.
     */
    static String getImplementationVersion(Object requestingObject)
    {
       String version = null;
       JStartupInitialFactory factory = null;
       // A null requestingObject throws NullPointerException here.
       ClassLoader objectClassLoader = requestingObject.getClass().getClassLoader();
       
       Iterator factoryIter = factories.values().iterator();
       while (factoryIter.hasNext())
       {
          // loop through all known initial factories, comparing every 
          // classloader object to the one from the given object.
          factory = (JStartupInitialFactory)factoryIter.next();
          // Classloaders are compared by identity. An object whose class came from a different
          // loader, even a child of the factory's loader, matches no entry and gets the "unknown"
          // version.
          if (objectClassLoader == factory.getClass().getClassLoader())
          {
             // found matching classloader
             version = factory.getJStartupImplementationVersion();
             break;
          }
       }
       // This also covers a matching factory whose implementation returned null as its version.
       if (null==version) 
          // no matching factory found -> return default value
          version = JSTARTUP_UNKNOWN_VERSION;

       return version;
    }

    
    /**
     * Retrieves version number (string representation) of this 
     * JStartup implementation.
     *
     * @return SAP-internal version number string, e.g. <q>1.0.001</q>
     */
    public abstract String getJStartupImplementationVersion();
    
    
    /**
     * Retrieves a factory which can create {@link JStartupClusterController} objects.
     * 
     * @return jstartup cluster controller factory (which in turn can deliver a JStartup cluster 
     *         controller object, it doesn't deliver jstartup cluster controllers directly)
     */      
    public abstract JStartupClusterControllerFactory getClusterControllerFactory();

    
    /**
     * Retrieves version number (string representation) of this 
     * revision of the JStartup API.
     *
     * @return Version string of this API revision, e.g. 1.0
     */
    public final String getJStartupAPIVersion()
    {
        // This always returns the API constant, whatever implementation version was loaded behind
        // it.
        return JSTARTUP_VERSION;
    }
}
