/*
 * Client for an enqueue server that multiplexes many requests over one connection, with a reader
 * thread (ReadRunnable) started by the constructor to receive responses. The static Initialize
 * must run first: it sets up logging and the eye catcher once, then builds the shared connection
 * that the *_static wrappers forward to. Requests flow from doEnqRequest or doAdmRequest into
 * doRequest, which adds an 8-byte network header, sends through SendMessage and, for synchronous
 * requests, reads the reply through a NotificationObject registered with the reader. Connection
 * state is shared with the reader through this object's monitor: connect() calls notifyAll and
 * checkSndRcvState waits on it.
 */
package com.sap.bc.krn.enqu;

import java.io.Serializable;

public class EnccliMultiplexHandle extends EncomiHandle
    implements Serializable
{

	public static final byte VERSION = 1;
	private static final long serialVersionUID = 1L;
	/**
	 * Set by the private Initialize once the eye catcher and logging are ready; unlike
	 * initialized_for_static, it does not require a shared connection.
	 */
	private static boolean initialized = false;
	private static boolean initialized_for_static = false;
	/**
	 * Shared instance used by every *_static method; it is replaced on each call to the public
	 * static Initialize.
	 */
	private static EnccliMultiplexHandle connection = null;
	private static final int NET_RESERVE_LEN = 32;
	protected static final int NET_HEADER_LEN = 8;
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
	private static final byte wait_for_replication = 1;
	private static final String EYE_STR = "ENC";
	/**
	 * Built from EYE_STR during initialization and copied into the first EYE_LEN bytes of every
	 * network header.
	 */
	static byte EYE[];
	static final int EYE_LEN = 3;
	private static final int MAX_OVERLOAD_FAIL = 20;
	/**
	 * Connection wait limit in milliseconds, compared against System.currentTimeMillis
	 * differences.
	 */
	private long con_timeout;
	/**
	 * 300000 ms, used whenever the constructor gets a timeout of zero or less.
	 */
	protected static final long DEFAULT_CON_TIMEOUT = 0x493e0L;
	private boolean con_timeout_reached;
	private String hostname;
	private String portname;
	private boolean connected;
	private Thread read_thread;
	private ReadRunnable read_runnable;

	/**
	 * Performs one-time setup only when it has not run yet, then always creates a new shared
	 * connection, so calling it twice replaces the previous connection object.
	 */
	public static synchronized void Initialize(String hostname, String portname, LogHandler loghandler, String local_name, long con_timeout)
	throws EnquException
	{
		if(!initialized)
			Initialize(loghandler);
		int loglevel = EncomiHandle.loghandler.getLogLevel();
		synchronized(EnccliMultiplexHandle.class)
		{
			if(loglevel > 1)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.Initialize(static): initialized from thread ");
				sb.append(Thread.currentThread().getName());
				sb.append(", instance/connection counter: ");
				sb.append(EnquLocktableClient.instance_counter);
				EncomiHandle.loghandler.logInfo(sb.toString());
			}
			// The constructor blocks until the reader thread reports a connection result or the
			// wait limit passes, and throws if no connection is established.
			connection = new EnccliMultiplexHandle(hostname, portname, con_timeout);
			connection.setLocalName(local_name);
		}
		// Set only after the connection was created; if the constructor throws, the static
		// wrappers keep rejecting calls.
		initialized_for_static = true;
		return;
	}

	/**
	 * Runs its body at most once; a null handler is replaced by a DefaultLogHandlerImpl before it
	 * is stored and passed to the base layer.
	 */
	private static synchronized void Initialize(LogHandler handler)
	throws EnquException
	{
		if(true == initialized)
			return;
		if(null == handler)
			handler = new DefaultLogHandlerImpl();
		try
		{
			EYE = EYE_STR.getBytes("UTF8");
		}
		catch(Exception ex)
		{
			StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.Initialize(static): failed to convert eye catcher!!!");
			loghandler.logError(sb.toString());
			throw new EnquCommException(sb.toString());
		}
		loghandler = handler;
		EncomiHandle.Initialize_Encomi(loghandler);
		initialized = true;
		if(loghandler.getLogLevel() > 1)
		{
			StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.Initialize(static): initialization done");
			loghandler.logInfo(sb.toString());
		}
	}

	private static void Initialize()
	throws EnquException
	{
		// Reuses the base layer's current log handler, so a later lazy initialization keeps the
		// logging already configured.
		Initialize(EncomiHandle.getLogHandler());
	}

	/**
	 * Both checks raise EnquException with code -1, which separates "not set up" from
	 * communication failures.
	 */
	public static EnccliMessage doEnqRequest_static(byte objectDescription[][], boolean sync, int timeout, boolean createConnection)
	throws EnquException
	{
		if(!initialized_for_static)
		{
			StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.doEnqRequest_static: not yet initialized");
			throw new EnquException(sb.toString(), -1);
		}
		if(connection == null)
		{
			throw new EnquException("EnccliMultiplexHandle.doEnqRequest_static: no connection (constructor not called)", -1);
		} else
		{
			return connection.doEnqRequest(objectDescription, sync, timeout, createConnection);
		}
	}

	public static EnccliMessage doAdmRequest_static(byte objectDescription[][], int timeout)
	throws EnquException
	{
		if(!initialized_for_static)
		{
			StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.doAdmRequest_static: not yet initialized");
			throw new EnquException(sb.toString(), -1);
		}
		if(connection == null)
			throw new EnquException("EnccliMultiplexHandle.doAdmRequest_static: no connection (constructor not called)", -1);
		else
			return connection.doAdmRequest(objectDescription, timeout);
	}

	/**
	 * Silently does nothing before initialization, and passes reason 0 and timeout 0 to the
	 * instance Shutdown.
	 */
	public static void Shutdown_static()
	{
		if(!initialized_for_static)
			return;
		if(connection == null)
		{
			return;
		} else
		{
			connection.Shutdown((byte)0, 0);
			return;
		}
	}

	/**
	 * No initialization check here, so calling it before Initialize dereferences a null
	 * connection.
	 */
	public static void registerMonitor_static(EnquMonitor monitorHandle)
	throws EnquException
	{
		connection.registerMonitor(monitorHandle);
	}

	public static void notifyTableChanged_static()
	{
		connection.notifyTableChanged();
	}

	public static boolean getConnectionState_static()
	{
		return connection.getConnectionState();
	}

	public static int getEncomiVersion(boolean connect)
	{
		// Without connect, the local VERSION of the base layer is returned. With connect, -1 means
		// there is no shared connection.
		if(!connect)
			return EncomiHandle.VERSION;
		if(connection == null)
			return -1;
		try
		{
			// With false, the check waits for an established connection; its exceptions are
			// ignored, and remote_version is returned whatever the state.
			connection.checkSndRcvState(false);
		}
		catch(EnquException _ex) { }
		return connection.remote_version;
	}

	public synchronized boolean getConTimeoutReached()
	{
		return con_timeout_reached;
	}

	public synchronized void setConTimeoutReached(boolean value)
	{
		con_timeout_reached = value;
	}

	public long getConTimeout()
	{
		return con_timeout;
	}

	public static int getInstanceCounter()
	{
		return EnquLocktableClient.instance_counter;
	}

	/**
	 * A con_timeout of zero or less falls back to DEFAULT_CON_TIMEOUT, so the wait below is at
	 * least 330000 ms by default.
	 */
	public EnccliMultiplexHandle(String hostname, String portname, long con_timeout)
	throws EnquException
	{
		super(hostname, portname);
		this.hostname = hostname;
		this.portname = portname;
		if(con_timeout <= 0L)
			this.con_timeout = DEFAULT_CON_TIMEOUT;
		else
			this.con_timeout = con_timeout;
		connected = true;
		shutdown_requested = false;
		shutdown_executed = false;
		con_timeout_reached = false;
		// The reader thread performs the actual connect and signals the notifier; the notifier is
		// set before start so the thread cannot signal an object the constructor is not waiting
		// on.
		read_runnable = new ReadRunnable(this);
		read_thread = new Thread(read_runnable);
		read_thread.setName("SAPEngine_EnquReader");
		Object notifier = new Object();
		read_runnable.setNotifier(notifier);
		read_thread.start();
		// wait until the reader thread reports the connection result
		if(!getConTimeoutReached() || state != STATE_ESTABLISHED)
		{
			synchronized(notifier)
			{
				// Allows 30 s beyond the connect timeout; with the default 300000 ms the limit is
				// 330000 ms.
				long current_timeout = this.con_timeout + 30000L;
				long max_timeout = current_timeout;
				long start_time = System.currentTimeMillis();
				long time = 0L;
				// Leaves the loop on a reported timeout, an established connection, or when
				// elapsed time reaches max_timeout.
				while(!getConTimeoutReached() && state != STATE_ESTABLISHED && time < max_timeout)
				{
					try
					{
						notifier.wait(current_timeout);
					}
					catch(Exception _ex)
					{
						StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.constructor(): EXCEPTION while in wait(). I have to try the wait() call again!");
						loghandler.logError(sb.toString());
						time = System.currentTimeMillis() - start_time;
						current_timeout -= time;
						if(current_timeout <= 0L)
							current_timeout = 1L;
						continue;
					}
					time = System.currentTimeMillis() - start_time;
					// time is the total elapsed since start_time, and it is subtracted from the
					// remaining timeout, clamped to 1 ms so wait never gets 0, which would mean
					// waiting forever.
					current_timeout -= time;
					if(current_timeout <= 0L)
						current_timeout = 1L;
				}
				// Strictly greater than max_timeout; a timeout reported by the reader thread falls
				// through to the state checks below instead.
				if(time > max_timeout && state != STATE_ESTABLISHED)
				{
					StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.constructor: connection ");
					sb.append(EnquLocktableClient.instance_counter);
					sb.append(": connect to enqueue server failed (NO NOTIFY during ");
					sb.append(time);
					sb.append("ms)");
					sb.append(" --> Check the status of the enqueue server and your network connection");
					String msg = sb.toString();
					loghandler.logError(msg);
					throw new EnquCommTimeoutException(msg);
				}
			}
		}
		int loglevel = loghandler.getLogLevel();
		if(loglevel > 1)
		{
			StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.constructor(): Back from ReadRunnable.start() in EnccliMultiplexHandle.constructor(), instance/connection counter: ");
			sb.append(EnquLocktableClient.instance_counter);
			loghandler.logInfo(sb.toString());
		}
		// Checked under this object's monitor, the same one connect() uses, so the state read here
		// is consistent with the reader thread's update.
		synchronized(this)
		{
			// Any state other than an established connection after the wait is rejected.
			if(state == STATE_CONN_FAILED)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.constructor: connection ");
				sb.append(EnquLocktableClient.instance_counter);
				sb.append(": connect to enqueue server failed (STATE_CONN_FAILED) ");
				sb.append(no_connect_counter);
				sb.append(" times");
				sb.append(" --> Check the status of the enqueue server and your network connection");
				String msg = sb.toString();
				loghandler.logError(msg);
				throw new EnquCommException(msg);
			}
			if(state != STATE_ESTABLISHED)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.constructor: connection ");
				sb.append(EnquLocktableClient.instance_counter);
				sb.append(": connect to enqueue server failed (STATE_ESTABLISHED) ");
				sb.append(no_connect_counter);
				sb.append(" times");
				sb.append(" --> Check the status of the enqueue server");
				String msg = sb.toString();
				loghandler.logError(msg);
				throw new EnquCommException(msg);
			}
			if(loglevel > 1)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.constructor: connection ");
				sb.append(EnquLocktableClient.instance_counter);
				sb.append(" to server established");
				loghandler.logInfo(sb.toString());
			}
			return;
		}
	}

	/**
	 * Intentionally a no-op for callers; connecting happens through the protected connect() driven
	 * by the reader thread.
	 */
	public void Connect()
	throws EnquException
	{
	}

	/**
	 * On failure in the initial state, waiters are notified before the exception propagates so
	 * checkSndRcvState can observe the failed state instead of waiting out its timeout.
	 */
	protected synchronized void connect()
	throws EnquException
	{
		if(state == STATE_INITIAL)
		{
			try
			{
				super.Connect();
			}
			catch(EnquCommException e)
			{
				notifyAll();
				throw e;
			}
		} else
		{
			super.Connect();
		}
		// Wakes threads blocked in checkSndRcvState after a successful connect.
		notifyAll();
	}

	/**
	 * Shutdown is carried out right away only when the reader has no pending requests; otherwise
	 * only shutdown_requested is set and shutdown_executed stays false.
	 */
	public synchronized void Shutdown(byte reason, int timeout)
	{
		shutdown_requested = true;
		if(read_runnable.getRequestsPending() == 0)
		{
			shutdown_executed = true;
			super.Shutdown(reason, timeout);
		}
	}

	/**
	 * Blocks until the connection is established, failing at once on STATE_CONN_FAILED, or when
	 * dontConnect is true and the connection is not up.
	 */
	protected synchronized void checkSndRcvState(boolean dontConnect)
	throws EnquException
	{
	    long wait_time;
		int loglevel = loghandler.getLogLevel();
		if(state == STATE_CONN_FAILED)
		{
			StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
			sb.append(EnquLocktableClient.instance_counter);
			sb.append(":connect to enqueue server failed");
			sb.append(" --> Check the status of the enqueue server");
			String msg = sb.toString();
			loghandler.logError(msg);
			throw new EnquCommException(msg);
		}
		wait_time = con_timeout;
		long start_time = System.currentTimeMillis();
		while(state != STATE_ESTABLISHED) 
		{
			if(loglevel > 1)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				sb.append(EnquLocktableClient.instance_counter);
				sb.append(": invalid state (");
				sb.append(getStateText(state));
				sb.append(") for send/receive");
				loghandler.logInfo(sb.toString());
			}
			if(dontConnect)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				sb.append(EnquLocktableClient.instance_counter);
				sb.append(": invalid state (");
				sb.append(getStateText(state));
				sb.append(") for send/receive");
				String msg = sb.toString();
				throw new EnquCommException(msg);
			}
			if(loglevel > 1)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				sb.append(EnquLocktableClient.instance_counter);
				sb.append(":waiting for connection to enqueue server");
				loghandler.logInfo(sb.toString());
			}
			try
			{
				// wait releases this monitor so connect() can run and call notifyAll.
				wait(wait_time);
			}
			catch(Exception e)
			{
				loghandler.logError("EnccliMultiplexHandle.checkSndRcvState(): EXCEPTION while in wait() call. I have to try again.");
				wait_time -= System.currentTimeMillis() - start_time;
				if(wait_time <= 0L)
					wait_time = 1L;
				continue;
			}
			long wait_interval = System.currentTimeMillis() - start_time;
			if(loghandler.getLogLevel() > 1)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): time in wait() call: ");
				sb.append(wait_interval);
				loghandler.logInfo(sb.toString());
			}
			// Example: with con_timeout 300000 and a wake-up 300500 ms after start with no
			// connection, a timeout exception is thrown.
			if(wait_interval >= con_timeout && state != STATE_ESTABLISHED)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				sb.append(EnquLocktableClient.instance_counter);
				sb.append(":Enqueue server not reachable! Connection timeout reached: ");
				sb.append(wait_interval);
				sb.append(" --> Check the status of the enqueue server and your network connection");
				String msg = sb.toString();
				loghandler.logError(msg);
				throw new EnquCommTimeoutException(msg);
			}
			// Example: woken after 100000 ms of a 300000 ms timeout, the next wait gets 200000 ms.
			if(wait_interval < con_timeout && state != STATE_ESTABLISHED)
			{
				loghandler.logError("EnccliMultiplexHandle.checkSndRcvState(): wait() call returned before timeout but the connection is NOT established. I have to try again.");
				wait_time -= wait_interval;
				if(wait_time <= 0L)
					wait_time = 1L;
				continue;
			}
			if(loglevel > 1)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				sb.append(EnquLocktableClient.instance_counter);
				sb.append(": woken up");
				loghandler.logInfo(sb.toString());
			}
			if(state == STATE_CONN_FAILED)
			{
				StringBuffer sb = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				sb.append(EnquLocktableClient.instance_counter);
				sb.append(":wakeup to notify connect failure");
				String msg = sb.toString();
				loghandler.logError(msg);
				throw new EnquCommException(msg);
			}
		}
	}

	public boolean getConnectionState()
	{
		// Only an established connection counts as connected.
		if(state == STATE_ESTABLISHED)
			return true;
		else
			return false;
	}

	public EnccliMessage doEnqRequest(byte msgChunks[][], boolean sync, int timeout, boolean createConnection)
	throws EnquException
	{
		byte tr_type;
		byte msg_type;
		// An asynchronous request gets no response handle and returns null.
		if(sync)
		{
			// Synchronous requests get a notification handle in SendMessage; asynchronous ones
			// return null from doRequest.
			tr_type = EncomiMessage.DEST_ENQUE_SYNC;
			msg_type = EncomiMessage.TYPE_SYNC_REQ;
		} else
		{
			tr_type = EncomiMessage.DEST_ENQUE_ASYN;
			msg_type = EncomiMessage.TYPE_ASYN_REQ;
		}
		return doRequest(msgChunks, sync, tr_type, msg_type, timeout, createConnection);
	}

	public EnccliMessage doAdmRequest(byte msgChunks[][], int timeout)
	throws EnquException
	{
		if(loghandler.getLogLevel() > 1)
			loghandler.logInfo("EnccliMulitplexHandle.doAdmRequest()");
		// Admin requests are always synchronous, go to the server administration, and force a
		// connection.
		return doRequest(msgChunks, true, EncomiMessage.DEST_SERVER_ADM, EncomiMessage.TYPE_SYNC_REQ, timeout, true);
	}

	public boolean shutdownRequested()
	{
		return shutdown_requested;
	}

	public boolean shutdownExecuted()
	{
		return shutdown_executed;
	}

	/**
	 * Fails early when shutdown has executed or the connect failed, initializes lazily, and
	 * retries a synchronous request while the server answers with overload.
	 */
	private EnccliMessage doRequest(byte msgChunks[][], boolean sync, byte tr_type, byte msg_type, int timeout, boolean createConnection)
	throws EnquException
	{
		int loglevel;
		int slot;
	    int fail_counter;
		EncomiMessage msg;
		byte netHeader[];
		loglevel = loghandler.getLogLevel();
		fail_counter = 0;
		if(shutdown_executed)
		{
			StringBuffer sb = new StringBuffer("EnccliMulitplexHandle.doRequest(): connection ");
			sb.append(EnquLocktableClient.instance_counter);
			sb.append(" to enqueue server will shut down");
			throw new EnquShutdownException(sb.toString());
		}
		if(false == initialized)
			Initialize();
		if(state == STATE_CONN_FAILED)
		{
			StringBuffer sb = new StringBuffer("EnccliMulitplexHandle.doRequest(): connection ");
			sb.append(EnquLocktableClient.instance_counter);
			sb.append(":connect to enqueue server failed");
			sb.append(" --> Check the status of the enqueue server");
			String msg_str = sb.toString();
			loghandler.logError(msg_str);
			throw new EnquCommException(msg_str);
		}
		if(createConnection)
		{
			if(loglevel > 1)
			{
				loghandler.logInfo("EnccliMulitplexHandle.doRequest(): check for connection because caller wants it");
			}
			// Calls the base layer's check directly, bypassing this class's waiting override.
			super.checkSndRcvState(createConnection);
		}
		netHeader = new byte[NET_HEADER_LEN];
		if(loglevel > 1)
		{
			StringBuffer sb = new StringBuffer("EnccliMulitplexHandle.doRequest(): doRequest with ");
			sb.append(msgChunks.length).append(" packages");
			loghandler.logInfo(sb.toString());
		}
		// find the first free slot for the header chunk
		for(slot = 0; slot < msgChunks.length; slot++)
		{
			if(msgChunks[slot] != null)
			{
				if(loglevel > 1)
				{
					StringBuffer sb = new StringBuffer("   Chunk ");
					sb.append(slot).append(" has ").append(msgChunks[slot].length);
					sb.append(" bytes");
					loghandler.logInfo(sb.toString());
				}
				continue;
			}
			if(loglevel > 1)
			{
				StringBuffer sb = new StringBuffer("   Chunk ");
				sb.append(slot).append(" is null");
				loghandler.logInfo(sb.toString());
			}
			break;
		}

		// No free slot: the chunks are copied into an array three entries longer and the header
		// takes index length; for 2 chunks the new array has 5 entries and the header sits at
		// index 2.
		if(slot == msgChunks.length)
		{
			if(loglevel > 1)
			{
				StringBuffer sb = new StringBuffer("EnccliMulitplexHandle.doRequest(): ");
				sb.append(slot).append(" packages are not enough");
				loghandler.logInfo(sb.toString());
			}
			byte save_chunks[][] = new byte[msgChunks.length + 3][];
			System.arraycopy(msgChunks, 0, save_chunks, 0, msgChunks.length);
			msgChunks = save_chunks;
		}
		msgChunks[slot] = netHeader;
		// Header layout: bytes 0-2 eye catcher, 3 zero, 4 VERSION, 5 replication-wait flag, 6
		// zero, and 7 left zero from allocation.
		System.arraycopy(EYE, 0, netHeader, 0, EYE_LEN);
		netHeader[3] = 0;
		netHeader[4] = VERSION;
		netHeader[5] = wait_for_replication;
		netHeader[6] = 0;
		if(loglevel > 1)
		{
			StringBuffer sb = new StringBuffer("EnccliMulitplexHandle.doRequest():: create message: sync=");
			sb.append(sync);
			loghandler.logInfo(sb.toString());
		}
		msg = new EncomiMessage(msgChunks, tr_type);
		msg.setType(msg_type);
		msg.setTimeout(timeout);
		msg.setForceConnection(createConnection);
		// Each retry resends the same message object with the same header.
		do
		{
			ReceiveHandle receiveHandle = SendMessage(msg);
			if(msg_type == EncomiMessage.TYPE_ASYN_REQ)
			{
				if(loglevel > 1)
					loghandler.logInfo("EnccliMulitplexHandle.doRequest():: async. message: return");
				// Asynchronous requests have no response handle, so nothing is received.
				return null;
			}
			EncomiMessage response = ReceiveMessage(receiveHandle);
			try
			{
				return new EnccliMessage(response);
			}
			catch(EnquOverloadException ex)
			{
				fail_counter++;
				// The overload after MAX_OVERLOAD_FAIL in a row is rethrown. The sleeps before it back
				// off by 100 ms per attempt, 21000 ms in total.
				if(fail_counter > MAX_OVERLOAD_FAIL)
				{
					StringBuffer sb = new StringBuffer("EnccliMulitplexHandle.doRequest(): server responded with overload for ");
					sb.append(fail_counter).append(" times");
					loghandler.logError(sb.toString());
					throw ex;
				}
			    int sleep_time = 100*fail_counter;
				StringBuffer sb = new StringBuffer("EnccliMulitplexHandle.doRequest(): server responded with overload for ");
				sb.append(fail_counter).append(" times, sleep for ");
				sb.append(sleep_time).append(" ms");
				loghandler.logError(sb.toString());
				try
				{
					Thread.sleep(sleep_time);
				}
				catch(Exception _ex) { }
			}
		} while(true);
	}

	/**
	 * For synchronous requests the handle is registered with the reader under the message id
	 * before sending, so a reply read right after the send already has a handle to go to.
	 */
	protected ReceiveHandle SendMessage(EncomiMessage msg)
	throws EnquException
	{
		NotificationObject handle = null;
		if(msg.getType() == EncomiMessage.TYPE_SYNC_REQ)
		{
			handle = new NotificationObject();
			read_runnable.register(handle, msg.getId());
			handle.setReceiveTimeout(msg.getTimeout());
		}
		super.SendMessage(msg);
		return handle;
	}

	/**
	 * Takes the response from the handle filled by the reader thread; a null handle, as for
	 * asynchronous requests, yields null.
	 */
	protected EncomiMessage ReceiveMessage(ReceiveHandle receiveHandle)
	throws EnquException
	{
		NotificationObject handle = (NotificationObject)receiveHandle;
		EncomiMessage msg = null;
		if(handle != null)
			msg = handle.getResponse();
		return msg;
	}

	/**
	 * Reads directly through the base layer's ReceiveMessage, unlike the override above, which
	 * takes responses from a notification handle.
	 */
	protected EncomiMessage receive(ReceiveHandle receiveHandle)
	throws EnquException
	{
		return super.ReceiveMessage(receiveHandle);
	}

	public Thread getReadThread()
	{
		return read_thread;
	}

	/**
	 * Like the other static accessors here, throws NullPointerException when no shared connection
	 * was created.
	 */
	public static Thread getReadThread_static()
	{
		return connection.read_thread;
	}

	public void setReadThreadName(String threadname)
	{
		read_thread.setName(threadname);
	}

	/**
	 * Renames the reader thread of the shared connection, replacing the "SAPEngine_EnquReader"
	 * name set in the constructor.
	 */
	public static void setReadThreadName_static(String threadname)
	{
		connection.read_thread.setName(threadname);
	}

}
