package com.sap.bc.krn.enqu;

import java.io.Serializable;

public class EnccliMultiplexHandle extends EncomiHandle
    implements Serializable
{

	public static final byte VERSION = 1;
	private static final long serialVersionUID = 1L;
	private static boolean initialized = false;
	private static boolean initialized_for_static = false;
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
	static byte EYE[];
	static final int EYE_LEN = 3;
	private static final int MAX_OVERLOAD_FAIL = 20;
	private long con_timeout;
	protected static final long DEFAULT_CON_TIMEOUT = 0x493e0L;
	private boolean con_timeout_reached;
	private String hostname;
	private String portname;
	private boolean connected;
	private Thread read_thread;
	private ReadRunnable read_runnable;
	static Class enccliMultiplexHandleClass;

	public static synchronized void Initialize(String hostname, String portname, LogHandler loghandler, String local_name, long con_timeout)
	throws EnquException
	{
		// The one-time static setup must run first, because it installs the log handler that is
		// read on the next line.
		if(!initialized)
			Initialize(loghandler);
		int loglevel = EncomiHandle.loghandler.getLogLevel();
		Class class1;
		// The Class object is looked up once and cached. Later calls lock the cached object.
		if(enccliMultiplexHandleClass == null)
		{
			class1 = classForName("com.sap.bc.krn.enqu.EnccliMultiplexHandle");
			enccliMultiplexHandleClass = class1;
		} else
		{
			class1 = enccliMultiplexHandleClass;
		}
		synchronized(class1)
		{
			if(loglevel > 1)
			{
				StringBuffer tmp = new StringBuffer("EnccliMultiplexHandle.Initialize(static): initialized from thread ");
				tmp.append(Thread.currentThread().getName());
				tmp.append(", instance/connection counter: ");
				tmp.append(EnquLocktableClient.instance_counter);
				EncomiHandle.loghandler.logInfo(tmp.toString());
			}
			// Each call builds a new shared connection and replaces the previous one. The
			// constructor blocks until the reader thread reports a result, and it throws if
			// connecting fails.
			connection = new EnccliMultiplexHandle(hostname, portname, con_timeout);
			connection.setLocalName(local_name);
		}
		// This flag is set only after the connection was built without an exception, so the
		// _static methods reject calls until then.
		initialized_for_static = true;
		return;
	}

	private static synchronized void Initialize(LogHandler handler)
	throws EnquException
	{
		// Repeated calls return early, so the eye catcher and the base layer are set up only once.
		if(true == initialized)
			return;
		// A null handler falls back to DefaultLogHandlerImpl, so logging calls below never see a
		// null argument.
		if(null == handler)
			handler = new DefaultLogHandlerImpl();
		try
		{
			// The eye catcher is built before initialized is set. If the conversion fails, the
			// class stays uninitialized and the next request retries it.
			EYE = "ENC".getBytes("UTF8");
		}
		catch(Exception ex)
		{
			StringBuffer tmp = new StringBuffer("EnccliMultiplexHandle.Initialize(static): failed to convert eye catcher!!!");
			loghandler.logError(tmp.toString());
			throw new EnquCommException(tmp.toString());
		}
		loghandler = handler;
		EncomiHandle.Initialize_Encomi(loghandler);
		initialized = true;
		if(loghandler.getLogLevel() > 1)
		{
			StringBuffer tmp = new StringBuffer("EnccliMultiplexHandle.Initialize(static): initialization done");
			loghandler.logInfo(tmp.toString());
		}
	}

	private static void Initialize()
	throws EnquException
	{
		Initialize(EncomiHandle.getLogHandler());
	}

	public static EnccliMessage doEnqRequest_static(byte objectDescription[][], boolean sync, int timeout, boolean createConnection)
	throws EnquException
	{
		// This fails with code -1 when the public Initialize has not completed.
		if(!initialized_for_static)
		{
			StringBuffer tmp = new StringBuffer("EnccliMultiplexHandle.doEnqRequest_static: not yet initialized");
			throw new EnquException(tmp.toString(), -1);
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
			StringBuffer tmp = new StringBuffer("EnccliMultiplexHandle.doAdmRequest_static: not yet initialized");
			throw new EnquException(tmp.toString(), -1);
		}
		if(connection == null)
			throw new EnquException("EnccliMultiplexHandle.doAdmRequest_static: no connection (constructor not called)", -1);
		else
			return connection.doAdmRequest(objectDescription, timeout);
	}

	public static void Shutdown_static()
	{
		if(!initialized_for_static)
			return;
		if(connection == null)
		{
			return;
		} else
		{
			// Shutdown is deferred while requests are pending, as described at Shutdown.
			connection.Shutdown((byte)0, 0);
			return;
		}
	}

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
		// Without connect, the fixed value 3 is returned. With connect, -1 means there is no
		// shared connection.
		if(!connect)
			return 3;
		if(connection == null)
			return -1;
		try
		{
			// A failed state check is ignored, so the value read below may come from an earlier
			// connect.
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

	public EnccliMultiplexHandle(String hostname, String portname, long con_timeout)
	throws EnquException
	{
		super(hostname, portname);
		this.hostname = hostname;
		this.portname = portname;
		// Zero or a negative value selects DEFAULT_CON_TIMEOUT, which is 300000 ms.
		if(con_timeout <= 0L)
			this.con_timeout = 0x493e0L;
		else
			this.con_timeout = con_timeout;
		connected = true;
		shutdown_requested = false;
		shutdown_executed = false;
		con_timeout_reached = false;
		read_runnable = new ReadRunnable(this);
		read_thread = new Thread(read_runnable);
		read_thread.setName("SAPEngine_EnquReader");
		Object notifier = new Object();
		// The notifier is handed over before start(), so the reader thread already has it when it
		// reports the connect result.
		read_runnable.setNotifier(notifier);
		read_thread.start();
		// wait until the reader thread reports the connection result
		if(!getConTimeoutReached() || state != 3)
		{
			synchronized(notifier)
			{
				// The wait is allowed 30 s more than the connect timeout. With the default this
				// gives 300000 + 30000 = 330000 ms.
				long current_timeout = this.con_timeout + 30000L;
				long max_timeout = current_timeout;
				long start_time = System.currentTimeMillis();
				long time = 0L;
				// The loop also ends on a wakeup without a result, once the elapsed time reaches
				// max_timeout.
				while(!getConTimeoutReached() && state != 3 && time < max_timeout)
				{
					try
					{
						notifier.wait(current_timeout);
					}
					catch(Exception _ex)
					{
						StringBuffer tmp5 = new StringBuffer("EnccliMultiplexHandle.constructor(): EXCEPTION while in wait(). I have to try the wait() call again!");
						loghandler.logError(tmp5.toString());
						time = System.currentTimeMillis() - start_time;
						current_timeout -= time;
						// The timeout is clamped to 1 ms because Object.wait(0) would block with
						// no time limit.
						if(current_timeout <= 0L)
							current_timeout = 1L;
						continue;
					}
					time = System.currentTimeMillis() - start_time;
					current_timeout -= time;
					if(current_timeout <= 0L)
						current_timeout = 1L;
				}
				// An elapsed time exactly equal to max_timeout does not throw here. The state
				// checks below then report the failure.
				if(time > max_timeout && state != 3)
				{
					StringBuffer tmp3 = new StringBuffer("EnccliMultiplexHandle.constructor: connection ");
					tmp3.append(EnquLocktableClient.instance_counter);
					tmp3.append(": connect to enqueue server failed (NO NOTIFY during ");
					tmp3.append(time);
					tmp3.append("ms)");
					tmp3.append(" --> Check the status of the enqueue server and your network connection");
					String msg = tmp3.toString();
					loghandler.logError(msg);
					throw new EnquCommTimeoutException(msg);
				}
			}
		}
		int loglevel = loghandler.getLogLevel();
		if(loglevel > 1)
		{
			StringBuffer tmp = new StringBuffer("EnccliMultiplexHandle.constructor(): Back from ReadRunnable.start() in EnccliMultiplexHandle.constructor(), instance/connection counter: ");
			tmp.append(EnquLocktableClient.instance_counter);
			loghandler.logInfo(tmp.toString());
		}
		synchronized(this)
		{
			// Per its message, state 1 is a failed connect and state 3 is an established
			// connection. Any other state after the wait is also rejected.
			if(state == 1)
			{
				StringBuffer tmp2 = new StringBuffer("EnccliMultiplexHandle.constructor: connection ");
				tmp2.append(EnquLocktableClient.instance_counter);
				tmp2.append(": connect to enqueue server failed (STATE_CONN_FAILED) ");
				tmp2.append(no_connect_counter);
				tmp2.append(" times");
				tmp2.append(" --> Check the status of the enqueue server and your network connection");
				String msg = tmp2.toString();
				loghandler.logError(msg);
				throw new EnquCommException(msg);
			}
			if(state != 3)
			{
				StringBuffer tmp4 = new StringBuffer("EnccliMultiplexHandle.constructor: connection ");
				tmp4.append(EnquLocktableClient.instance_counter);
				tmp4.append(": connect to enqueue server failed (STATE_ESTABLISHED) ");
				tmp4.append(no_connect_counter);
				tmp4.append(" times");
				tmp4.append(" --> Check the status of the enqueue server");
				String msg = tmp4.toString();
				loghandler.logError(msg);
				throw new EnquCommException(msg);
			}
			if(loglevel > 1)
			{
				StringBuffer tmp6 = new StringBuffer("EnccliMultiplexHandle.constructor: connection ");
				tmp6.append(EnquLocktableClient.instance_counter);
				tmp6.append(" to server established");
				loghandler.logInfo(tmp6.toString());
			}
			return;
		}
	}

	/**
	 * This public entry point is empty. The connect below is used instead.
	 */
	public void Connect()
	throws EnquException
	{
	}

	protected synchronized void connect()
	throws EnquException
	{
		if(state == 0)
		{
			try
			{
				super.Connect();
			}
			catch(EnquCommException e)
			{
				// Threads blocked in checkSndRcvState wait on this object. They must be woken on
				// failure as well, or they would sleep until their timeout.
				notifyAll();
				throw e;
			}
		} else
		{
			super.Connect();
		}
		notifyAll();
	}

	public synchronized void Shutdown(byte reason, int timeout)
	{
		shutdown_requested = true;
		// A shutdown with requests still pending only sets the flag. doRequest keeps accepting
		// calls until shutdown_executed is set.
		if(read_runnable.getRequestsPending() == 0)
		{
			shutdown_executed = true;
			super.Shutdown(reason, timeout);
		}
	}

	protected synchronized void checkSndRcvState(boolean dontConnect)
	throws EnquException
	{
	    long wait_time;
		int loglevel = loghandler.getLogLevel();
		// A failed connect is final here. It is reported without waiting.
		if(state == 1)
		{
			StringBuffer tmp1 = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
			tmp1.append(EnquLocktableClient.instance_counter);
			tmp1.append(":connect to enqueue server failed");
			tmp1.append(" --> Check the status of the enqueue server");
			String msg = tmp1.toString();
			loghandler.logError(msg);
			throw new EnquCommException(msg);
		}
		wait_time = con_timeout;
		long start_time = System.currentTimeMillis();
		while(state != 3) 
		{
			if(loglevel > 1)
			{
				StringBuffer tmp2 = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				tmp2.append(EnquLocktableClient.instance_counter);
				tmp2.append(": invalid state (");
				tmp2.append(getStateText(state));
				tmp2.append(") for send/receive");
				loghandler.logInfo(tmp2.toString());
			}
			// Callers that must not wait get an exception as soon as the state is not established.
			if(dontConnect)
			{
				StringBuffer tmp3 = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				tmp3.append(EnquLocktableClient.instance_counter);
				tmp3.append(": invalid state (");
				tmp3.append(getStateText(state));
				tmp3.append(") for send/receive");
				String msg = tmp3.toString();
				throw new EnquCommException(msg);
			}
			if(loglevel > 1)
			{
				StringBuffer tmp4 = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				tmp4.append(EnquLocktableClient.instance_counter);
				tmp4.append(":waiting for connection to enqueue server");
				loghandler.logInfo(tmp4.toString());
			}
			try
			{
				// This wait on this object is released by notifyAll in connect().
				wait(wait_time);
			}
			catch(Exception e)
			{
				loghandler.logError("EnccliMultiplexHandle.checkSndRcvState(): EXCEPTION while in wait() call. I have to try again.");
				wait_time -= System.currentTimeMillis() - start_time;
				// The clamp to 1 ms prevents wait(0), which would block with no time limit.
				if(wait_time <= 0L)
					wait_time = 1L;
				continue;
			}
			long wait_interval = System.currentTimeMillis() - start_time;
			if(loghandler.getLogLevel() > 1)
			{
				StringBuffer tmp5 = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): time in wait() call: ");
				tmp5.append(wait_interval);
				loghandler.logInfo(tmp5.toString());
			}
			// The timeout is measured from the first wait, not per wakeup, so spurious wakeups do
			// not extend the total.
			if(wait_interval >= con_timeout && state != 3)
			{
				StringBuffer tmp6 = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				tmp6.append(EnquLocktableClient.instance_counter);
				tmp6.append(":Enqueue server not reachable! Connection timeout reached: ");
				tmp6.append(wait_interval);
				tmp6.append(" --> Check the status of the enqueue server and your network connection");
				String msg = tmp6.toString();
				loghandler.logError(msg);
				throw new EnquCommTimeoutException(msg);
			}
			if(wait_interval < con_timeout && state != 3)
			{
				String tmp7 = "EnccliMultiplexHandle.checkSndRcvState(): wait() call returned before timeout but the connection is NOT established. I have to try again.";
				loghandler.logError(tmp7);
				wait_time -= wait_interval;
				if(wait_time <= 0L)
					wait_time = 1L;
				continue;
			}
			if(loglevel > 1)
			{
				StringBuffer tmp8 = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				tmp8.append(EnquLocktableClient.instance_counter);
				tmp8.append(": woken up");
				loghandler.logInfo(tmp8.toString());
			}
			if(state == 1)
			{
				StringBuffer tmp9 = new StringBuffer("EnccliMultiplexHandle.checkSndRcvState(): connection ");
				tmp9.append(EnquLocktableClient.instance_counter);
				tmp9.append(":wakeup to notify connect failure");
				String msg = tmp9.toString();
				loghandler.logError(msg);
				throw new EnquCommException(msg);
			}
		}
	}

	public boolean getConnectionState()
	{
		// Only state 3, an established connection, counts as connected.
		if(state == 3)
			return true;
		else
			return false;
	}

	public EnccliMessage doEnqRequest(byte msgChunks[][], boolean sync, int timeout, boolean createConnection)
	throws EnquException
	{
		int tr_type;
		int msg_type;
		// Sync requests use transport type 1 and message type 0. Async requests use 2 and 1.
		// Message type 1 gets no response handle and returns null.
		if(sync)
		{
			tr_type = 1;
			msg_type = 0;
		} else
		{
			tr_type = 2;
			msg_type = 1;
		}
		return doRequest(msgChunks, sync, (byte)tr_type, (byte)msg_type, timeout, createConnection);
	}

	public EnccliMessage doAdmRequest(byte msgChunks[][], int timeout)
	throws EnquException
	{
		if(loghandler.getLogLevel() > 1)
			loghandler.logInfo("EnccliMulitplexHandle.doAdmRequest()");
		// Admin requests are always synchronous, use transport type 3, and force a connection.
		return doRequest(msgChunks, true, (byte)3, (byte)0, timeout, true);
	}

	public boolean shutdownRequested()
	{
		return shutdown_requested;
	}

	public boolean shutdownExecuted()
	{
		return shutdown_executed;
	}

	private EnccliMessage doRequest(byte msgChunks[][], boolean sync, byte tr_type, byte msg_type, int timeout, boolean createConnection)
	throws EnquException
	{
		int loglevel;
		int noch_eye;
	    int fail_counter;
		EncomiMessage msg;
		byte netpadding[];
		loglevel = loghandler.getLogLevel();
		fail_counter = 0;
		// Once the base shutdown has run, every new request is rejected.
		if(shutdown_executed)
		{
			StringBuffer tmp = new StringBuffer("EnccliMulitplexHandle.doRequest(): connection ");
			tmp.append(EnquLocktableClient.instance_counter);
			tmp.append(" to enqueue server will shut down");
			throw new EnquShutdownException(tmp.toString());
		}
		if(false == initialized)
			Initialize();
		if(state == 1)
		{
			StringBuffer tmp1 = new StringBuffer("EnccliMulitplexHandle.doRequest(): connection ");
			tmp1.append(EnquLocktableClient.instance_counter);
			tmp1.append(":connect to enqueue server failed");
			tmp1.append(" --> Check the status of the enqueue server");
			String msg_str = tmp1.toString();
			loghandler.logError(msg_str);
			throw new EnquCommException(msg_str);
		}
		if(createConnection)
		{
			if(loglevel > 1)
			{
				String tmp2 = "EnccliMulitplexHandle.doRequest(): check for connection because caller wants it";
				loghandler.logInfo(tmp2);
			}
			super.checkSndRcvState(createConnection);
		}
		netpadding = new byte[8];
		if(loglevel > 1)
		{
			StringBuffer tmp3 = new StringBuffer("EnccliMulitplexHandle.doRequest(): doRequest with ");
			tmp3.append(msgChunks.length).append(" packages");
			loghandler.logInfo(tmp3.toString());
		}
		// find the first free slot for the header chunk
		for(noch_eye = 0; noch_eye < msgChunks.length; noch_eye++)
		{
			if(msgChunks[noch_eye] != null)
			{
				if(loglevel > 1)
				{
					StringBuffer tmp4 = new StringBuffer("   Chunk ");
					tmp4.append(noch_eye).append(" has ").append(msgChunks[noch_eye].length);
					tmp4.append(" bytes");
					loghandler.logInfo(tmp4.toString());
				}
				continue;
			}
			if(loglevel > 1)
			{
				StringBuffer tmp5 = new StringBuffer("   Chunk ");
				tmp5.append(noch_eye).append(" is null");
				loghandler.logInfo(tmp5.toString());
			}
			break;
		}

		// When no slot is free, the array is grown by 3. Example: two filled chunks become an
		// array of 5, the header goes to index 2, and indexes 3 and 4 stay null.
		if(noch_eye == msgChunks.length)
		{
			if(loglevel > 1)
			{
				StringBuffer tmp6 = new StringBuffer("EnccliMulitplexHandle.doRequest(): ");
				tmp6.append(noch_eye).append(" packages are not enough");
				loghandler.logInfo(tmp6.toString());
			}
			byte save_chunks[][] = new byte[msgChunks.length + 3][];
			System.arraycopy(msgChunks, 0, save_chunks, 0, msgChunks.length);
			msgChunks = save_chunks;
		}
		// Header layout: bytes 0-2 hold the eye catcher, byte 3 is 0, byte 4 is VERSION, byte 5 is
		// the replication flag, and bytes 6-7 are 0.
		msgChunks[noch_eye] = netpadding;
		System.arraycopy(EYE, 0, netpadding, 0, 3);
		netpadding[3] = 0;
		netpadding[4] = VERSION;
		netpadding[5] = wait_for_replication;
		netpadding[6] = 0;
		if(loglevel > 1)
		{
			StringBuffer tmp7 = new StringBuffer("EnccliMulitplexHandle.doRequest():: create message: sync=");
			tmp7.append(sync);
			loghandler.logInfo(tmp7.toString());
		}
		msg = new EncomiMessage(msgChunks, tr_type);
		msg.setType(msg_type);
		msg.setTimeout(timeout);
		msg.setForceConnection(createConnection);
		do
		{
			ReceiveHandle receiveHandle = SendMessage(msg);
			// Async messages return right after sending. Only synchronous ones registered a handle
			// with the reader.
			if(msg_type == 1)
			{
				if(loglevel > 1)
					loghandler.logInfo("EnccliMulitplexHandle.doRequest():: async. message: return");
				return null;
			}
			// The same message object is resent after an overload, so its id and chunks are
			// reused.
			EncomiMessage response = ReceiveMessage(receiveHandle);
			try
			{
				return new EnccliMessage(response);
			}
			catch(EnquOverloadException ex)
			{
				fail_counter++;
				// The 21st overload in a row is rethrown. The 20 sleeps before it back off by 100
				// ms per attempt, 21000 ms in total.
				if(fail_counter > 20)
				{
					StringBuffer tmp10 = new StringBuffer("EnccliMulitplexHandle.doRequest(): server responded with overload for ");
					tmp10.append(fail_counter).append(" times");
					loghandler.logError(tmp10.toString());
					throw ex;
				}
			    int sleep_time;
				sleep_time = 100*fail_counter;
				StringBuffer tmp9 = new StringBuffer("EnccliMulitplexHandle.doRequest(): server responded with overload for ");
				tmp9.append(fail_counter).append(" times, sleep for ");
				tmp9.append(sleep_time).append(" ms");
				loghandler.logError(tmp9.toString());
				try
				{
					Thread.sleep(sleep_time);
				}
				catch(Exception _ex) { }
			}
		} while(true);
	}

	protected ReceiveHandle SendMessage(EncomiMessage msg)
	throws EnquException
	{
		NotificationObject handle = null;
		// The handle is registered before sending, so a fast reply cannot arrive before the reader
		// knows the id.
		if(msg.getType() == 0)
		{
			handle = new NotificationObject();
			read_runnable.register(handle, msg.getId());
			handle.setReceiveTimeout(msg.getTimeout());
		}
		super.SendMessage(msg);
		return handle;
	}

	protected EncomiMessage ReceiveMessage(ReceiveHandle receiveHandle)
	throws EnquException
	{
		NotificationObject handle = (NotificationObject)receiveHandle;
		EncomiMessage msg = null;
		// A null handle, from an async send, yields a null response.
		if(handle != null)
			msg = handle.getResponse();
		return msg;
	}

	/**
	 * This bypasses the handle lookup and reads straight from the base connection.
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

	public static Thread getReadThread_static()
	{
		return connection.read_thread;
	}

	public void setReadThreadName(String threadname)
	{
		read_thread.setName(threadname);
	}

	public static void setReadThreadName_static(String threadname)
	{
		connection.read_thread.setName(threadname);
	}

		  /**
		   * A missing class becomes the unchecked NoClassDefFoundError, so callers need no
		   * ClassNotFoundException handling.
		   */
		  static Class classForName(String s) {
			    try {
			      return Class.forName(s);
			    } catch(java.lang.ClassNotFoundException ex) {
			      throw new java.lang.NoClassDefFoundError(ex.getMessage());
			    }
			  }

}
