package com.sap.bc.krn.enqu;

/**
 * This class wraps the collision data of a <code>ServerResponse</code>.
 * This object can be used in a <code>throw</code> statement.
 */
public class EnquCollision extends EnquException
{
    private static final long serialVersionUID = 1L;

    /**
     * wrapped <code>ServerResponse</code> object
     */
    private ServerResponse sr;

    public String CollUserId;
    public String CollUserName;
    public String CollObject;
    public String CollTcode;
    public int OwnColls;

    public int EnqId_TabCreaTime;
    public int EnqId_RandomNumber;
    public int ReqOrd_TimeInSecs;
    public int ReqOrd_ReqNumberThisSec;
    public int Stamp_GigaSec;
    public int Stamp_Sec;
    public int Stamp_NanoSec;

    public int Collisions;
    public int SucRequests;

    public EnquLocktableGranule[] Granules;
    public EnquStatistic Statistic;

    


    /**
     * The data from the <code>ServerResponse</code> object are extracted
     * for the presentation and the original <code>ServerResponse</code> object
     * is kept.
     *
     * @param msg         <code>String</code> with given error message
     * @param sr          <code>ServerResponse</code> object
     */
    EnquCollision ( String msg, ServerResponse sr )
    {
        // sr must be non-null; its return code becomes this exception's code.
        super ( msg, sr.getReturnCode() ) ;

        /* remember original <code>ServerResponse</code> object */
        this.sr = sr;
        
        /* extract data from <code>ServerResponse</code> */
        CollUserId   = sr.UserId;
        CollUserName = sr.UserName;
        CollObject   = sr.Object;
        CollTcode    =  sr.Tcode;
        OwnColls     = sr.OwnColls;

        EnqId_TabCreaTime       = sr.EnqId_TabCreaTime;
        EnqId_RandomNumber      = sr.EnqId_RandomNumber;
        ReqOrd_TimeInSecs       = sr.ReqOrd_TimeInSecs;
        ReqOrd_ReqNumberThisSec = sr.ReqOrd_ReqNumberThisSec;
        Stamp_GigaSec           = sr.Stamp_GigaSec;
        Stamp_Sec               = sr.Stamp_Sec;
        Stamp_NanoSec           = sr.Stamp_NanoSec;

        Collisions              = sr.Collisions;
        SucRequests             = sr.SucRequests;

        Granules                = sr.Granules;
        Statistic               = sr.Statistic;
    }

    /** 
     * getMessage() - Get the Exception message.
     * <br>
     * Return the message "EnquCollision"
     *
     * @return             A String with the exception message
     */

    public String getMessage()
    {
        // Always returns this fixed text, ignoring the msg given to the constructor. The collision
        // details are only available through toString and the public fields.
        return "EnquCollision";
    }

    /**
     * Get the string representation of the response data
     * <br>
     * To be used in <i>toString()</i> methods.
     *
     *
     * @return          <code>String</code> with response data
     */
    public String toString()
    {
        // ReturnCode is inherited from EnquException. The two "s"-suffixed values are printed as
        // seconds.
        String result =
                    "Response\n"
                + "\tReturnCode...: " + ReturnCode + "\n"
                + "\tCollUserId...: '" + CollUserId + "'\n"
                + "\tCollUserName.: '" + CollUserName + "'\n"
                + "\tCollObject...: '" + CollObject + "'\n"
                + "\tCollTcode....: '" + CollTcode + "'\n"
                + "\tOwnColls.....: " + OwnColls + "\n"
                + "\n"
                + "\tTabCreTime...: " + EnqId_TabCreaTime  + "s\n"
                + "\tRandomNumber.: " + EnqId_RandomNumber  + "\n"
                + "\tTime.........: " + ReqOrd_TimeInSecs  + "s\n"
                + "\tRequestNoTS..: " + ReqOrd_ReqNumberThisSec + "\n"
                + "\n"
                + "\tStamp........: " + Stamp_GigaSec + "." + Stamp_Sec + "." + Stamp_NanoSec + "\n"
                + "\n"
                + "\tCollisions...: " + Collisions + "\n"
                + "\tSucRequests..: " + SucRequests + "\n"
                + "\n";

        // Only the granule count is printed, not the granule contents. A null array prints as
        // "null".
        if(Granules != null)
        {
            result +=   "\tGranule......: " + Granules.length + "\n" +
                        "\n";
        }
        else
            result += "\tGranule......: null\n" +
                        "\n" ;

        // Only the common part of the statistic is appended.
        if(Statistic != null)
            result += Statistic.getCommonPart();
        else
            result += "\tStatistic....: null\n" +
                        "\n";

        return result;
    }
}
