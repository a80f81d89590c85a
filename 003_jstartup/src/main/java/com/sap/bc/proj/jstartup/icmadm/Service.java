/*
 * Describes one server port entry, which IcmAdm reads and writes as a whole list through
 * getAllServices and setAllServices. The protocol and client-certificate mode are stored as int
 * codes and converted to and from enums by the private map methods on every get or set, so the int
 * fields stay in the form the private constructor takes. The public constructor checks field
 * combinations through validateConstructor, while the setters store values unchecked, so a Service
 * changed after construction can break those rules.
 */
package com.sap.bc.proj.jstartup.icmadm;

public class Service {
	public static enum ProtocolType {
		HTTP, HTTPS, SMTP, ROUTER, P4, P4SEC, IIOP, IIOPSEC, TELNET, NONE;
	}
	public static enum VerifyCertType {
		NO_CERT, USED_IF_TRANSFERED, MANDATORY 
	}
	/**
	 * Codes are sparse, not ordinal: for example 9 gives P4 and 16 gives ROUTER, and any code
	 * without a branch, including -1, 3 or 8, gives NONE.
	 */
	private static ProtocolType mapInt2Protocol(int protInt) {
		if (protInt == 1)
			return ProtocolType.HTTP;
		else if (protInt == 2)
			return ProtocolType.HTTPS;
		else if (protInt == 4)
			return ProtocolType.SMTP;
		else if (protInt == 16)
			return ProtocolType.ROUTER;
		else if (protInt == 9)
			return ProtocolType.P4;
		else if (protInt == 10)
			return ProtocolType.P4SEC;
		else if (protInt == 11)
			return ProtocolType.IIOP;
		else if (protInt == 12)
			return ProtocolType.IIOPSEC;
		else if (protInt == 7)
			return ProtocolType.TELNET;
		else
			return ProtocolType.NONE;
	}
	/**
	 * Inverse of mapInt2Protocol; NONE and null both give -1, which maps back to NONE, so every
	 * constant survives the round trip.
	 */
	private static int mapProtocol2Int(ProtocolType prot) {
		if (prot == ProtocolType.HTTP)
			return 1;
		else if (prot == ProtocolType.HTTPS)
			return 2;
		else if (prot == ProtocolType.SMTP)
			return 4;
		else if (prot == ProtocolType.ROUTER)
			return 16;
		else if (prot == ProtocolType.P4)
			return 9;
		else if (prot == ProtocolType.P4SEC)
			return 10;
		else if (prot == ProtocolType.IIOP)
			return 11;
		else if (prot == ProtocolType.IIOPSEC)
			return 12;
		else if (prot == ProtocolType.TELNET)
			return 7;
		else 
			return -1;
	}
	/**
	 * Only 0 and 1 have their own branch; 2 and any other value, negative or large, read back as
	 * MANDATORY.
	 */
	private static VerifyCertType mapInt2VerifyCertType(int certInt) {
		if (certInt == 0)
			return VerifyCertType.NO_CERT;
		else if (certInt == 1)
			return VerifyCertType.USED_IF_TRANSFERED;
		else
			return VerifyCertType.MANDATORY;
	}
	/**
	 * Null falls to the last branch and is stored as 2, so it later reads back as MANDATORY.
	 */
	private static int mapVerifyCertType2Int(VerifyCertType certType) {
		if (certType == VerifyCertType.NO_CERT)
			return 0;
		else if (certType == VerifyCertType.USED_IF_TRANSFERED)
			return 1;
		else
			return 2;
	}


	/**
	 * Int code as mapProtocol2Int produces it, read back through mapInt2Protocol.
	 */
	int           protocol;
	String        service;
	String        hostname;
	int		   keepaliveTimeout;
	int           procTimeout;
	boolean		   extbind; //default false
	boolean		   bindToHost; //default false
	/**
	 * The setters store 0, 1 or 2 here; getVerifyClient turns any other value into MANDATORY.
	 */
	int           sslVerifyClient;
	boolean    reverseInvoke;
	/**
	 * riClientHost and riClientServ must both be non-empty when reverseInvoke is true, but only
	 * the public constructor checks this.
	 */
	String        riClientHost;
	String        riClientServ;
	String        sslConfig;

	// This constructor is private because its only used internally,
	// and by native code. Native code relies on this particular contructor.
	private Service(int  protocol,
			String  service,
			String  hostname,
			int     keepaliveTimeout,
			int     procTimeout,
			boolean extbind,
			boolean bindToHost,
			int     sslVerifyClient,
			boolean    reverseInvoke,
			String  riClientHost,
			String  riClientServ,
			String  sslConfig) {
		this.protocol = protocol;
		this.service = service;
		this.hostname =  hostname;
		this.keepaliveTimeout = keepaliveTimeout;
		this.procTimeout = procTimeout;
		this.extbind = extbind;
		this.bindToHost = bindToHost;
		this.sslVerifyClient = sslVerifyClient;
		this.reverseInvoke = reverseInvoke;
		this.riClientHost = riClientHost;
		this.riClientServ = riClientServ;
		this.sslConfig = sslConfig;
	}

	/**
	 * Throws IcmAdmWrongParam on the first broken rule, in this order: protocol NONE, empty
	 * service, bindToHost without a hostname, then reverseInvoke without both client host and
	 * client service. Null counts as empty, and procTimeout and sslConfig are never checked.
	 */
	private static void validateConstructor(ProtocolType protocol,
			String     service,
			String     hostname,
			int        keepaliveTimeout,
			int        procTimeout,
			boolean    extbind,
			boolean    bindToHost,
			VerifyCertType  sslVerifyClient,
			boolean    reverseInvoke,
			String     riClientHost,
			String     riClientServ,
			String     sslConfig) throws IcmAdmWrongParam {
		if (protocol == ProtocolType.NONE)
			throw new IcmAdmWrongParam("protocol: ProtocolType.NONE not allowed, please specify valid protocol type.");
		if (service == null || service.length() == 0)
			throw new IcmAdmWrongParam("service: the parameter should not be empty, please specify valid service.");
		// For example, bindToHost true with hostname "" throws, while bindToHost false with a null
		// hostname passes.
		if (bindToHost && (hostname == null || hostname.length() == 0))
			throw new IcmAdmWrongParam("Please specify valid hostname.");
		if (reverseInvoke && ( riClientHost == null || riClientHost.length() == 0 ||
				riClientServ == null || riClientServ.length() == 0))
			throw new IcmAdmWrongParam("Please specify non empty values for riClientHost and riClientServ.");
		//we allow both extbind==true and bindToHost==true,
		// and we don't check keepaliveTimeout for values <-1, it might well happen to be < -1, so it is left up to the server to decide whether this is a reasonable value or not
	}

	/**
	 * Java requires the this() call to come first, so the fields are assigned before validation
	 * runs; a failed check throws and the caller never gets the object.
	 */
	public Service(ProtocolType protocol,
			String   service,
			String   hostname,
			int      keepaliveTimeout,
			int      procTimeout,
			boolean  extbind,
			boolean  bindToHost,
			VerifyCertType sslVerifyClient,
			boolean    reverseInvoke,
			String   riClientHost,
			String   riClientServ,
			String   sslConfig) throws IcmAdmWrongParam {
		this(mapProtocol2Int(protocol), service, hostname, keepaliveTimeout, procTimeout, extbind, bindToHost,
				mapVerifyCertType2Int(sslVerifyClient), reverseInvoke, riClientHost, riClientServ, sslConfig);
		validateConstructor(protocol, service, hostname, keepaliveTimeout, procTimeout, extbind, bindToHost, 
				sslVerifyClient, reverseInvoke, riClientHost, riClientServ, sslConfig);
	}

	public ProtocolType getProtocol() {
		return mapInt2Protocol(protocol);
	}

	/**
	 * Setting NONE stores -1, and no validation runs here, unlike in the public constructor.
	 */
	public void setProtocol(ProtocolType protocol) {
		this.protocol = mapProtocol2Int(protocol);
	}

	public String getService() {
		return service;
	}

	/**
	 * Accepts null or an empty string, which the public constructor would reject.
	 */
	public void setService(String service) {
		this.service = service;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getKeepaliveTimeout() {
		return keepaliveTimeout;
	}

	public void setKeepaliveTimeout(int timeout) {
		this.keepaliveTimeout = timeout;
	}

	public int getProcTimeout() {
		return procTimeout;
	}

	public void setProcTimeout(int timeout) {
		this.procTimeout = timeout;
	}

	public boolean getExtbind() {
		return extbind;	
	}

	public void setExtbind(boolean extbind) {
		this.extbind = extbind;	
	}

	public boolean getBindToHost() {
		return bindToHost;
	}

	public void setBindToHost(boolean hostbind) {
		this.bindToHost = hostbind;	
	}

	/** Verify client to this server. 
	 * @return the client certificate verification mode
	 */
	public VerifyCertType getVerifyClient() {
		return mapInt2VerifyCertType(sslVerifyClient);
	}

	public void setVerifyClient(VerifyCertType verifyClient) {
		this.sslVerifyClient = mapVerifyCertType2Int(verifyClient);
	}

	public boolean getReverseInvoke() {
		return reverseInvoke;
	}

	/**
	 * Turning this on does not check riClientHost or riClientServ, so set both to non-empty values
	 * to keep the constructor's rule.
	 */
	public void setReverseInvoke(boolean revInvoke) {
		this.reverseInvoke = revInvoke;
	}

	public String getRevokeClientServ() {
		return this.riClientServ;
	}

	public void setRevokeClientServ(String riClientServ) {
		this.riClientServ = riClientServ;
	}

	public String getRevokeClientHost() {
		return this.riClientHost;
	}

	public void setRevokeClientHost(String riClientHost) {
		this.riClientHost = riClientHost;
	}

	public String getSslConfig() {
		return sslConfig;
	}

	public void setSslConfig(String sslConfig) {
		this.sslConfig = sslConfig;
	}

}
