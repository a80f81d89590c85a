package com.sap.bc.proj.jstartup.fca;

import com.sap.bc.proj.jstartup.JStartupFramework;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * <br> 
 * Valid instances of this class are attached to an open/valid FCA queue.
 *
 */
public abstract class FCAConnection
{

	/*
	 * The side of the channel this connection was created on.
	 */
    protected static enum Role { CLIENT, SERVER };
	
	/**
     * This constant represents an infinite (blocking) timeout.
     */
    public final static int FCA_BLOCK = -1;

    /**
     * This constant represents asynchronous operation (no timeout).
     */
    public final static int FCA_ASYNC = 0;
    
    /**
     * A connection is server-side if it was created with the full
     * set of connection parameters.
     */
    protected final Role role;
    	
	/*
	 * The native handle of the FCA connection.
	 */
	protected int hConn = 0;

	/**
	 * The Internet address of the remote host
	 */
	protected InetAddress remoteAddress;
	
	/**
     * the remote TCP/IP port
     */
    protected int remotePort;
	/**
     * the Internet address of the local host
     */
    protected InetAddress localAddress;
    
    /**
     * the local TCP/IP port
     */
    protected int localPort;
     
    /**
	 * the session index
	 */
	protected int sessionIdx;
        
    /**
     * the request path
     */
    protected String requestPath;
    
    /**
     * the session id
     */
    protected String sessionId;
    
    /**
     * A flag indicating whether the session id was taken from the request URI
     * rather than from a cookie.
     */
    protected boolean sessionIdFromUrl;
    
    /**
     * The alias id of the request 
     * that this FCA communication channel is bound to.
     */
    protected int aliasId;
    
    /**
     * flag indicating a SSL-connected socket 
     */
    protected boolean isSecure;
    
    /**
     * the key size of a SSL channel - or -1, if unknown
     */
    protected int keySize;
    
    /**
     * the Cipher Suite id of an SSL channel
     */
	protected byte[] cipherId;

	/**
     * the peer certificates but may be unknown
     */
	protected byte[][] certData;
    
    /**
     * Node of a doubly linked list tracking connection objects
     * together with their native handles.
     */
    private static class RefNode
    	extends WeakReference<FCAConnection>
    {
    	/**
    	 * The handle is kept in the node because once the connection is collected, get() returns
    	 * null. This copy is then the only way to close the native connection.
    	 */
    	int hConn;
    	RefNode next;
    	RefNode previous;
    	RefNode( int hConn, FCAConnection referent, RefNode next, RefNode previous )
    	{
    		super(referent);
    		this.hConn = hConn;
    		this.next = next;
    		this.previous = previous;
    	}
    }
    
    /*
     * The list node holding a weak reference to this object,
     * so that the handle can be closed once the object has
     * been collected without being closed.
     */
    private RefNode refNode;
    
    /*
     * Method to add a new RefNode to the header.  Assumes
     * synchronization is taken care of by the caller.
     */
    private RefNode add( int hConn, FCAConnection conn )
    {
    	// Inserts just before the header, at the tail of the ring. The constructor sets the new
    	// node's links first so the next two lines can use them.
    	RefNode newEntry =
    		new RefNode( hConn, conn, header, header.previous );
    	newEntry.previous.next = newEntry;
    	newEntry.next.previous = newEntry;
    	numNodes++;
    	return newEntry;
    }
    
    /*
     * Method to remove the supplied RefNode.  Assumes
     * synchronization is taken care of by the caller.
     */
    private void remove( RefNode node )
    {
    	// The header is the ring's sentinel and must stay linked.
    	if ( node == header )
    		throw new NoSuchElementException();
    	node.previous.next = node.next;
    	node.next.previous = node.previous;
    	// A node may be removed only once. A second remove hits the nulled links, throws
    	// NullPointerException and leaves numNodes alone.
    	node.previous = node.next = null;
    	numNodes--;
    }
    
    /* used to detect and log the number of cases where the garbage
     * collector cleared the FCAConnection before it was properly
     * closed by our application
     */
    private static RefNode header;   
    
    /*
     * number of tracked nodes; above the watermark the list is
     * scanned for collected connections
     */
    private static int numNodes = 0;
    /**
     * Initialized from the "jstart/FCAConnection/watermark" property, default 10. At zero or
     * below, every construction scans the list.
     */
    private static int watermark;

    // used to format trace output without generating temporary StringObjects
    private static StringBuffer sb;  
    
	/**
	 * Closes the native connection with the given handle.
	 */	
    protected abstract void doClose( int h ) throws FCAException;
    
    /*
     * static; initializes header & logging output
     */
    static
    {
    	// The sentinel has a null referent and handle 0 and points to itself, so an empty ring
    	// needs no null checks. The scan stops at it, so its null referent is never treated as
    	// collected.
    	header = new RefNode( 0, null, null, null );
    	header.next = header.previous = header;
    	// Shared buffer, used only under the header lock in the constructor.
    	sb = new StringBuffer( 1024 );
    	watermark =
    		JStartupFramework.getInteger(
	  			"jstart/FCAConnection/watermark", 10 );
    }
    
    private FCAConnection( int hConn, Role role )
    {
    	this.role = role;
    	this.hConn = hConn;
    	// The header lock guards the ring, numNodes and sb.
    	synchronized( header )
    	{
    		// With watermark 10, a scan runs once 11 connections are tracked.
    		if ( numNodes > watermark )
    		{
				RefNode next;
				for ( RefNode node = header.next; node != header; node = next )
				{
    				next = node.next; // do in case we remove this node
					// if header contains an object that has been
					// garbage collected
					if ( node.get() == null )
					{
						// The buffer is cleared on each reuse.
						sb.delete( 0, sb.length() );
						sb.append( "Finalizing FCAConnection[hdl=" );
						sb.append(
							Integer.toHexString( node.hConn) );
						sb.append( "]" );
						JStartupFramework.dpTrace( JStartupFramework.DPTRACE_WARNING, sb );
						try
						{			
							// This runs on the object under construction, before any subclass
							// constructor body, so doClose must rely only on its argument and not
							// on subclass fields.
							doClose( node.hConn );
						}
						catch ( FCAException fe )
						{
							// A failed close is traced and the node is still removed, so that
							// handle is not tried again.
							JStartupFramework.dpTrace( JStartupFramework.DPTRACE_ERROR, fe );
						}
						remove( node );
					}
				}
    		}
    		// add an entry to the pending list
    		refNode = add( hConn, this );
    	}
    }
	
	/**
	 * Constructor with the internal connection handle as the
	 * only parameter.
	 * 
	 * @param hConn must be the handle of a newly created FCA connection object 
	 */
	protected FCAConnection( int hConn )
	{
		// Client connections start without addresses or ports; getLocalAddress fetches them on
		// demand.
		this( hConn, Role.CLIENT );
	}

	/**
	 * Constructor with all relevant connection parameters.
	 * 
	 * @param hConn Must be the handle of a newly created FCA connection object
	 *        and is used internally to call the native FCA methods.
	 * @param remoteAddress The Internet address of the remote host (endpoint.)
	 * @param remotePort The TCP/IP port of the remote host (endpoint.)
	 * @param localAddress The Internet address of the local host (endpoint.)
	 * @param localPort The TCP/IP port of the local host (endpoint.)
	 * @param sessionIdx The session index.
	 * @param sessionId The session id.
	 * @param sessionIdFromUrl 'true' if the session id was taken from the request URI.
	 * @param requestUri The request path.
	 * @param aliasId The alias id of the request.
	 * @param isSecure 'true' for an SSL connection.
	 * @param keySize the key size of an SSL channel (or '-1' if unknown)
	 * @param cipherId the Cipher Suite id of an SSL channel
	 * @param certData the peer certificates chain
	 */
	protected FCAConnection( int hConn,
							 InetAddress remoteAddress,
							 int remotePort, 
							 InetAddress localAddress,
							 int localPort,
							 int sessionIdx,
							 String sessionId,
							 boolean sessionIdFromUrl,
							 String requestUri,
							 int aliasId,
							 boolean isSecure,
							 int keySize,
							 byte[] cipherId,
							 byte[][] certData )
	{
		// Registers the handle in the ring before the fields below are set.
		this( hConn, Role.SERVER );
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		this.localAddress = localAddress;
		this.localPort = localPort;
		this.sessionIdx = sessionIdx;
		this.isSecure = isSecure;
		this.keySize = keySize;
		this.cipherId = cipherId;
		this.certData = certData;
		this.sessionId = sessionId;
		this.sessionIdFromUrl = sessionIdFromUrl;
		this.aliasId = aliasId;
		this.requestPath = requestUri;
	}
	
	/**
	  * Fetches the local address information of the connection.
	  */
	protected abstract void getLocalInfo( int hConn ) throws FCAException;

	/**
	  * Fetches the SSL information (cipher suite, certificates) of the connection.
	  */
	protected abstract void getSslInfo( int hConn ) throws FCAException;
	
	/**
	 * Unlinks this connection so a later scan does not close its handle through doClose. Call it
	 * at most once, since a second remove throws.
	 */
	protected void doRemove()
	{
		synchronized( header )
		{
			remove( refNode ); 
		}
	}
	
	/**
	 * Method to access the server handle.
	 * 
	 * @return The server queue handle
	 */
	protected final int getHQueue( FCAServer server )
	{
		return server.getHQueue();
	}
	
	/**
	 * Postpones this connection to the FCA queue of the passed server
	 * endpoint, passing the given data along.
	 * 
	 * @param qEndpoint The queue endpoint with which to associate
	 * this object 
	 * @param dataToPost The data passed along with the connection
	 * 
	 * @throws FCAException
	 */
	public abstract void postpone( FCAServer qEndpoint , byte[] dataToPost )
		throws FCAException;

	/**
	 * Returns an input stream that can be used to read data sent by the peer.
	 * 
	 * @return An InputStream that can be used to read data sent by the peer.
	 * 
	 * @throws FCAException
	 */
	public abstract InputStream getInputStream() throws FCAException;

	/**
	 * Returns an output stream that can be used to send data to the peer.
	 * 
	 * @return An OutputStream that can be used to send data to the peer.
	 * 
	 * @throws FCAException
	 */
	public abstract OutputStream getOutputStream() throws FCAException;

	/**
	 * Peeks at data available on this connection.
	 * 
	 * @param buffer The buffer to store data.
	 * @param offset The offset within the buffer where data are stored.
	 * @param length A maximum number of bytes to receive.
	 * @param block whether to block until data are available.
	 * @return The number of bytes read.
	 *
	 * @throws FCAException
	 */
	public abstract int peek( byte[] buffer, int offset , int length , boolean block )
		throws FCAException;

	/**
     * Closes this connection.
     * 
	 * @throws FCAException
	 */
	public abstract void close() throws FCAException;

	/**
	 * Returns a description of this connection.
	 * 
	 * @return The connection data, or a closed marker.
	 */
	public String toString()
	{
		// Uses the subclass's isClosed, not a field of this class.
		if(!isClosed())
			return "FCAConnection[local="+localAddress+":"+localPort+
								  ",remote="+remoteAddress+":"+remotePort+
								  ",wese="+sessionIdx+
								  ",secure="+isSecure+
								  ", sessionId="+sessionId+
								  ",uri="+requestPath+"]";
		else
			return "FCAConnection[closed]";
	}
	
	protected boolean isClient()
	{
		return role==Role.CLIENT;
	}

	protected boolean isServer()
	{
		return role==Role.SERVER;
	}
	
	/**
	 * Returns true if this connection is closed.
	 * 
	 * @return Boolean: TRUE if closed, FALSE otherwise.
	 */
	public abstract boolean isClosed();

	/**
	 * Returns the alias id of this FCA connection.
	 * 
	 * @return int Designating the alias id of this FCA connection.
	 */
	public int getAliasId()
	{
		return aliasId;
	}
	
	/**
	 * Returns the network address of the peer.
	 * 
	 * @return The peer's <code>InetAddress</code>
	 */
	public InetAddress getInetAddress()
	{
		return remoteAddress;
	}

	/**
	 * Returns the network address of the peer.
	 * 
	 * @return The peer's <code>InetAddress</code>
	 */
	public InetAddress getRemoteAddress()
	{
		return remoteAddress;
	}
	
	/**
	 * Set the remote network address.
	 * 
	 * @param remoteAddress
	 * @throws FCAException 
	 */
	public abstract void setRemoteAddress( InetAddress remoteAddress )
    	throws FCAException;
	
	/**
	 * Returns the remote port number of the peer.
	 * 
	 * @return The remote port number.
	 */
	public int getPort()
	{
		return remotePort;
	}
	
	/**
	 * Returns the remote port number of the peer.
	 * 
	 * @return The remote peer's port number.
	 */
	public int getRemotePort()
	{
		return remotePort;
	}
	
	/**
	 * Set the remote port number of the peer.
	 * 
	 * @param remotePort
	 * @throws FCAException 
	 */
	public abstract void setRemotePort( int remotePort )
		throws FCAException;

	/**
	 * Returns the local address, fetching it first if not yet known.
	 * 
	 * @return The local InetAddress.
	 */
	public InetAddress getLocalAddress()
	{
		// getLocalInfo is expected to fill localAddress. On failure the error is traced, null is
		// returned, and the next call tries again.
		if ( localAddress == null )
		{
			try
			{
				getLocalInfo( hConn );
			}
			catch ( FCAException fe )
			{
				JStartupFramework.dpTrace( JStartupFramework.DPTRACE_ERROR, fe );
			}
		}
		return localAddress;
	}
	
	/**
	 * Returns the local port.
	 * 
	 * @return The local port number in use.
	 */
	public int getLocalPort()
	{
		return localPort;
	}
	
	/**
	 * Returns the FCA session index that is associated with this
	 * FCA connection instance.
	 * 
	 * @return The FCA session index.
	 */
	public int getSessionIdx()
	{
		return sessionIdx;
	}

	
	/**
	 * Set the local address.
	 * 
	 * @param localAddress
	 * @throws FCAException 
	 */
	public abstract void setLocalAddress( InetAddress localAddress )
    	throws FCAException;
	
	/**
	 * Set the local port.
	 * 
	 * @param localPort
	 * @throws FCAException 
	 */
	public abstract void setLocalPort( int localPort )
		throws FCAException;

	/**
	 * Set the session index.
	 * 
	 * @param sessionIdx
	 * @throws FCAException 
	 */
	public abstract void setSessionIdx( int sessionIdx )
		throws FCAException;

	/**
	 * Returns the request path of this FCA connection.
	 * 
	 * @return the request path associated with this FCA connection object. 
	 */
	public String getRequestPath()
	{
		return requestPath;
	}

	/**
	 * Returns the session-id if one was provided in the request or null<br>
	 * See also: {@link #isSessionIdFromCookie()};
	 * 
	 * @return A <code>java.lang.String</code> containing the session-id
	 */
	public String getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * Set the request path.
	 * 
	 * @param requestUri
	 * @throws FCAException 
	 */
	public abstract void setRequestPath( String requestUri )
		throws FCAException;

	public boolean isSessionIdFromCookie()
	{
		// A null or empty session id makes both source checks false; otherwise exactly one of them
		// is true.
		return
			sessionId!=null && sessionId.length() > 0 ? !sessionIdFromUrl: false;
	}
	
	public boolean isSessionIdFromURL()
	{
		return
			sessionId!=null && sessionId.length() > 0 ? sessionIdFromUrl: false;
	}			
	
	/**
	 * Set the session id.
	 * 
	 * @param sessionId
	 * @throws FCAException 
	 */
	public abstract void setSessionId( String sessionId )
		throws FCAException;	
	
	/**
	 * Set whether the session id was taken from the request URI.
	 * 
	 * @param fromUrl
	 * @throws FCAException 
	 */
	public abstract void setSessionIdFromURL( boolean fromUrl )
		throws FCAException;	
	
	/**
	 * Set the alias id.
	 * 
	 * @param aliasId
	 * @throws FCAException 
	 */
	public abstract void setAliasId( int aliasId )
		throws FCAException;

	/**
	 * Checks whether the underlying transport is secured (i.e. SSL) 
	 * @return true for a SSL-connected connection, false otherwise
	 */
	public boolean isSecure()
	{
		return isSecure;
	}

	/**
	 * Specifies whether the underlying transport is secured (i.e. SSL) 
	 * @param secure (boolean)
	 * @throws FCAException 
	 */
	public abstract void setSecure( boolean secure )
		throws FCAException;

	/**
	 * @return the key size of the SSL channel, or -1 if unknown
	 */
	public int getKeySize()
	{
		return
				keySize;
	}

	/**
	 * @param keySize
	 * @throws FCAException 
	 */
	public abstract void setKeySize( int keySize )
		throws FCAException;

	/**
	 * @return the cipher suite id of the SSL channel
	 */
	public byte[] getCipherSuiteId()
	{
		// A null certData means the SSL info has not been fetched yet, even though cipherId is
		// what is returned here. If certData stays null after the fetch, each call fetches again.
		if ( isSecure && certData == null )
		{
			try
			{
				getSslInfo( hConn );
			}
			catch ( FCAException fe )
			{
				JStartupFramework.dpTrace( JStartupFramework.DPTRACE_ERROR, fe );
			}
		}
		return
				cipherId;
	}

	/**
	 * @param cipherId
	 * @throws FCAException 
	 */
	public abstract void setCipherId( byte[] cipherId ) throws FCAException;
	
	public boolean hasPeerCertificates()
	{
		// Same lazy fetch as in getCipherSuiteId, so this may call native code.
		if ( isSecure && certData == null )
		{
			try
			{
				getSslInfo( hConn );
			}
			catch ( FCAException fe )
			{
				JStartupFramework.dpTrace( JStartupFramework.DPTRACE_ERROR, fe );
			}
		}
		return
				certData != null && certData.length > 0;
	}
	
	public X509Certificate[] getPeerCertificateChain()
    	throws SSLPeerUnverifiedException, CertificateException
    {
    	if ( isSecure && certData == null )
		{
			try
			{
				getSslInfo( hConn );
			}
			catch ( FCAException fe )
			{
				JStartupFramework.dpTrace( JStartupFramework.DPTRACE_ERROR, fe );
			}
		}
    	// A missing or empty chain is reported as an unverified peer, not as an empty array.
    	if ( certData == null || certData.length == 0 )
    		throw new SSLPeerUnverifiedException( "Peer identity not verified" );
    	
    	X509Certificate[] result = new X509Certificate[certData.length];
    			
    	for( int i = 0; i < certData.length; ++i )
		{
    		// A certificate that does not parse throws CertificateException out of the method, and
    		// no partial array is returned.
    		result[i] =
    				(X509Certificate) CertificateFactory
    					.getInstance( "X509" )
    						.generateCertificate(
    							new ByteArrayInputStream( certData[i] ) );
		}
    	
    	return result;
    }

	/**
	 * @param certData
	 * @throws FCAException 
	 */
	public abstract void setCertData( byte[][] certData )
		throws FCAException;

	/**
     * Sets the number of tracked connections above which the constructor
     * closes and drops connections that were garbage collected without
     * being closed.
     * <br/><br/>
     * The default value is 10.
     * 
     * @param watermark the new watermark
     */
	public static void setWatermark( int watermark )
	{
		// Only constructions after this call see the new value.
		FCAConnection.watermark = watermark;
	}

}
