/*
 * Turns a received EncomiMessage into a checked reply and maps the server error codes 101 to 110
 * to short texts. The constructor reads the 8-byte header that starts at the message's offset. It
 * checks the 3-byte eye catcher, the version byte at offset+4 and the return code at offset+6, and
 * throws on any mismatch or on a nonzero code. On success the offset moves past the header, so
 * getData and getOffset point callers at the payload.
 */
package com.sap.bc.krn.enqu;

/**
 * Instanzen dieser Klasse stellen Ergebniswerte
 * fuer Aufrufe des Enqueue bereit.
 *
 */
public class EnccliMessage { 

/**
 * Der Eye-Catcher wurde veraendert.
 */
public static final int ERR_EYE = 101;

/**
 * Fehler in der Protokollversion.
 */	
public static final int ERR_VERSION = 102;

/**
 * Serverfehler (Warteschlange).
 */
public static final int ERR_QUEUE = 103;

/**
 * Die Replikation war nicht erfolgreich.
 */
public static final int ERR_REPLICATION = 104;

/**
 * Fehler bei der Enqueue-Verarbeitung.
 */
public static final int ERR_ENQUEUE = 105;

/**
 * Fehler bei der ADM-Verarbeitung.
 */
public static final int ERR_ADM = 106;

/**
 * Interner Fehler.
 */
public static final int ERR_INTERN = 107;

/**
 * Ungueltiges Handle.
 */
public static final int ERR_INVAL = 108;

/**
 * Nicht initialisiert.
 */
public static final int ERR_NOT_INIT = 109;

/**
 * Aktion nicht unterstuetzt.
 */
public static final int ERR_NOT_SUPP = 110;


/**
 * Gibt einen String zurueck, der den Fehler beschreibt.
 * 
 * @param rc Der Return-Code
 */
public static String getErrorText(int rc) {
	// Any code outside 101..110 falls to the default branch, whose text ends with the number
	// itself; for example, rc 5 yields the default text followed by 5.
	switch (rc) {
	
			case ERR_EYE:			return "eye-catcher destroyed";
			case ERR_VERSION:		return "invalid protocol version";
			case ERR_QUEUE:			return "server error (queue)";
			case ERR_REPLICATION:	return "replication failed";
			case ERR_ENQUEUE:		return "enqueue processing error";
			case ERR_ADM:			return "ADM processing error";
			case ERR_INTERN:		return "internal error";
			case ERR_INVAL:			return "invalid handle";
			case ERR_NOT_INIT:		return "not initialized";
			case ERR_NOT_SUPP:		return "action not supported";
			default:	return	new StringBuffer("unknwon error ").append(rc).toString();				
	}
}

	private int rc;
	private byte[] data;
	/**
	 * Before construction finishes this is the header start taken from the message; afterwards it
	 * is the first payload byte.
	 */
	private int offset;
	
	private static final String EYE_STR = "ENC";
	static byte[] EYE;
    static final int EYE_LEN = 3;

	/**
	 * Konstruktor für einen EnccliMessage (Return-Paket).
	 * @param req the received message with the reply key&command block
	 * @exception EnquException
	 */
	EnccliMessage(EncomiMessage req) throws EnquException {
		int loglevel = EncomiHandle.loghandler.getLogLevel(); 
		// The static eye catcher is built on the first construction and reused by every later
		// instance.
		if (EYE == null) {
			try {
				EYE = EYE_STR.getBytes("UTF8");
			} catch (Exception e) {
				String msg = "EnccliMessage.constructor(): failed to convert eye catcher!!!";
				throw new EnquCommException(msg);
			}
		}		
		
			this.data = req.getReceiveData();
			this.offset = req.getOffset();
			// Every header byte read below lies in offset..offset+7, so this rejects short data up
			// front; for example, offset 0 with a 5-byte array throws here.
			if (offset+EnccliHandle.NET_HEADER_LEN>data.length) {
				String msg = new StringBuffer("EnccliMessage.constructor(): data incomplete (")
				.append(data.length).append(")").toString();
				throw new EnquCommException(msg);
			}
			// Eye-Catcher
			for (int i=0; i<EYE_LEN; i++) {
				if ( EYE[i] != data[offset+i] ) {
					StringBuffer sb = new StringBuffer(
							"EnccliMessage.constructor(): " +
							" response eye catcher destroyed (");
					// The message always shows the first three bytes at offset, not only the one
					// that mismatched.
					sb.append(data[offset]).append("/");
					sb.append(data[offset+1]).append("/");
					sb.append(data[offset+2]).append("/");
					String msg = sb.toString();
					EncomiHandle.loghandler.logError(msg);
					throw new EnquCommException(msg);
				}
			}
			
			if (loglevel > 1) {
				StringBuffer sb = new StringBuffer(
					"EnccliMessage.constructor(): get response with ");
				sb.append(data.length - offset).append(
							" bytes");
				EncomiHandle.loghandler.logInfo(sb.toString());
			}

			// Byte 4 of the header holds the protocol version, the same position EnccliHandle
			// fills with VERSION in requests.
			if ( data[offset+4] != EnccliHandle.VERSION) {
				StringBuffer sb = new StringBuffer(
					"EnccliMessage.constructor(): wrong response version (");
						sb.append(data[offset+4])
						.append("/")
						.append(EnccliHandle.VERSION)
						.append(")");
				String msg = sb.toString();
				EncomiHandle.loghandler.logError(msg);
				throw new EnquCommException(msg);
			}
			// Byte 6 holds the server return code. Code 103 raises EnquOverloadException, and
			// every other nonzero code raises EnquConvException carrying rc.
			rc = data[offset+6];
			if ( rc != 0 ) {
				StringBuffer sb = new StringBuffer(
						"EnccliMessage.constructor(): server reported rc ");
				sb.append(data[offset+6]).append("(");
				sb.append(getErrorText(rc)).append(")");
				String msg = sb.toString();
				if (loglevel > 1) EncomiHandle.loghandler.logInfo(msg);
				
				if (rc == ERR_QUEUE) throw new EnquOverloadException(msg);
				throw new EnquConvException(msg, rc); 
			}
			// This point is reached only when rc is 0, so getRC on a constructed instance always
			// returns 0.
			offset += EnccliHandle.NET_HEADER_LEN;

	}

	/**
	 * get data
	 * @return data
	 */
	public byte[] getData() {
		return(this.data);
	} 
	
	/**
	 * This returns the payload start inside getData(), which is 8 past the header offset.
	 */
	public int getOffset() {
		return this.offset;
	}
	
	public int getRC() {
		return this.rc;
	} 
	
}
