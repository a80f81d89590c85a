package com.sap.bc.krn.enqu;

import java.io.Serializable;

/**
 * Die Klasse <code>EnccliHandle</code> stellt die Enqueue-Kommunikation als Client der Enqueue-Service Servers (enserver) zur Verfuegung.
 *
 */

public class EnccliHandle extends EncomiHandle implements Serializable {
	public static final byte VERSION = 1;

	private static final long serialVersionUID = 1L;


	/**
	 * Shared by all handles. Once it is set, later Initialize calls return at once and keep the
	 * first log handler.
	 */
	private static boolean initialized = false;

	/**
	 * Laenge des NetReserve
	 */
	private final static int NET_RESERVE_LEN = 32;
    /**
     * Header bytes: 0-2 eye catcher, 3 zero, 4 VERSION, 5 set to 1, 6 return code (0 on requests),
     * 7 left zero. EnccliMessage reads the reply header with the same layout.
     */
    protected final static int NET_HEADER_LEN = 8;
    
	// Fehlercodes des enserver
	private static final int ERR_EYE = 101;
	private static final int ERR_VERSION = 102;
	private static final int ERR_QUEUE = 103;
	private static final int ERR_REPLICATION = 104;
	private static final int ERR_ENQUEUE = 105;
	private static final int ERR_ADM = 106;
	private static final int ERR_INTERN = 107;
	private static final int ERR_INVAL = 108;
	private static final int ERR_NOT_INIT = 109;
	private static final int ERR_NOT_SUPP = 110;
	
	/**
     * Flag fuer das Warten auf ein Replikat.
     */
	private static final byte wait_for_replication = 1;

	
	private static final String EYE_STR = "ENC";
	static byte[] EYE;
    static final int EYE_LEN = 3;

	private String hostname;
	private String portname;
	private boolean connected;
    
	/**
	 * Statische Initialize-Methode. Wird nur beim ersten Aufruf ausgefuehrt.
	 * 		
	 * @param loghandler Logger
	 * @throws EnquException
	 */
	public static synchronized void Initialize(LogHandler loghandler) throws EnquException {
		if ( true == initialized ) {
			return;
		}
		
		try {
			// "ENC" yields exactly EYE_LEN bytes, which fill header bytes 0-2.
			EYE = EYE_STR.getBytes("UTF8");
		} catch (Exception e) {	
			String msg = "EnccliHandle.Initialize(): failed to convert eye catcher!!!";
			// hier wird noch der bisherige loghandler genutzt
			EnccliHandle.loghandler.logError(msg);
			throw new EnquCommException(msg);
		}
		// The handler is switched only after the eye catcher converts. A failure therefore leaves
		// the previous handler in place and initialized false, so the next call tries again.
		EnccliHandle.loghandler = loghandler;		// Zur Nutzung im EnccliHandle
		
		initialized = true;
		
		if ( loghandler.getLogLevel() > 1 ) {
			loghandler.logInfo("EnccliHandle.Initialize(): Initialization done");
		}
		
	}
	
	/**
	 * Initialisierung mit dem LogHandler von EncomiHandle
	 * @throws EnquException
	 */
	public static synchronized void Initialize_Enccli() throws EnquException {
		Initialize(EncomiHandle.getLogHandler());
	}

	/**
	 * Konstruktor für EnccliHandle.
	 * Ruft Konstruktor der Superklasse EncomiHandle, die zugrundeliegende EncomiHandler
	 *		
	 * @param hostname String with Server where the Enqueue Server lies.
	 * @param portname String with the port for the Enqueue Server.
	 * @exception EnquException
	 */
	public EnccliHandle(String hostname, String portname) throws EnquException {
		super(hostname, portname);
		this.hostname = hostname;
		this.portname = portname;
		connected = true;
	}

	/**
	 * Keine Aktion.
	 */
	public void Shutdown(byte shutdown_mode, int timeout) {
	}


	/**
	 * Absenden einer Enqueue-Request, z.B. EXCL oder LIST, etc. 
	 *
	 * @param request Array of Buffer which contains the key&command block
	 * @param sync synchronous or asynchron
	 * @return EnccliMessage, null for asynchronous requests
	 */
	public EnccliMessage doEnqRequest(byte[][] request, boolean sync) throws EnquException {
		// Synchronous requests use command 1 with type 0, asynchronous ones command 2 with type 1.
		// Administration requests use command 3 with type 0.
		byte command = (sync) ? EncomiMessage.DEST_ENQUE_SYNC : EncomiMessage.DEST_ENQUE_ASYN;
		byte type = (sync) ? EncomiMessage.TYPE_SYNC_REQ : EncomiMessage.TYPE_ASYN_REQ;
		return 
		doRequest(request,
			sync,
			command,
			type				
		);		
	}
	
	/**
	 * Absenden einer Enqueue-Request (Administrationsnachricht). 
	 *
	 * @param request Array of Buffer which contains the key&command block
	 * @return EnccliMessage 
	 */
	public EnccliMessage doAdmRequest(byte[][] request) throws EnquException {
		boolean sync = true;
		
		if (loghandler.getLogLevel() > 1) {
			loghandler.logInfo("EnccliHandle.doAdmRequest()");
		}
		return 
		doRequest(request,
			sync,
			EncomiMessage.DEST_SERVER_ADM,
			EncomiMessage.TYPE_SYNC_REQ
		);		
	}

	/**
	 * Absenden einer Enqueue-Request, z.B. EXCL oder LIST, etc. 
	 * Die Antwort muss die Message-Id der Anfrage haben.
	 *
	 * @param request Array of Buffer which contains the key&command block
	 * @param sync synchronous or asynchron
	 * @param serviceCommand the service command of the message
	 * @param messageType the message type
	 * @return EnccliMessage, null for asynchronous requests
	 */
	private EnccliMessage doRequest(byte[][] request, 
			boolean sync,
			byte serviceCommand,
			byte messageType				// Message-Typ
	) throws EnquException {
		int i;
		int loglevel = loghandler.getLogLevel();
		
		// Lazy initialization takes EncomiHandle's handler and guarantees EYE is set before the
		// header is filled.
		if ( false == initialized ) {
			Initialize_Enccli();
		}
		
		byte[] tmp_header = new byte[NET_HEADER_LEN];
		byte[][] tmpRequest = request;
		if ( loglevel > 1 ) {
			StringBuffer sb = new StringBuffer("EnccliHandle.doRequest(): with ");
			sb.append(tmpRequest.length).append(" packages");
			loghandler.logInfo(sb.toString());
		}
		
		// The header goes into the first null slot, so a caller can reserve room by passing a
		// trailing null. Entries after that slot stay in the array.
		for (i=0; i<tmpRequest.length; i++) {
			if ( loglevel > 1 ) {
				StringBuffer sb = new StringBuffer("   Chunk ");
				sb.append(i);
				if (tmpRequest[i] == null) {
					sb.append(" is null");
				} else {
					sb.append(" has ").append(tmpRequest[i].length).append(" bytes");
				}
				loghandler.logInfo(sb.toString());
			}
			if ( tmpRequest[i] == null) {
				break;
			}
		}
		// With no null slot the array is copied and grown by three. For example, two chunks become
		// five entries, with the header at index 2 and indices 3 and 4 null.
		if (i == tmpRequest.length) {
			if ( loglevel > 1 ) {
				StringBuffer sb = new StringBuffer("EnccliHandle.doRequest(): ");
				sb.append(i).append(" packages are not enough");
				loghandler.logInfo(sb.toString());
			}
			// kein freier Platz fuer den Header: Array um drei Eintraege vergroessern
			byte[][] tmpRequest2 = new byte[tmpRequest.length+3][];
			System.arraycopy(tmpRequest, 0, tmpRequest2, 0, tmpRequest.length);
			tmpRequest = tmpRequest2;
		}
		// When a free slot existed, this writes into the caller's own array. The header follows
		// the chunks before it.
		tmpRequest[i] = tmp_header;
		//
		// Setzen der Message-Codes in den Header
		//
		System.arraycopy(EYE, 0, tmp_header, 0, EYE.length);
		tmp_header[3] = 0;
		tmp_header[4] = VERSION;
		tmp_header[5] = 1;
		tmp_header[6] = 0;

		if (loglevel > 1) {
			StringBuffer sb = new StringBuffer(
			"EnccliHandle.doRequest(): create message: sync=");
			sb.append(sync);
			loghandler.logInfo(sb.toString());
		}
		
		EncomiMessage req = 
				new EncomiMessage(
					tmpRequest, 
					serviceCommand
				);
		
		// messagetype muss auch in die Message
		req.setType(messageType);
				
		// Asynchronous requests are sent as well; they only skip reading a reply below.
		sendMessage(req);
		/*
		 * Synchron oder async
		 */
		if (sync == false) {
			if ( loglevel > 1 ) {
				String msg = "EnccliHandle.doRequest(): asynchronous request, return";
				loghandler.logInfo(msg);
			}
			return null;
		}
		
		// The next received message must be the reply. A different id is an error and is not
		// skipped.
		EncomiMessage resp = getResponse(req);

		return new EnccliMessage(resp);
	}

	/**
	 * Senden einer Message.
	 *
	 * @param req EncomiMessage which contains the key&command
	 * @see com.sap.bc.krn.enqu.EncomiHandle#SendMessage
	 */
	private void sendMessage(EncomiMessage req) throws EnquException {
		// Send a outgoing Encomi Message from an EncomiHandle.
		SendMessage(req);
	}

	/**
	 * Empfangen der Antwort auf eine Message.
	 *
	 * @param req the request the response belongs to
	 * @return EncomiMessage the response
	 * @see com.sap.bc.krn.enqu.EncomiHandle#ReceiveMessage
	 */
	private EncomiMessage getResponse(EncomiMessage req) throws EnquException {
		// Get the incoming Encomi Response.
		EncomiMessage resp = ReceiveMessage(null);
		
		// 
		// Die Antwort muss die Message-Id der Anfrage tragen.
		//
		if (resp.getId() != req.getId()) {
			StringBuffer sb = new StringBuffer("EnccliHandle.getResponse(): response id ");
			sb.append(resp.getId()).append(" does not match request id ");
			sb.append(req.getId()); 
			String msg = sb.toString();
			loghandler.logError(msg);
			throw new EnquCommException(msg);
		}
		return resp;
	}

}
