package com.sap.bc.proj.jstartup.api;

/**
 * Exception indicating that the specific JStartup version running this
 * instance does not support this operation.
 */
public class JStartupNotYetSupportedException extends Exception
{
    /** Name of the operation that is not available in this version. */
    private String feature = null;
    
    
    /** JStartup implementation version which cannot execute this operation. */
    private String currentVersion = null;

    
    /** Minimum version required to run this operation. */
    private String requiredVersion = null;

    
    /* Default constructor - not usable. */
    @SuppressWarnings("unused")
    private JStartupNotYetSupportedException()
    {
    }
    
    /**
     * Constructor for cases in which the required version <i>cannot</i> 
     * be specified.
     *
     * @param featureName     name of the unsupported feature
     * @param reportedVersion version of the running implementation
     */
    JStartupNotYetSupportedException(String featureName, String reportedVersion)
    {
       // The required version is recorded as unknown.
       this("JStartup version " + reportedVersion 
                  + " does not yet support the feature \"" + featureName + "\".",
            featureName,
            reportedVersion,
            JStartupInitialFactory.JSTARTUP_UNKNOWN_VERSION);
    }
    
    
    /**
     * Constructor for cases in which the required version <i>can</i> 
     * be specified.
     * 
     * @param featureName     name of the unsupported feature
     * @param reportedVersion version of the running implementation
     * @param wantedVersion   minimum version supporting the feature
     */
    JStartupNotYetSupportedException(String featureName, String reportedVersion, 
                                     String wantedVersion)
    {
       // For feature "x", reported "1.0" and wanted "1.1", the message reads: JStartup version 1.0
       // does not yet support the feature "x". JStartup version 1.1 or higher is needed.
       this("JStartup version " + reportedVersion 
             + " does not yet support the feature \"" + featureName + "\"."
             + " JStartup version " + wantedVersion + " or higher is needed.",
             featureName,
             reportedVersion,
             wantedVersion);
    }

    
    /**
     * Both public-facing constructors delegate here. The message is composed by the caller and
     * stored as is.
     */
    JStartupNotYetSupportedException(String msg, String featureName, 
                                     String reportedVersion, String wantedVersion)
    {
        super(msg);
        this.feature = featureName;
        this.currentVersion = reportedVersion;
        this.requiredVersion = wantedVersion;
    }

        
}
