/*
 * Sends a header-only administration request with the dummy opcode and logs its return code. Each
 * constructor builds the base request, sizes netdata to the bare header, and sends it at once
 * through doRequest. One constructor uses a given connection, the other leaves the connection null
 * so the request goes through the static multiplex handle. Test sets up the request logger and the
 * multiplex handle with the given credentials, then runs the connectionless dummy request, logging
 * any failure and returning.
 */
package com.sap.bc.krn.enqu;

public class EnsAdmDummyRequest extends EnsAdmRequest
{
	private EnsAdmDummyRequest(EnccliHandle connection) throws EnquException
	{
		super(connection, OPCODE_DUMMY);
		int llevel = loghandler.getLogLevel();
		StringBuffer msgBuffer;

		if(llevel > 1)
		{
			msgBuffer = new StringBuffer("EnsAdmDummyRequest.constructor(): dummy request (");
			msgBuffer.append(getLen()).append(" bytes");
			loghandler.logInfo(msgBuffer.toString());
		}
		// getLen() is still the header size here, so the buffer carries no payload.
		netdata = new byte[getLen()];
		if(llevel > 1) loghandler.logInfo("EnsAdmDummyRequest.constructor(): now do the request");
		// Sends the header, then parses the reply header; getRC() reflects the server's return
		// code afterward.
		doRequest();

		if(llevel > 1)
		{
			msgBuffer = new StringBuffer("EnsAdmDummyRequest.constructor(): request succeeded, rc=");
			msgBuffer.append(getRC());
			loghandler.logInfo(msgBuffer.toString());
		}
	}

	private EnsAdmDummyRequest() throws EnquException
	{
		super(OPCODE_DUMMY);
		int llevel = loghandler.getLogLevel();
		StringBuffer msgBuffer;

		if(llevel > 1)
		{
			msgBuffer = new StringBuffer("EnsAdmDummyRequest.constructor(): dummy request (");
			msgBuffer.append(getLen()).append(" bytes)");
			loghandler.logInfo(msgBuffer.toString());
		}
		netdata = new byte[getLen()];
		if(llevel > 1) loghandler.logInfo("EnsAdmDummyRequest.constructor(): now do the request");
		doRequest();

		if(llevel > 1)
		{
			msgBuffer = new StringBuffer("EnsAdmDummyRequest.constructor(): request succeeded, rc=");
			msgBuffer.append(getRC());
			loghandler.logInfo(msgBuffer.toString());
		}
	}

	static void Test(String userName, String password)
	{
		// do some basic init
		try
		{
			// The logger must exist before the multiplex handle is set up, since later log calls
			// use it.
			Initialize();
			EnccliMultiplexHandle.Initialize(userName, password, null, "Java ADM test client", 0);
		}
		catch(Exception e)
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmTest: failed to initialize (");
			msgBuffer.append(e.getMessage()).append(")");
			String msgText = msgBuffer.toString();
			loghandler.logError(msgText);
			e.printStackTrace();
			return;
		}

		final int llevel = loghandler.getLogLevel();

		if(llevel > 1) loghandler.logInfo("EnsAdmTest: initialisation done");
		if(llevel > 1) loghandler.logInfo("EnsAdmTest: do the dummy ADM request");

		EnsAdmDummyRequest dummyRequest;
		try
		{
			// Uses the connectionless constructor, so the request is routed through the multiplex
			// handle set up above.
			dummyRequest = new EnsAdmDummyRequest();
		}
		catch(Exception e)
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmTest: failed to process ADM dummy req. (");
			msgBuffer.append(e.getMessage()).append(")");
			loghandler.logError(msgBuffer.toString());
			e.printStackTrace();
			return;
		}

		if(llevel > 1)
		{
			StringBuffer msgBuffer = new StringBuffer("EnsAdmTest: dummy ADM request succeeded with");
			msgBuffer.append(" rc=").append(dummyRequest.getRC());
			loghandler.logInfo(msgBuffer.toString());
		}
	}

}
