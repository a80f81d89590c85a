package com.sap.bc.krn.enqu;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;

public class EncomiHandle implements Serializable {    

    public static final int VERSION = 3;

    // modes of logical connections
    public static final byte    MODE_UNIQ	= 0;
    /**
     * MODE_REUSE and MODE_SHUT_RD share the value 1, so the state machine treats both alike.
     */
    public static final byte    MODE_REUSE	= 1;
    public static final byte    MODE_SHUT_RD	= 1;
    public static final byte    MODE_SHUT_WR	= 2;

 // name length 
    public static final int     MAX_NAME_LEN	= 60;

 // max. enqueue data length limited to 1/4 MB
    public static final int 	MAX_FRAG	= 256*1024;

 // states of a logical connection
    public static final byte    STATE_INVALID	= -1;
    public static final byte    STATE_INITIAL	= 0;
    public static final byte    STATE_CONN_FAILED = 1;
    public static final byte    STATE_NICONNECTED = 2;
    public static final byte    STATE_ESTABLISHED = 3;
    public static final byte    STATE_CLOSE_READ = 4;
    public static final byte    STATE_CLOSE_WRITE = 5;
    public static final byte    STATE_CLOSED	= 6;
    public static final byte	STATE_NIWAIT	= 7;
    public static final byte STATE_SHUTDOWN     = 8;

 // OAM messages subtypes
    public static final byte    OAM_LOOP	= 0;
    public static final byte    OAM_PREQ	= 1;
    public static final byte    OAM_PRESP	= 2;
    public static final byte    OAM_CLOSE_READ = 3;
    public static final byte    OAM_CLOSE_WRITE = 4;
    public static final byte    OAM_CLOSE_RW = 5;
    public static final byte    OAM_KEEPALIVE= 6;

    public static final byte    OAM_OPCODE_MAX = 6;


    private static final long serialVersionUID = 1L;

    // defines if the initialize methode has already been called
    private static boolean initialized = false;
    
    // handler for logging messages
    protected static LogHandler loghandler;
    
    // parameter indexes within receive buffer of OAM parameter response
    protected static final int PARAM_RECV_LEN	= 0 ;
    protected static final int PARAM_SEND_LEN	= 1 ;
    protected static final int PARAM_MSG_TYPE	= 2 ;
    protected static final int PARAM_RNAME	= 3 ;
    protected static final int PARAM_VERSION	= 5 ;
    protected static final int PARAM_UC		= 6 ;
    protected static final int PARAM_MAX	= 6 ;

    // counter of failed connects and flag for logging a failed reconnect only once
    protected volatile int no_connect_counter = 0;
    /**
     * Static: shared by all handles in the process.
     */
    private static volatile boolean traceDone = false;


	//
   	// Fields contained in this class
	//

    private int version;

    // version of the remote server, -1 until negotiated
    protected int remote_version;

    // name/port of server to connect to 
    private String remote_host;
    private String remote_port;

    // connection mode flag
    private byte mode;
	
    // state of connection
    protected volatile byte state;

    // socket to enqueue server
    private Socket socket;
    private OutputStream os = null;
    private InputStream is = null;

    // bitfield of remote message types supported (between 0 and filled in
    // by the negotiation when the connect is established)
    private int remote_msg_types;
    // bitfield of local message types supported
    // should be set from the external by using setLocalMessageTypes
    private int local_msg_types;

    // max receive size, initialized locally and minimum filled in 
    private int rcv_max;

    // max send size, intialized locally and minimum filled in within 
    // the negotiation
    private int snd_max;

    // indicates if receive queue data should be check sum protected 
    private boolean rcv_chksum;

    // indicates if send queue data should be check sum protected
    private boolean snd_chksum;

    // local name sent to the server during the negotiation.
    // Initialized with an empty string
    private String local_name;

    // destination of the connected remote process (filled in during 
    // negotiation)
    private String remote_name;

    // Write lock, prevent overwriting later/parallel msg send in progress 
    // earlier/different msg
    private Object send_lock;

    // Read lock, prevent protect msg read in progress 
    // earlier/different msg
    private Object recv_lock;

    // monitor to be notified about connection and table changes
    private EnquMonitor monitor; 

    protected volatile boolean shutdown_requested = false;
    protected volatile boolean shutdown_executed = false;


	//
	// Methods contained in this class
	//

   /**
     This method return the string local states in a readable form
     @param 	 state : short representation of the current state
     @return	 String: String with the name of the current state
    */
    public static String getStateText( byte state) {
	// STATE_SHUTDOWN has no case and shows as "unknown (8)".
	switch( state) {
	    case STATE_INITIAL:
		return "initial state";
	    case STATE_NICONNECTED:
		return "NI connected";
	    case STATE_ESTABLISHED:		
		return "established";
	    case STATE_CLOSE_READ:
		return "close read";
	    case STATE_CLOSE_WRITE:
		return "close write";
	    case STATE_CLOSED:
		return "closed";
	    case STATE_NIWAIT:
		return "NI wait";
	    case STATE_CONN_FAILED:
		return "connect failed";
	    case STATE_INVALID:
		return "invalid state";
	    default:
		return new String( "unknown (" + state + ")"); 
	}
    }

   /**
     This method returns a text based representation of an OAM opcode
     @param	 opcode  : OAM opcode for which the text form should be returned
     @return String : String representation of the used OAM opcode
    */
    public static String getOAMOpcodeText( byte opcode) {
	switch( opcode) {
	    case OAM_LOOP:
		return "loopback";
	    case OAM_PREQ:
		return "parameter request";
	    case OAM_PRESP:
		return "parameter response";
	    case OAM_CLOSE_READ:
		return "close read";
	    case OAM_CLOSE_WRITE:
		return "close write";
	    case OAM_CLOSE_RW:
		return "close";
	    case OAM_KEEPALIVE:
		return "keepalive";
	   default:
		return new String( "unknown (" + opcode + ")");
	}
    }


    /**
	Method declare if the Encomi layer has been initalized, if not, cause the
	encomi layer to be initialized
    */
    public static void Initialize_Encomi() {
	Initialize_Encomi( new DefaultLogHandlerImpl());
    }

    /**
     * The first call installs the handler; later calls, also with another handler, are ignored.
     */
    public static synchronized void Initialize_Encomi( LogHandler loghandler) {
	if( initialized)
	    return;
	initialized = true;
	EncomiHandle.loghandler = loghandler;
    }

    /**
     * Falls back to the default handler if nothing was initialized yet.
     */
    public static LogHandler getLogHandler() throws EnquException {
	if( !initialized)
	    Initialize_Encomi();
	return loghandler;
    }

   /** 
	Constructor of object EncomiHandle
	Construct a new EncomiHandle with given destination address and port
	It does -not- enque/connect yet, this has to be done with Connect() 
	explicitly
	@param remote_host : String with destination ip address
	@param remote_port : String with destination port number
   */
    public EncomiHandle( String remote_host, String remote_port) {
	// Ensures loghandler is set before the log call below.
	if ( !initialized )				
	    Initialize_Encomi();
	
	no_connect_counter = 0;
	version = VERSION;
	remote_version = -1;

	// copy the remote network address
	this.remote_host = remote_host;
	this.remote_port = remote_port;

	// by default initialize as independent and empty connection
	this.mode = MODE_UNIQ;
	this.state = STATE_INITIAL;
	socket = null;
	os = null;
	is = null;

	// reset all parameters of subsequent negotiations
	local_msg_types = 0;
	remote_msg_types = 0;
	rcv_max = EncomiHandle.MAX_FRAG;
	snd_max = EncomiHandle.MAX_FRAG;
	rcv_chksum = false;
	snd_chksum = false;
	// A non-null name is always sent as parameter 3, even when empty.
	local_name = "";
	remote_name = "";	

	send_lock = new Object();
	recv_lock = new Object();
	
	if( loghandler.getLogLevel() > 1) {  
		StringBuffer tmpstr = new StringBuffer ( "EncomiHandle.constructor(): handle created to host " );
		tmpstr.append( remote_host ); 
		tmpstr.append( " on port ");
		tmpstr.append( remote_port );
	    	loghandler.logInfo(tmpstr.toString());
	}
    }

    
   /**
	Connect() initialises socket connection if it was not already established,
	and negotiates parameter with the server.
    */
    public synchronized void Connect() throws EnquException {	
	// don't allow reconnect on established connections
	if ( state != STATE_INITIAL && state != STATE_CONN_FAILED &&
     				  state != STATE_CLOSED) {
	    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.Connect(): invalid state ");
	    tmpstr.append( state )
  		  .append( " (" )
		  .append( getStateText( state ) )
		  .append( ") to connect");
	    loghandler.logError( tmpstr.toString());
	    throw new EnquCommException( tmpstr.toString() );
	}
	int portnumber = 0;
	
	try {
	    // A non-numeric port throws NumberFormatException, which is handled as a connect failure
	    // and logged with port 0.
	    portnumber = new Integer( remote_port );
	    if( loghandler.getLogLevel() > 1) {  
		StringBuffer tmpstr = new StringBuffer (
		    "EncomiHandle.Connect(): trying to connect to host " );
		tmpstr.append( remote_host ) 
		      .append( " on port ")
		      .append( portnumber );
	    	loghandler.logInfo(tmpstr.toString());
	    }

	    // open socket
	    socket = new Socket ();
	    // Frames are written in parts and flushed, so Nagle delay would hold back small messages.
	    socket.setTcpNoDelay (true);
	    socket.setSoLinger(false,0);
	    // Timeout 0 makes reads block until data, end of stream or socket close.
	    socket.setSoTimeout (0);
	    InetSocketAddress sockadd = new InetSocketAddress(remote_host, portnumber);
	    socket.connect(sockadd);

	    // Buffering lets the length prefix and all packages leave together on flush().
	    os = new BufferedOutputStream(socket.getOutputStream());
	    is = socket.getInputStream();
	} catch (Exception e) {		
		no_connect_counter++;
		if (state == STATE_INITIAL) {
			state = STATE_CONN_FAILED;
			StringBuffer tmpstr = new StringBuffer( "EncomiHandle.Connect(): connection " );
			tmpstr.append( EnquLocktableClient.instance_counter)
			      .append( ": first connect failed to host ")
			      .append( remote_host ).append(" on port ") 
			      .append( portnumber ).append(" ")
			      .append( e.getMessage() ).append("()")
			      .append( "--> Check the status of the enqueue server" );
	    		loghandler.logError(tmpstr.toString());
	        	// traceDone is static, so at log level below 2 later reconnect failures of every
	        	// handle stay unlogged.
	        	if(loghandler.getLogLevel() < 2) 
					traceDone=true; //log error on every reconnect if log Level is Info and above
			throw new EnquCommException( tmpstr.toString() );
		}
		else {
			StringBuffer tmpstr = new StringBuffer ( "EncomiHandle.Connect(): connection " );
			tmpstr.append( EnquLocktableClient.instance_counter).append(": failed to connect to host ")
    			      .append( remote_host ).append(" on port ")
			      .append( portnumber ).append(" ").append( no_connect_counter ).append(" times, ")
			      .append( e.getMessage() ).append("()")
			      .append( "--> Check the status of the enqueue server and your network connection" );
			// At log level below 2 only the first failure across all handles is logged; higher
			// levels log each one.
			if(loghandler.getLogLevel() < 2) { 
					if(!traceDone) {
						traceDone=true;
						loghandler.logError(tmpstr.toString());
					}
			}else{
				loghandler.logError(tmpstr.toString());
			}

			throw new EnquCommException( tmpstr.toString() );
		}
	}
	
	
	// try to negotiate parameters
	state = STATE_NICONNECTED;
	try {
		// negotiate parameters
	    negotiateParameters();
	} catch ( Exception e) { 
		// Socket open but negotiation failed, Close socket
	    		StringBuffer tmpstr = new StringBuffer( "EncomiHandle.Connect(): connection " );
			tmpstr.append( EnquLocktableClient.instance_counter)
	  		      .append( ": negotiation failed (" )
			      .append( e.getMessage() ).append("), close connection");
			loghandler.logError(tmpstr.toString());
	                e.printStackTrace();
			// Close() sets CLOSED, so a later Connect() is allowed. The monitor receives
			// conClosed() without an earlier conEstablished().
			Close(); 
			throw new EnquCommException( tmpstr.toString() );
	}
	
	// The state is set before the callback so the monitor sees an established connection.
	state = STATE_ESTABLISHED;

	if (monitor != null) {
	    monitor.conEstablished();
	}
    }

    /**
     * Writes one frame: a 4-byte length prefix, then the non-null packages of getSendData() from
     * the highest index down to 0. Only ESTABLISHED passes checkSndRcvState(), and the method
     * always returns null.
     */
    protected ReceiveHandle SendMessage(EncomiMessage msg) throws EnquException {
	int loglevel = loghandler.getLogLevel();
	checkSndRcvState( msg.getForceConnection());
	synchronized( send_lock) {
	    msg.putMessageToNet();
	    // State is checked again under send_lock because a concurrent Close() can run between
	    // checkSndRcvState() and taking the lock.
	    if ( msg.getForceConnection() && this.state != STATE_ESTABLISHED) {
			StringBuffer tmpstr = new StringBuffer ( "EncomiHandle.SendMessage(): connection " );
			tmpstr.append( EnquLocktableClient.instance_counter).append(": not connected to enqueue server")
					.append( " --> Check the status of the enqueue server" );
			loghandler.logError(tmpstr.toString());
			throw new EnquCommException( tmpstr.toString() );
	    }
		if ( state == STATE_CONN_FAILED) {
			StringBuffer tmpstr = new StringBuffer ( "EncomiHandle.SendMessage(): connection " );
						tmpstr.append( EnquLocktableClient.instance_counter).append( ": connect to enqueue server failed")
	 							.append( " Check the status of the enqueue server and your network connection" );
					loghandler.logError(tmpstr.toString());

			throw new EnquCommException( tmpstr.toString() );
		}
	    try {
		// send message
		int length = 0;
		int i;
		byte[][] data = msg.getSendData();
		// Only entries before the first null are sent, and i ends as the package count. Example:
		// {20-byte header, 100-byte body, null} gives length 120 and i = 2.
		for( i = 0; i < data.length; i++) {
		    if( data[i] == null)
			break;
		    length += data[i].length;
		    if( loglevel > 1) {
			StringBuffer tmpstr = new StringBuffer( "EncomiHandle.SendMessage(): connection " );
			tmpstr.append( EnquLocktableClient.instance_counter).append( ":package " )
			      .append( i ).append( ": ").append( data[i].length).append( " bytes" );
			    				    	loghandler.logInfo(tmpstr.toString());
    	            				}
		}
		if( loglevel > 1) {
		    StringBuffer tmpstr = new StringBuffer("EncomiHandle.SendMessage(): send ");
		    tmpstr.append( length ).append( " bytes in " ).append( i )
			  .append( " packages from connection " )
			  .append( EnquLocktableClient.instance_counter);
		    loghandler.logInfo( tmpstr.toString() );
		}
		// The prefix counts only the package bytes, not its own 4. For the example above the wire
		// carries 120, then the 100-byte package 1, then the 20-byte package 0.
		byte[] len = new byte[4];
		EnquTools.putInt( len, 0, length);

		// Send length to remote host
	    	os.write(len);
			
		//This writes packages in opposite order
		for( i = i-1; i >= 0; i--) { 
		    if( loglevel > 1) {
			StringBuffer tmpstr = new StringBuffer( "  send package " );
			tmpstr.append( i ).append( " with " ).append( data[i].length )
			      .append( " bytes from connection " )
			      .append( EnquLocktableClient.instance_counter);
			loghandler.logInfo( tmpstr.toString() );
		    }
		    // send data as it is
		    os.write(data[i]);
		}
		os.flush();
	    } catch ( IOException e ) {
		StringBuffer tmpstr = new StringBuffer ( "EncomiHandle.SendMessage(): send failed from connection " );
		tmpstr.append( EnquLocktableClient.instance_counter).append( " (" )
		      .append( e.getMessage() ).append( "): closing connection to enqueue server")
  	  	      .append( " --> Check the status of the enqueue server" );
		loghandler.logError(tmpstr.toString());
		// An IOException leaves the stream at an unknown position, so the connection is closed.
		// Other exceptions are reported without closing.
		Close();
		throw new EnquCommException( tmpstr.toString() );
	    } catch ( Exception e ) { 
		StringBuffer tmpstr = new StringBuffer ( "EncomiHandle.SendMessage(): send failed from connection " );
		tmpstr.append( EnquLocktableClient.instance_counter).append( " (" )
		      .append( e.getMessage() ).append(")").append( " --> Check the status of the enqueue server" );
		loghandler.logError(tmpstr.toString());
				throw new EnquCommException( tmpstr.toString() );
	    }
	}
	return null;
    }

    /**
    This Method reads the next message from the enqueue server.
    OAM messages are handled internally; reading goes on until a non OAM message
    or a parameter response arrives.
 
	@param rh: receive handle
	@return: the received message
	@throws: EnquException;
     */
    protected EncomiMessage ReceiveMessage( ReceiveHandle rh ) throws EnquException  {
	int loglevel = loghandler.getLogLevel();
	checkSndRcvState( false);
	synchronized ( recv_lock) {
	    while ( true ) {
		byte[] buf;
		try {
		    if( loglevel > 1) {
			StringBuffer tmpstr = new StringBuffer( "EncomiHandle.ReceiveMessage(): receiving data from ");
			tmpstr.append( remote_host ).append( "/")
			      .append( remote_port ); 
			loghandler.logInfo( tmpstr.toString());
		    }
		
		    byte[] len = new byte[4];
		    // all 4 bytes, however the stream splits them; an end of stream throws EOFException
		    new DataInputStream(is).readFully(len,0,4);
		    			
		    // Now get int value from byte array to retrieve package-size
		    int leng=EnquTools.getInt(len,0);
				
		    if( loglevel > 1) {
			StringBuffer tmpstr = new StringBuffer( "EncomiHandle.ReceiveMessage(): ");
			tmpstr.append( leng ).append( " bytes to receive" );
			loghandler.logInfo( tmpstr.toString());
		    }
		    // Accepts 0 up to max(rcv_max, MAX_FRAG) bytes, so at least 262144 are allowed even
		    // after negotiation lowered rcv_max. A bad prefix means the rest of the stream can't
		    // be framed, so the connection is closed.
		    if( !isValidFrameLength( leng)) {
			StringBuffer tmpstr = new StringBuffer( "EncomiHandle.ReceiveMessage(): invalid message length ");
			tmpstr.append( leng ).append( ", closing connection" );
			String retstr = tmpstr.toString();
			loghandler.logError( retstr);
			this.Close();
			throw new EnquCommException( retstr);
		    }
			// Now read responce into buffer
		    buf = new byte[leng];
		    int nbytes=0;
		    int number=0;
		    // forced read till all requested data has been read      
		    while((number=is.read(buf,nbytes,leng-nbytes)) != -1) {		    
			nbytes=nbytes+number;
			if( loglevel > 1) {
			    StringBuffer tmpstr = new StringBuffer( "  received some " );
			    tmpstr.append( number ).append( " bytes" );
			    loghandler.logInfo( tmpstr.toString());
			}
			if (nbytes >= leng)  {
			    break;
			}
		    }
		    // End of stream, socket has been closed. 
		    // mark connection as closed, close socket and throw exception
		    if( number == -1) {
			if( loglevel > 1)  
			    loghandler.logInfo( "EncomiHandle.ReceiveMessage(): received EOF, connection closed!");
			this.Close();
			throw new EnquCommException("EncomiHandle.ReceiveMessage():Connection closed");
		    }
		} catch (IOException e) {
						
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.ReceiveMessage(): receive failed (");
		    String retstr;
		    // log an error and close unless the connection is already closed or shut down
		    if (( state != STATE_CLOSED) && ( ! shutdown_requested )) { 			 
		    
		    tmpstr.append( e.getMessage() ).append( ")" ).append( " closing connection)" );
				retstr = tmpstr.toString();
				loghandler.logError(retstr);
		                this.Close();
			}
			else {
				tmpstr.append( "connection closed or shutdown)");
				retstr = tmpstr.toString();
				if( loglevel > 1) 
					loghandler.logInfo( retstr);
			}
			throw new EnquCommException( retstr );
		} catch (Exception e) { 
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.ReceiveMessage(): receive failed (");
		    tmpstr.append( e.getMessage() ).append( ")" );
		    loghandler.logError(tmpstr.toString());
		    throw new EnquCommException( tmpstr.toString() );
		}

		// Everything Ok, end of message found
		if( loglevel > 1) {
		    loghandler.logInfo( "EncomiHandle.ReceiveMessage(): first bytes received:" );
		    StringBuffer tmpstr = new StringBuffer( "     " );
		    tmpstr.append( buf[0] ).append( "/" ).append( buf[1] ).append( "/" )
			  .append( buf[2] ).append( "/" ).append( buf[3] ).append( "/" )
			  .append( buf[4] ).append( "/" ).append( buf[5] ).append( "/" )
			  .append( buf[6] ).append( "/" ).append( buf[7] ); 
		    loghandler.logInfo( tmpstr.toString() );
		}
		EncomiMessage msg = new EncomiMessage( buf );
		switch( msg.getDestination() ) {
		    case EncomiMessage.DEST_OAM:
			handleOamMessage( msg );
			// A parameter response has already been applied by handleOamMessage() and is also
			// handed to the caller.
			if (msg.getOpcode() == EncomiHandle.OAM_PRESP )
			    return msg ;
			if (msg.getDestination() == EncomiMessage.DEST_ABORT ) {
			    StringBuffer tmpstr = new StringBuffer(
				"EncomiHandle.ReceiveMessage(): partner aborted request");
			    loghandler.logError( tmpstr.toString() );
			    throw new EnquCommException( tmpstr.toString() );
			}
			// Loopback, keepalive and close messages are consumed here and reading goes on.
			break;
		    default:
			return msg;
		}
	    }
	}
    }
	
    /**
	Sends a close request to the enqueue server and closes the socket
	connection.
    */

    public synchronized void Shutdown(byte mode, int uc) {
	int loglevel = loghandler.getLogLevel();
	if( state != STATE_NICONNECTED && state != STATE_ESTABLISHED) {
	    if( loglevel > 1) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.Shutdown: invalid state " );
		    tmpstr.append( state ).append( " to shutdown connection " );
		    if( local_name != null)
			tmpstr.append( local_name );
		    loghandler.logInfo( tmpstr.toString() );
	    }
	    return;
	}
	byte[] buffer = new byte[300];
	int headlen = EncomiMessage.NET_HDR_LEN;

	// header: magic number, transaction id, lengths, destination, opcode, table
	EnquTools.putInt( buffer, 0, EncomiMessage.MAGIC );
	EnquTools.putInt( buffer, 4, 0 );
	// Both length fields are 20 because this message has no payload. Only the first 20 bytes of
	// the 300-byte buffer go out.
	EnquTools.putInt( buffer, 8, headlen);
	EnquTools.putInt( buffer, 12, headlen);
	buffer[16] = EncomiMessage.DEST_OAM;
	buffer[17] = EncomiHandle.OAM_CLOSE_RW;
	buffer[18] = 0;
	buffer[19] = 1;
	
	try {
	    byte[] len = new byte[4];
	    EnquTools.putInt( len, 0, headlen);
	    // Set out length
	    os.write(len);
		    
	    // Write message in output stream
	    os.write(buffer, 0, headlen );
	    os.flush();
	} catch ( Exception e ) { 
	    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.Shutdown(): failed to send shutdown " );
	    tmpstr.append( "request to enqueue server (" )
		  .append( e.getMessage() )
		  .append( ")" );
	    loghandler.logError( tmpstr.toString() );
	}
	// Close() sets STATE_CLOSED, so STATE_SHUTDOWN must be assigned after it. Connect() rejects
	// STATE_SHUTDOWN, while it accepts CLOSED.
	Close();
	state = STATE_SHUTDOWN;
    }

    /**
     * Always ends in STATE_CLOSED and calls conClosed(), also when already closed. A repeated call
     * notifies the monitor again. A failing socket close is logged only at log level above 1.
     */
    public synchronized void Close() {
	int loglevel = loghandler.getLogLevel();
			try {
			socket.close();  
		} catch (Exception e) { 
		    if( loglevel > 1) {
			StringBuffer tmpstr = new StringBuffer( "EncomiHandle.Close(): close failed (" );
			tmpstr.append( e.getMessage() ).append( ")" );
			loghandler.logInfo( tmpstr.toString());
		    }
		}
 		// clear socket fd 
		socket = null;		
		os = null;
		is = null;

		state = STATE_CLOSED;
		if (monitor != null) {
		    monitor.conClosed();
		}
		// Print out message if connection closed
		if( local_name != null) {
		    if( loglevel > 1) {
		    	StringBuffer tmpstr = new StringBuffer("EncomiHandle.Close(): Shutdown connection ");
    	        tmpstr.append( local_name );
	    	    loghandler.logInfo( tmpstr.toString());
		}
		}
		else if( loglevel > 1) 
		loghandler.logInfo("EncomiHandle.Close(): Shutdown connection ");
    }


   /**
     Internal method, check if the handle is in the proper state for sending
     or receiving.

     @param disconnected: not evaluated
     @throws EnquException: if a check fails
    */
    
    protected synchronized void checkSndRcvState(boolean disconnected) throws EnquException {
				 
	if ( this.state != STATE_ESTABLISHED  ) {
	    StringBuffer tmpstr = new StringBuffer  ("EncomiHandle.checkSndRcvState(): connection " );
	    tmpstr.append( EnquLocktableClient.instance_counter).append(":i nvalid state (")
                        .append( state )
			.append( ") for send/receive")
			.append( " Check the status of the enqueue server" );
	    loghandler.logError(tmpstr.toString());
	    throw new EnquCommException( tmpstr.toString() );
	}
    }
    
	
    public String getRemoteHost() {
	return remote_host;
    }
    
    public String getRemotePort() {
	return remote_port;
    }
	
    public String getLocalName() {
	return local_name;
    }

    public byte getMode() {
	return mode;
    }			 
	
    public byte getState() {
	return state;
    }
    
    public Socket getSocket() {
	return socket;
    }

    public int getLocalMessageTypes() {
	return local_msg_types;
    }
    
    public int getRemoteMessageTypes() {
	// Message types learned from an earlier connection are hidden unless established.
	if (state != STATE_ESTABLISHED) {
	    return 0;
	}
	else
	    return remote_msg_types;
    }

    public int getMaxReceiveSize() {
	return rcv_max;
    }

    public int getMaxSendSize() {
	return snd_max;
    }
    
    public boolean getReceiveChecksum() {
	return rcv_chksum;
    }

    public boolean getSendChecksum() {
	return snd_chksum;
    }	

    public void setLocalName(String s) {
	local_name = s;
    }

	public void setLocalMessageTypes(int iLclMsgType) {
		local_msg_types = iLclMsgType;
    }

    /**
     * Takes effect at the next Connect(); a value above MAX_FRAG also raises the accepted frame
     * length.
     */
    public void setMaxReceiveSize(int i) {
	rcv_max = i;
    }

    public void setMaxSendSize(int i) {
	snd_max = i;
    }
    
    public void setReceiveChecksum(boolean b) {
	rcv_chksum = b;
    }
    
    public void setSendChecksum(boolean b) {
	snd_chksum = b;
    }

    /**
     * Sets the state directly, bypassing the checks in Connect() and Close().
     */
    protected void setState(byte b) {
	state = b;
    }

    /**
     * Logs only a marker; data and len are not evaluated.
     */
    public static void traceData( byte[] data, int len) {
	if (loghandler.getLogLevel() > 1) {
	    	loghandler.logInfo( "traceData" );
	}
    }

    /**
	This is a primitive test function only: Connect to given host and
	negotiate parameters
    */
    public static void Test( String remote_host, String remote_port) 
				throws EnquException {
	try {
		// initialize the encomi layer
		Initialize_Encomi (new DefaultLogHandlerImpl());
		// construct the connection
		EncomiHandle handle = new EncomiHandle(remote_host, remote_port);
		handle.setLocalName("Java Encomi Test Client");
		handle.Connect();					
		handle.Close();
			}
		catch(EnquCommException e){
			StringBuffer tmpstr = new StringBuffer( "Exception caught during test: "); 
			tmpstr.append ( e.getMessage());
			String retstr = tmpstr.toString();
			loghandler.logError( retstr );
			throw e;

		}	
	if( loghandler.getLogLevel() > 1) 	
		loghandler.logInfo( "Encomi Test succesfully finished");
	return;	
    }

    /**
     * Payload: count, then pairs 0 rcv_max, 1 snd_max, 2 local_msg_types, 3 local name (only if
     * non-null), 5 version. Without a name: 4 + 5 pairs * 8 = 44 bytes, so len = 64 with the
     * header.
     */
    private void negotiateParameters() throws EnquException, IOException {
	int no_params = 0;		// Number of params
	byte[] buffer = new byte[300];
	int headerlen = EncomiMessage.NET_HDR_LEN;
	int loglevel = loghandler.getLogLevel();
		
	// must construct payload first to compute length
	int offset = 4;
	// The first 4 bytes are left free for the parameter count, which is written once all pairs are
	// in.
	offset += EnquTools.putInt( buffer, offset, PARAM_RECV_LEN);
	offset += EnquTools.putInt( buffer, offset, rcv_max);
	no_params++;
	offset += EnquTools.putInt( buffer, offset, PARAM_SEND_LEN);
	offset += EnquTools.putInt( buffer, offset, snd_max);
	no_params++;
	offset += EnquTools.putInt( buffer, offset, PARAM_MSG_TYPE);
	offset += EnquTools.putInt( buffer, offset, local_msg_types);
	no_params++;
	if ( local_name != null ) {
	    offset += EnquTools.putInt( buffer, offset, PARAM_RNAME);
	    int length = EnquTools.putString( buffer, offset, local_name, false, true); 
	    offset += length;
	    no_params++;
	}
	offset += EnquTools.putInt( buffer, offset, PARAM_VERSION);
	offset += EnquTools.putInt( buffer, offset, version);
	no_params++;
	
	// now as the parameter count is known, put it in front of the payload
	EnquTools.putInt( buffer, 0, no_params);
		
	// and create and copy headerlen into the header itself
	int len = headerlen + offset;
	byte[] header = new byte[headerlen];
		
	// header: magic number, transaction id, lengths, destination, opcode, table
	EnquTools.putInt( header, 0, EncomiMessage.MAGIC );
	EnquTools.putInt( header, 4, 0 );
	// Both length fields hold header plus payload, as does the frame prefix.
	EnquTools.putInt( header, 8, len);
	EnquTools.putInt( header, 12, len);
	header[ 16] = EncomiMessage.DEST_OAM;
	header[ 17] = EncomiHandle.OAM_PREQ;
	header[ 18] = 0;
	header[ 19] = 0;
		
	if( loglevel > 1) {
	    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.negotiateParameters: send negotiation info (");
	    tmpstr.append( rcv_max ).append( "/" ).append( snd_max )
		  .append( "/" ).append( local_msg_types ).append( "/" )
		  .append( local_name ).append( "," )
		  .append( len ).append( " bytes total)" );
	    loghandler.logInfo( tmpstr.toString() );
	}

	byte[] leng=new byte[4];
	EnquTools.putInt(leng, 0, len);

	os.write(leng);
	os.write( header);
	os.write( buffer, 0, offset);
	os.flush();
		
	// get response of the server
	new DataInputStream(is).readFully(leng);

	// Now get int value from byte array
	int recvleng=EnquTools.getInt(leng,0);
	
	if( loglevel > 1) {
	    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.negotiateParameters: receive negotiation response with ");
	    tmpstr.append( recvleng ).append( " bytes" );
	    loghandler.logInfo(tmpstr.toString());
	}

	// No Close() here; Connect() closes the socket on any exception thrown from negotiation.
	if( !isValidFrameLength( recvleng)) {
	    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.negotiateParameters(): invalid response length ");
	    tmpstr.append( recvleng );
	    String retstr = tmpstr.toString();
	    loghandler.logError(retstr);
	    throw new EnquCommException( retstr );
	}

	// Now read responce into buffer
	byte[] recvbuf = new byte[recvleng];
	int nbyte=0;  
	    		    		    		    // The whole response is read, however the stream splits it;
	    		    		    		    // an early end of stream fails the negotiation.
	    		    		    		    nbyte=is.readNBytes(recvbuf,0,recvleng);
        if( nbyte != recvleng) {
	    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.negotiateParameters(): didn't receive enough data for ");
	    tmpstr.append( nbyte ).append( "/" ).append( recvleng ).append( ")" );
	    String retstr = tmpstr.toString();
		    	loghandler.logError(retstr);
		throw new EnquCommException( retstr );
        }
        // The response is parsed as parameters without checking its opcode.
        handleNegotiation( new EncomiMessage( recvbuf));
    }

    /**
     * Example: with rcv_max lowered to 4096 the limit stays 262144; with rcv_max set to 1048576
     * the limit is 1048576. Negative lengths are always rejected.
     */
    private boolean isValidFrameLength( int length) {
	return length >= 0 && length <= Math.max( rcv_max, MAX_FRAG);
    }

    /**
	Internal, handler for different oam messages, currently:
	  OAM_PRESP: call handleNegotiation on parameters in message
	  OAM_CLOSE_*: close the connection
    */
    private void handleOamMessage( EncomiMessage msg) throws EnquException {
	byte opcode = msg.getOpcode();
	if( loghandler.getLogLevel() > 1) { 
	    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleOamMessage(): handle OAM message, opcode ");
	    tmpstr.append( opcode );
	    loghandler.logInfo(tmpstr.toString());
	}
	switch ( opcode ) {
	case OAM_PRESP:
	    handleNegotiation(msg);
	    break;
	case OAM_LOOP:
	    // loopback messages can be skipped
	    break;
	case OAM_PREQ:
	    // parameter requests are only valid for the client
	    break;
	case OAM_CLOSE_READ:
	    Close();
	    break;
	case OAM_CLOSE_WRITE:
	    Close();
	    break;
	case OAM_CLOSE_RW:
	    Close();
	    break;
	case OAM_KEEPALIVE:
	    // currently not supported
	    break;
	default:
	    break;
	}
    }
			
    /** 
	Internal handling of the negotiation response: parses the parameters
	sent by the server and adjusts the local settings.
    */
    protected void handleNegotiation ( EncomiMessage msg) throws EnquException { 	
	int loglevel = loghandler.getLogLevel();
	byte[] p = msg.getReceiveData();
	int offset = msg.getOffset();		// start of data bytes
	byte[] a	= new byte[ 4];
		
	if ( p.length < 4 ) {
	    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): buffer too small for negotiation (" );
	    tmpstr.append( p.length ).append( "/" ).append( 4 ).append( ")" ); 
	    String retstr = tmpstr.toString();
	    loghandler.logError(retstr);
	    throw new EnquCommException( retstr);
	}
	int np = EnquTools.getInt( p, offset);
		
	if( loglevel > 1) {
	    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): negotiation paramcount=");
	    tmpstr.append( np );
	    loghandler.logInfo(tmpstr.toString());
	}
	offset += 4;			// skip parameter count
		
	int len = 0;			// len of what has been parsed
	int par = 0;			// current parameter
	while ( par < np  ) {
	    // Every pair needs at least its 4-byte type before the type can be read.
	    if ( (offset + 4) > p.length ) {
		StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): param area longer than data (");
		tmpstr.append( par ).append( "/" ).append( offset ).append(p.length) 
		      .append( ")" );
		String retstr = tmpstr.toString();
		loghandler.logError(retstr);
			throw new EnquCommException( retstr);
	    }
			
	    // current param-type and skip type
	    int ptype = EnquTools.getInt( p,offset );
			
	    // Type 4 passes this range check but reaches the default case and throws.
	    if( ptype < 0 || ptype > PARAM_MAX) {
		StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): invalid negotiation param (");
		tmpstr.append( ptype ).append( "/" ).append( par ).append( ")" );
		String retstr = tmpstr.toString();
		loghandler.logError(retstr);
		throw new EnquCommException( retstr);
	    }
	    offset += 4;
	    switch( ptype) {
	    case PARAM_RECV_LEN:			// max receive size
		if ( offset + 4 > p.length ) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): param area longer than" );
		    tmpstr.append("data [1] (" ).append( par ).append( "/" )
			  .append( offset ).append( "/" ).append(p.length).append( ")" ); 
		    String retstr = tmpstr.toString();
		    loghandler.logError(retstr);
		    throw new EnquCommException( retstr);
		}
		len = EnquTools.getInt( p, offset ); 
				
		offset += 4;
		// The server's receive maximum caps what this side sends. Example: snd_max 262144 and
		// server value 65536 give 65536; a server value of 1048576 leaves 262144. Values are only
		// ever lowered here.
		if ( len < snd_max )
		    snd_max = len;
		if( loglevel > 1) {
		    StringBuffer tmpstr = new StringBuffer("EncomiHandle.handleNegotiation(): max recv len = ");
		    tmpstr.append( len );
		    loghandler.logInfo(tmpstr.toString());
		}
		break;
	    case PARAM_SEND_LEN:			// max send size
		if ( (offset + 4) > p.length ) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): parameter area is longer" );
		    tmpstr.append(" than data [2] (" ).append( par ).append( "/" ).append( offset )
			  .append( "/" ).append( p.length).append(")");
		    String retstr = tmpstr.toString();
		    loghandler.logError(retstr);
		    throw new EnquCommException( retstr);
		}
		len = EnquTools.getInt( p,offset ); 
		offset += 4;
		// Mirror of the case above: the server's send maximum caps what this side accepts.
		if ( len < rcv_max )
		    rcv_max = len;
		if( loglevel > 1) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): max send len = ");
		    tmpstr.append( len );
		    loghandler.logInfo(tmpstr.toString());
		}
		break;
	    case PARAM_MSG_TYPE:			// supported message types
		if ( (offset + 4) > p.length ) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): parameter area is longer" );
		    tmpstr.append("than data [3] (" ).append( par ).append( "/" ).append( offset )
			  .append( "/" ).append( p.length).append(")");
		    String retstr = tmpstr.toString();
			loghandler.logError(retstr);
				throw new EnquCommException( retstr);
		}
		remote_msg_types = EnquTools.getInt( p,offset ); 
				
		offset += 4;
		if( loglevel > 1) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): rem. msg. types = ");
		    tmpstr.append( remote_msg_types );
		    loghandler.logInfo(tmpstr.toString());
		}
		break;
	    case PARAM_RNAME:				// remote name
		int length[] = new int[1];
		// getString() reports the bytes it consumed in length[0], and that count advances the
		// offset.
		remote_name = EnquTools.getString( p, offset, false, true, length); 
		offset += length[0];
		if( loglevel > 1) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): remote name = ");
		    tmpstr.append( "<").append( remote_name ).append( ">, len=").append( length[0] );
		    loghandler.logInfo(tmpstr.toString());
		}
		break;
	    case PARAM_VERSION:			// server version
		if ( (offset + 4) > p.length ) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation():  parameter area is longer than data [4] (" ) ;
		    tmpstr.append(par) .append("/")
			  .append(offset) .append("/")
			  .append(p.length).append(")");
		    String retstr = tmpstr.toString();
		    loghandler.logError(retstr);
		    throw new EnquCommException( retstr);
		}
		remote_version = EnquTools.getInt( p,offset ); 
		offset += 4;
		if( loglevel > 1) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotiation(): remote version = ");
		    tmpstr.append( remote_version );
		    loghandler.logInfo(tmpstr.toString());
		}
		break;
	    case PARAM_UC:				// UC parameter
		// The UC value takes 8 bytes and is skipped, not stored.
		if ( (offset + 8) > p.length ) {
		    StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): parameter area is longer than data [5] (" );
		    tmpstr.append(par).append("/").append(offset).append("/").append(p.length).append(")");
		    String retstr = tmpstr.toString();
		    loghandler.logError(retstr);
		    throw new EnquCommException( retstr);
		}
		// skip unique connection number 
		offset += 8;	
		break;
	    default: {
		StringBuffer tmpstr = new StringBuffer( "EncomiHandle.handleNegotation(): invalid negotiation param " );
		tmpstr.append( ptype );
		String retstr = tmpstr.toString();
		loghandler.logError(retstr);
		throw new EnquCommException( retstr);
	    }
	    }
	    par++;
	}					
	// A response without a version parameter yields 0, which tells "negotiated without version"
	// apart from the -1 of "not negotiated".
	if ( remote_version == -1 )
	    remote_version = 0;
    }
    
    /** 
	Internal method executing the state machine for local and remote shutdown
    */
    private void nextState ( byte indication ) {
	byte oldState = state;
	switch (this.state) {
	case STATE_INVALID:
	case STATE_INITIAL:
	case STATE_CONN_FAILED:
	case STATE_NICONNECTED:
	case STATE_CLOSED:
	    state = STATE_CLOSED;
	    break;
	case STATE_ESTABLISHED:
	    switch (mode) {
	    case MODE_SHUT_WR:
		state = STATE_CLOSE_WRITE;
		break;
	    case MODE_SHUT_RD:
		state = STATE_CLOSE_READ;
		break;
	    default:
		state = STATE_CLOSED;
		break;
	    }
	    break;
	case STATE_CLOSE_READ:
	    switch ( mode) {
	    case MODE_SHUT_RD:
		state = oldState;
		break;
	    default:
		state = STATE_CLOSED;
		break;
	    }
	    break;
	case STATE_CLOSE_WRITE: 
	    switch ( mode) {
	    case MODE_SHUT_WR:
		state = oldState;
		break;
	    default:
		state = STATE_CLOSED;
		break;
	    }
	    break;
	default:
	    state = STATE_INVALID;
	    break;
	}
    }

    /**
	Connection must register callback for monitor functionality.
    */
    public void registerMonitor( EnquMonitor monitor) throws EnquException {
	// One monitor at a time; a second registration throws.
	if ( this.monitor == null ) {
	    this.monitor = monitor;
	} else {
	    throw new EnquException( 
	        "EncomiHandle.registerMonitor(): monitor already registered", -1);
	}
    }

    public void deregisterMonitor( EnquMonitor monitor) throws EnquException {
	// Compared by identity, so only the registered instance can be removed.
	if ( this.monitor == monitor ) {
	    this.monitor = null;
	} else {
	    throw new EnquException( 
	        "EncomiHandle.deregisterMonitor():  monitor is not registered", -1);
	}
    }

    /**
	Notifies the registered monitor that the lock table changed.
    */
    public void notifyTableChanged() {
	// No-op without a registered monitor.
	if (monitor != null)
	    monitor.tableChanged();
    }

}
