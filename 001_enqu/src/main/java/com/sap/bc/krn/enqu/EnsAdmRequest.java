/*
 * Base for administration requests sent over the enqueue client connection. A 19-byte header is
 * laid out as begin eye catcher, version, total length, opcode, flags, return code and end eye
 * catcher. Static state (logger, eye-catcher bytes) is set once by Initialize, which the
 * constructors call with a default logger if nothing has set it yet. A subclass constructs the
 * base, allocates netdata at least header-sized, and calls doRequest. doRequest writes the header
 * into netdata, sends it either on the given connection or through the static multiplex handle,
 * then validates the reply header, stores its length and return code, and returns the bytes after
 * it.
 */
package com.sap.bc.krn.enqu;

public class EnsAdmRequest
{
	/**
	 * Once set, later Initialize calls return immediately, so the first logger passed in stays in
	 * use.
	 */
	private static boolean initialized = false;

	protected static LogHandler loghandler;

	protected static byte VERSION = 1;

	/**
	 * All four eye catchers are 4 ASCII characters, so their UTF-8 form is exactly EYE_LEN bytes.
	 */
	private final static int EYE_LEN = 4;
	private final static String EYE_GLOBANF_STR = "#EAA";
	private final static String EYE_GLOBEND_STR = "#EAE";
	private final static String EYE_HEADEND_STR = "#EAH";
	private final static String EYE_DATAEND_STR = "#EAD";
	private static byte[] EYE_GLOBANF;
	private static byte[] EYE_GLOBEND;
	private static byte[] EYE_HEADEND;
	private static byte[] EYE_DATAEND;

	/**
	 * Valid opcodes are checked against OPCODE_MAX in the constructors.
	 */
	protected static byte OPCODE_DUMMY = 0x01;
	protected static byte OPCODE_SHUTDOWN = 0x02;
	protected static byte OPCODE_GETFILE = 0x03;
	protected static byte OPCODE_GETREPLSTAT = 0x04;
	protected static byte OPCODE_STAT = 0x05;
	protected static byte OPCODE_MAX = 0x05;

	private static byte synchronous_flag = 0x01;

	private byte opcode;
	/**
	 * Set to the header size at construction and overwritten by the length field of the reply.
	 */
	private int len;
	private byte flags;
	/**
	 * Sent as 0 and replaced by the reply's return code in extractNetHeader.
	 */
	private int rc;
	protected EnccliMessage response;
	private EnccliHandle connection;
	/**
	 * Supplied by the subclass before doRequest; its first 19 bytes are overwritten by the header.
	 */
	protected byte[] netdata;		

	public static synchronized void Initialize(LogHandler theLogger) throws EnquException
	{
		if(initialized) return;
		loghandler = theLogger;
		try
		{
			EYE_GLOBANF = EYE_GLOBANF_STR.getBytes("UTF8");
			EYE_GLOBEND = EYE_GLOBEND_STR.getBytes("UTF8");
			EYE_HEADEND = EYE_HEADEND_STR.getBytes("UTF8");
			EYE_DATAEND = EYE_DATAEND_STR.getBytes("UTF8");
		}
		catch(Exception e)
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmRequest.Initialize(static): eye catcher conversion failed: ");
			msgBuffer.append(e.getMessage());
			String msgText = msgBuffer.toString();
			loghandler.logError(msgText);
			throw new EnquCommException(msgText);
		}
		initialized = true;
		if(loghandler.getLogLevel() > 1) loghandler.logInfo("EnsAdmRequest.Initialize(static): initialisation done");
	}

	public static void Initialize() throws EnquException
	{
		Initialize(new DefaultLogHandlerImpl());
	}

	public int getLen()
	{
		return len;
	}

	public byte getFlags()
	{
		return flags;
	}

	public int getRC()
	{
		return rc;
	}

	public byte[] getNetData()
	{
		return netdata;
	}

	public EnccliMessage getResponse()
	{
		return response;
	}

	public EnccliHandle getConnection()
	{
		return connection;
	}

	protected EnsAdmRequest(EnccliHandle connection, byte opcode) throws EnquException
	{
		if(!initialized) Initialize();
		// Opcode 0 passes this range check, as does any value up to OPCODE_MAX.
		if(opcode < 0 || opcode > OPCODE_MAX)
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmRequest.constructor(): invalid opcode ");
			msgBuffer.append(opcode);
			String msgText = msgBuffer.toString();
			loghandler.logError(msgText);
			throw new EnquCommException(msgText);
		}
		this.opcode = opcode;
		len = getNetHeaderSize();
		// Every request is sent with the synchronous flag set.
		flags = synchronous_flag;
		rc = 0;
		this.connection = connection;
		if(loghandler.getLogLevel() > 1)
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmRequest.constructor(): created base request for opcode ");
			msgBuffer.append(opcode).append(" on connection ");
			msgBuffer.append(this.connection.getLocalName());
			loghandler.logInfo(msgBuffer.toString());
		}
	}

	protected EnsAdmRequest(byte opcode) throws EnquException
	{
		if(!initialized) Initialize();
		if(opcode < 0 || opcode > OPCODE_MAX)
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmRequest.constructor(): invalid opcode ");
			msgBuffer.append(opcode);
			String msgText = msgBuffer.toString();
			loghandler.logError(msgText);
			throw new EnquCommException(msgText);
		}
		this.opcode = opcode;
		len = getNetHeaderSize();
		flags = synchronous_flag;
		rc = 0;
		connection = null;
		if(loghandler.getLogLevel() > 1)
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmRequest.constructor(): created base request for opcode ");
			msgBuffer.append(this.opcode);
			loghandler.logInfo(msgBuffer.toString());
		}
	}

	/**
	 * 4+1+4+1+1+4+4 = 19 bytes.
	 */
	private static int getNetHeaderSize()
	{
		return EYE_LEN + // eye catcher
			   1 + // version
			   4 + // length
			   1 + // opcode
			   1 + // flags
			   4 + // rc
			   EYE_LEN;  // eye catcher
	}

	protected byte[] doRequest() throws EnquException
	{
		final int llevel = loghandler.getLogLevel();

		if(llevel > 1) loghandler.logInfo("EnsAdmRequest.doRequest(): prepare network header");
		fillNetHeader();

		if(llevel > 1)
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmRequest.doRequest(): do request ");
			msgBuffer.append(opcode).append(" with ");
			msgBuffer.append(len).append(" bytes");
			if(connection != null)
			{
				msgBuffer.append(" on ").append(connection.getLocalName());
			}
			loghandler.logInfo(msgBuffer.toString());
		}
		// Only the first of the three slots is filled; the callee receives the header buffer
		// there.
		byte[][] data = new byte[3][];
		data[0] = netdata;
		if(connection == null)
		{
			// The -1 argument is passed unchanged to the static multiplex handle call.
			response = EnccliMultiplexHandle.doAdmRequest_static(data, -1);
		}
		else
		{
			response = connection.doAdmRequest(data);
		}
		if(llevel > 1) loghandler.logInfo("EnsAdmRequest.doRequest(): request done, extract net header");
		return extractNetHeader();
	}

	/**
	 * Reads from response.getOffset(); the reply's opcode and flags are skipped without checks.
	 */
	private byte[] extractNetHeader() throws EnquException
	{
		final int llevel = loghandler.getLogLevel();
		StringBuffer msgBuffer;
		String msgText;
		byte[] data = response.getData();
		int dataIdx = response.getOffset();
		byte[] res;
		int idx;
		int loopIdx;

		// Fewer than 19 bytes after the offset would make the fixed-position reads below run off
		// the array.
		if((data.length - dataIdx) < getNetHeaderSize())
		{
			msgBuffer = new StringBuffer("EnsAdmRequest.extractNetHeader(): data incomplete (");
			msgBuffer.append(data.length - dataIdx).append("/");
			msgBuffer.append(getNetHeaderSize()).append(")");
			msgText = msgBuffer.toString();
			loghandler.logError(msgText);
			throw new EnquCommException(msgText);
		}

		if(llevel > 1)
		{
			msgBuffer = new StringBuffer("EnsAdmRequest.extractNetHeader(): get response with ");
			msgBuffer.append(data.length - dataIdx).append(" bytes");
			loghandler.logInfo(msgBuffer.toString());
		}

		// check first eye catcher
		for(loopIdx = 0; loopIdx < EYE_LEN; loopIdx++)
		{
			if(data[dataIdx+loopIdx] != EYE_GLOBANF[loopIdx])
			{
				msgBuffer = new StringBuffer("EnsAdmRequest.extractNetHeader(): begin eye catcher destroyed");
				msgBuffer.append(data[dataIdx]).append("/");
				msgBuffer.append(data[dataIdx+1]).append("/");
				msgBuffer.append(data[dataIdx+2]).append("/");
				msgBuffer.append(data[dataIdx+3]).append(")");
				msgText = msgBuffer.toString();
				loghandler.logError(msgText);
				throw new EnquCommException(msgText);
			}
		}
		// 15 = begin eye catcher, version, length, opcode and flags plus rc (4+1+4+1+1+4), landing
		// on the end eye catcher.
		dataIdx += 15;
		// check end eye catcher
		for(loopIdx = 0; loopIdx < EYE_LEN; loopIdx++)
		{
			if(data[dataIdx+loopIdx] != EYE_GLOBEND[loopIdx])
			{
				msgBuffer = new StringBuffer("EnsAdmRequest.extractNetHeader(): end eye catcher destroyed (");
				msgBuffer.append(data[dataIdx]).append("/");
				msgBuffer.append(data[dataIdx+1]).append("/");
				msgBuffer.append(data[dataIdx+2]).append("/");
				msgBuffer.append(data[dataIdx+3]).append(")");
				msgText = msgBuffer.toString();
				loghandler.logError(msgText);
				throw new EnquCommException(msgText);
			}
		}

		idx = response.getOffset() + EYE_LEN;
		if(data[idx] != VERSION)
		{
			msgBuffer = new StringBuffer("EnsAdmRequest.extractNetHeader(): invalid version (");
			msgBuffer.append(data[idx]).append("/").append(VERSION).append(")");
			msgText = msgBuffer.toString();
			loghandler.logError(msgText);
			throw new EnquCommException(msgText);
		}
		// The length field must equal all bytes from the offset to the array end, header included;
		// e.g. a 27-byte reply at offset 0 must carry 27.
		len = EnquTools.getInt(data, idx+1);
		if(len != (data.length - response.getOffset()))
		{
			msgBuffer = new StringBuffer("EnsAdmRequest.extractNetHeader(): invalid length (");
			msgBuffer.append(len).append("/").append(netdata.length).append(")");
			msgText = msgBuffer.toString();
			loghandler.logError(msgText);
			throw new EnquCommException(msgText);
		}
		// rc sits at offset + 11.
		idx += (1+4+1+1); // skip version, len, opcode, flags
		rc = EnquTools.getInt(data, idx);
		if(llevel > 1) loghandler.logInfo("EnsAdmRequest.extractNetHeader(): rc = "+rc);
		idx += 4; // skip rc
		// The payload is everything after the 19-byte header; the 27-byte example returns 8 bytes.
		res = new byte[data.length - response.getOffset() - getNetHeaderSize()];
		System.arraycopy(data, response.getOffset() + getNetHeaderSize(), res, 0, res.length);
		if(llevel > 1)
		{
			msgBuffer = new StringBuffer("EnsAdmRequest.extractNetHeader(): return ");
			msgBuffer.append(res.length).append(" bytes");
			loghandler.logInfo(msgBuffer.toString());
		}
		return res;
	}

	/**
	 * Writes the header at the start of netdata in wire order using the current len, opcode, flags
	 * and rc.
	 */
	private void fillNetHeader() throws EnquException
	{
		int idx = 0;

		System.arraycopy(EYE_GLOBANF, 0, netdata, idx, EYE_LEN);
		idx += EYE_LEN;
		netdata[idx++] = VERSION;
		idx += EnquTools.putInt(netdata, idx, len);
		netdata[idx++] = opcode;
		netdata[idx++] = flags;
		idx += EnquTools.putInt(netdata, idx, rc);
		System.arraycopy(EYE_GLOBEND, 0, netdata, idx, EYE_LEN);
		idx += EYE_LEN;
		// Checks that the bytes written match getNetHeaderSize, so the field layout here and the
		// size formula stay in step.
		if(idx != getNetHeaderSize())
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmRequest.fillNetHeader: size error in ADM header (");
			msgBuffer.append(idx).append("/").append(getNetHeaderSize());
			msgBuffer.append(")");
			String msgText = msgBuffer.toString();
			loghandler.logError(msgText);
			throw new EnquCommException(msgText);
		}
	}
}
