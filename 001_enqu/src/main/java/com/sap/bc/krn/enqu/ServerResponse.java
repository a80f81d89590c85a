package com.sap.bc.krn.enqu;

import java.io.IOException;

/** This class holds the values returned from the server.
  * It is a data structure class whose attributes are filled
  * from the input stream.
  * It is returned as the result of a lock request.
  *
  * @see EnquLockArguments
  */
public class ServerResponse implements EnquConvStreamStruct {

    /** User ID.<br>
      * The user ID is empty on locks which were processed without security configuration.
      * The user ID is written by the first call of #enqRelease_all
      * and used to check the authority for further #enqRelease_all
      * and #enqRelease_own calls.
      */
    protected String UserId;

    /** User Name.<br>
      * Upper case name of the user.
      * If the user itself has requested this lock, this name is identical with #UserId.
      */
    protected String UserName;

    /** Name of object which was locked.<br>
      * The name is stored as additional information for the end users and
      * the system administrator.
      */
    protected String Object;

    /** Tcode.<br>
      * A new field "Tcode" is filled by the server response.
      */
    protected String Tcode;

    /** Collisions of own locks.<br>
      * This parameter indicates the existence of at least one own lock
      * together with the current lock.
      * It is used to get information about critical lock combinations and
      * to free all such existing own locks after a collision was detected.
      */
    protected int OwnColls;

    /** Creation time of server table.<br>
      * The server table was created at this point of time.
      * This value (in seconds) is used to distinguish between the
      * "old" enqueue table just stored be the server and the "new"
      * enqueue table recreated by the server after a restart.<br>
      * <dl><dt>Please note:</dt>
      *   <dd>
      *   If this field is left empty, the server tries to release the lock solely by its
      *   lock argument values.
      * </dd></dl>
      */
    protected int EnqId_TabCreaTime;

    /** Random number of server table.<br>
      * with frequently recreated enqueue tables and with the possibility
      * that this enqueue is restarted several times within the same second (e.g. with lower second granularity)
      * we need a third enqueue table ID argument.
      * <dl><dt>Please note:</dt>
      *   <dd>
      *   If all three parameters are returned from the server,
      *   EDP2 checks on each ENQ request whether this server
      *   contains the expected enqueue table or not.
      *   If the enqueue table does not exist anymore,
      *   this error condition is differentiated from "lock not found".
      * </dd></dl>
      */
    protected int EnqId_RandomNumber;

    /** Time in seconds of timestamp when lock was requested.<br>
      * This parameter supplies the time when the lock was stored.
      * It is used to supply an exact timestamp when
      * Stamp_GigaSec, Stamp_Sec, and Stamp_NanoSec are empty.
    */
    protected int ReqOrd_TimeInSecs;

    /** Number of this ENQ request within this second.<br>
      * This parameter is used as additional information about the exact time of lock request.
      */
    protected int ReqOrd_ReqNumberThisSec;

    /** Time in giga seconds timestamp when lock was requested.<br>
      * These parameters supply the time when the lock was stored.
      */
    protected int Stamp_GigaSec;
    /** Time in seconds timestamp.
      * @see #Stamp_GigaSec
      */
    protected int Stamp_Sec;
    /** Time in nano seconds timestamp.
      * @see #Stamp_GigaSec
      */
    protected int Stamp_NanoSec;

    /** Collisions during lock request.<br>
      * This parameter indicates the existence of at least one lock
      * together with the requested lock.<br>
      * This parameter can be used to get information about
      * critical lock combinations.
      */
    protected int Collisions;

    /** Successful requests.<br>
      * These parameter indicates the existence of at least one lock
      * which was requested together with this value, if this value is 0, all
      * locks in this series were successful.
      * <dl><dt>Please note:</dt>
      *   <dd>
      *   If the server fills this field,
      *   the start position of the next successful request
      *   is also known for the enqueue server.
      *   This information can be used to minimize
      *   reprocessing of this series.
      *   This behavior is only supported if the application server
      *   has requested to consider this parameter.
      * </dd></dl>
      */
    protected int SucRequests;

    /** List of lock table entries.<br>
      * The actual content of the locks in the lock table.
      * Contains granules and the state from a locking view.
      */
    protected EnquLocktableGranule[] Granules;

    /** Performance statistics of the enqueue server.<br>
      * These statistics are designed for the system administrator.
      * With a central (or other appropriate) tool the information can be
      * evaluated or displayed for the monitoring.
      */
    protected EnquStatistic Statistic;

    /**
     * This is the highest layout version this reader accepts. Newer versions are rejected and
     * older ones are read without the Tcode field.
     */
    private static final int UNI_RESPONSE_STRUCT_VERSION = 2; // Version for uni_LockArguments / uni_lockResponse
	private static final long serialVersionUID= 1L;

    /** Return code.<br>
      * The return code of the requested service.
      */
    private int ReturnCode = 0;

    /** Return code.<br>
      * The return code of a lock operation can be read
      * by this method.
      * @return
      * An integer value containing the return code.
      */
	public int getReturnCode() {
		// Stays 0 unless it is read from the stream.
		return ReturnCode;
	}

	/**
	 * Deklaration as string
	 * @return String
	 */
	@Override
    public String toString() {
		String strResponse;

		strResponse= new StringBuffer("Response").append("\n")
			.append("\tReturnCode...: ").append(ReturnCode).append("\n")
			.append("\tUserId...: '").append(UserId).append("'\n")
			.append("\tUserName.: '").append(UserName).append("'\n")
			.append("\tObject...: '").append(Object).append("'\n")
			.append("\tTcode....: '").append(Tcode).append("'\n")
			.append("\tOwnColls.....: ").append(OwnColls).append("\n")
			.append("\n")
			.append("\tTabCreTime...: ").append(EnqId_TabCreaTime).append("s").append("\n")
			.append("\tRandomNumber.: ").append(EnqId_RandomNumber).append("\n")
			.append("\tTime.........: ").append(ReqOrd_TimeInSecs).append("s").append("\n")
			.append("\tRequestNoTS..: ").append(ReqOrd_ReqNumberThisSec).append("\n")
			.append("\n")
			.append("\tStamp........: ").append(Stamp_GigaSec).append(".").append(Stamp_Sec).append(".").append(Stamp_NanoSec).append("\n")
			.append("\n")
			.append("\tCollisions...: ").append(Collisions).append("\n")
			.append("\tSucRequests..: ").append(SucRequests).append("\n")
			.append("\n")
			.toString();

		// Only the number of granules is printed, not their contents.
		if (Granules != null) {
			strResponse= new StringBuffer(strResponse).append("\t")
				.append("Granule......: ").append(Granules.length).append("\n")
				.append("\n")
				.toString();
		} else {
			strResponse= new StringBuffer(strResponse).append("\t")
				.append("Granule......: null").append("\n")
				.append("\n")
				.toString();
		}

		// Objects built by the stream constructor always have Statistic null, so this prints the
		// null line.
		if (Statistic != null) {
			strResponse= new StringBuffer(strResponse).append(Statistic.getCommonPart()).toString();
		} else {
			strResponse= new StringBuffer(strResponse).append("\tStatistic....: null").append("\n")
				.append("\n")
				.toString();
		}
		return strResponse;
	}

	/**
	 * Liest die Antwort des Servers aus dem Eingabestrom.
	 * @param in Verweis auf den Eingabe-Layer
	 * @throws com.sap.bc.krn.enqu.EnquConvException
	 */
	ServerResponse(com.sap.bc.krn.enqu.EnquConvInStream in) throws com.sap.bc.krn.enqu.EnquConvException {

		String me = "ServerResponse.constructor()";
		try {
			// The reads below must follow the exact byte order of the server's layout. Moving or
			// dropping a read shifts every later field.
			in.skip(4);

			// read() gives 0 to 255, or -1 at the end of the stream. After the cast, values above
			// 127 turn negative, so only TYPE_RESPONSE gets past the check.
			byte type= (byte)in.read(); // 0x00 to 0xFF allowed here
			if ( type != TYPE_RESPONSE )  {
				StringBuffer sb = new StringBuffer(me);
				sb.append(": invalid type (").append(type).append("<>").append(TYPE_RESPONSE).append(")");
				throw new com.sap.bc.krn.enqu.EnquConvException(sb.toString());
			}
			in.skip(3);

			int version= in.readInt();
			// Version 2 and every lower value are accepted. Only higher versions are refused.
			if ( version > UNI_RESPONSE_STRUCT_VERSION ) {
				StringBuffer sb = new StringBuffer(me);
				sb.append(": invalid version (").append(version).append(">").append(UNI_RESPONSE_STRUCT_VERSION).append(")");
				throw new com.sap.bc.krn.enqu.EnquConvException(sb.toString());
			}

			ReturnCode = in.readInt();

			EnqId_TabCreaTime     = in.readInt();
			EnqId_RandomNumber    = in.readInt();

			ReqOrd_TimeInSecs     = in.readInt();
			ReqOrd_ReqNumberThisSec = in.readInt();

			Stamp_GigaSec         = in.readInt();
			Stamp_Sec             = in.readInt();
			Stamp_NanoSec         = in.readInt();

			// The three strings come between the timestamps and the collision counters, in this
			// order.
			UserId				  = in.getStringObj();
			UserName			  = in.getStringObj();
			Object	  			  = in.getStringObj();

			OwnColls    		  = in.readInt();
			Collisions            = in.readInt();
			SucRequests           = in.readInt();

			// in.offset is read before readInt() moves the stream, so the end offset counts from
			// the start of the length field. For example, offset 100 with a length of 40 ends the
			// list at 140.
			Granules = EnquLocktableGranule.createList(in, in.offset+in.readInt());

			// Tcode is on the wire only from version 2 on. Older responses get an empty string
			// instead of null.
			if ( version >= 2 ) { // ab 2 gibts tcode
				Tcode = in.getStringObj();
			} else {
				Tcode = "";
			}

			// The server response carries no statistics here, so this field is always left null.
			Statistic = null;
		} catch (IOException e) {
			// A short or broken stream is reported as an EnquConvException, and the IOException
			// text is not passed on.
			StringBuffer sb = new StringBuffer(me);
			sb.append(": input data incomplete");
			throw new com.sap.bc.krn.enqu.EnquConvException(sb.toString());

		}
	}
}
