/*
 * Client for a lock table server: it turns lock, list, statistic and time-stamp calls into request
 * streams with EnquConv, sends them through static methods of EnccliMultiplexHandle, and maps each
 * server return code to a result or an exception. Granule lists longer than MAX_ARGS_PER_REQUEST
 * are sent in chunks, and chunks already enqueued are dequeued again when a later chunk fails.
 * With a positive timeout, a collision is retried after sleeps chosen by an EnquWaitTimeCal until
 * the time budget runs out. Static state is shared by every instance, each group under its own
 * mutex: the asynchronous request counter, the last seen lock table identity, the owner ID clock
 * and host name, and the wait-time defaults. Owner IDs are built locally as fixed 58-character
 * strings from a timestamp, a sub-millisecond counter and the host name.
 */
package com.sap.bc.krn.enqu;

import com.sap.engine.core.thread.ThreadManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * 
 * Client for the enqueue lock table server.
 * 
 */
public class EnquLocktableClient {
  
/*
  TRC (Trace-) Levels:
  errors  = 0
  enter exit methods = 1 
  other info (_if, _w, _out_ ...) = 2
  verbose = 3
*/

  // ENQ return codes
  public static final int EnqRC_OK               = 0x0;
  /**
   * Return codes are single bits, but lockOpInternal and getStamp compare the server code for
   * equality with one of them, so a code with several bits set matches none and ends as the
   * generic EnquException.
   */
  public static final int EnqRC_BUFFER_TOO_SMALL = 0x80;
  public static final int EnqRC_FAIL_OWN_PARTIAL = 0x40;
  public static final int EnqRC_EAGAIN           = 0x20;
  public static final int EnqRC_OVERFLOW         = 0x10;
  public static final int EnqRC_ERROR            = 0x08;
  public static final int EnqRC_INALID_REQUEST   = 0x04;
  public static final int EnqRC_FAIL             = 0x02;
  public static final int EnqRC_FAIL_OWN         = 0x01;

  // ENQ opcodes
  public static final char EnqOpCode_NOP            = (char) 0x20;
  public static final char EnqOpCode_RESET_STATISTICS = (char) 0x2D;
  public static final char EnqOpCode_STATISTICS     = (char) 0x30;
  /**
   * ENQUEUE is the only opcode whose successful chunks lockOpTimeout records, and DEQUEUE is the
   * opcode it uses to undo them.
   */
  public static final char EnqOpCode_ENQUEUE        = (char) 0x31;
  public static final char EnqOpCode_DEQUEUE        = (char) 0x32;
  public static final char EnqOpCode_DEQUEUE_ALL    = (char) 0x33;
  public static final char EnqOpCode_CLEANUP_USER   = (char) 0x34;
  public static final char EnqOpCode_REMOVE_GEN     = (char) 0x35;
  public static final char EnqOpCode_GETUSER        = (char) 0x37;
  public static final char EnqOpCode_CLRSTAT        = (char) 0x38;
  public static final char EnqOpCode_GETSTAT        = (char) 0x39;
  public static final char EnqOpCode_ACTUAL_FILE    = (char) 0x41;
  public static final char EnqOpCode_BCK_ON         = (char) 0x42;
  public static final char EnqOpCode_COMPRESS       = (char) 0x43;
  public static final char EnqOpCode_DUMP           = (char) 0x44;
  public static final char EnqOpCode_BCK_OFF        = (char) 0x45;
  public static final char EnqOpCode_ENQUEUE_OFF    = (char) 0x46;
  public static final char EnqOpCode_GET_ENQID      = (char) 0x47;
  public static final char EnqOpCode_GET_HRES_TIME  = (char) 0x48;
  public static final char EnqOpCode_SET_ENQID      = (char) 0x4A;
  public static final char EnqOpCode_GET_STAMP      = (char) 0x4E;
  public static final char EnqOpCode_STATE_TRANSFER = (char) 0x4F;
  public static final char EnqOpCode_ENQUEUE_PERM   = (char) 0x50;
  public static final char EnqOpCode_QUERY          = (char) 0x51;
  public static final char EnqOpCode_REMOVE         = (char) 0x52;
  public static final char EnqOpCode_ENQUEUE_STATE  = (char) 0x53;
  public static final char EnqOpCode_ENQUEUE_ON     = (char) 0x54;
  public static final char EnqOpCode_VERIFY         = (char) 0x56;
  public static final char EnqOpCode_LOG_ON         = (char) 0x58;
  public static final char EnqOpCode_LOG_ON_UNAME   = (char) 0x78;
  public static final char EnqOpCode_LOG_OFF        = (char) 0x59;
  public static final char EnqOpCode_LOG_OFF_TRUNC  = (char) 0x79;
  public static final char EnqOpCode_LOG_ON_REPL    = (char) 0x5A;
  public static final char EnqOpCode_LOG_OFF_REPL   = (char) 0x7a;

  // Synch Flags
  public static final int EnqSyn_NO_WAIT_ANSWER    = 0;
  /**
   * lockOp treats any nonzero synch value as synchronous, so only 0 asks for no answer.
   */
  public static final int EnqSyn_WAIT_ANSWER       = 1;
  
  // EnquLocktableClient Instance-Counter
  protected volatile static int instance_counter = 0;  
  
  // logger
  private LogHandler m_logHandler;
  /**
   * Trace level of this instance: 1 after construction, changed only by setTrace within 0 to 3.
   * Each TRC call site emits only when the level reaches the value it checks.
   */
  private int m_tl;
   
  // class objects
  private static Random              m_randomGen        = new Random();
  /**
   * The pattern yields 17 characters for four-digit years, matching DATE_LENGTH in the owner ID
   * layout.
   */
  private static SimpleDateFormat    m_dateFormatter    = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
  /**
   * Pads the sub-millisecond counter to five digits, e.g. 7 becomes 00007, matching
   * SUB_MILLIS_LENGTH.
   */
  private static DecimalFormat       m_numberFormatter  = new DecimalFormat ("00000");
  /**
   * Each mutex guards one group of the static fields below, which all instances in the process
   * share: the async counter, the owner ID clock and host name, the wait-time parameters and the
   * table identity pair.
   */
  private static Object              m_asyncCounterMutex = new Object(); 
  private static Object              m_ownerIDMutex     = new Object(); 
  private static Object              m_waitTimeParamMutex
                                                        = new Object(); 
  private static Object              m_enquIdMutex     = new Object(); 
  
  // internal
  private static              long   m_lastTSMillis  = 0;
  /**
   * Counts owner IDs made within the millisecond held in m_lastTSMillis; it goes back to 0 when
   * the clock advances and never exceeds 99999.
   */
  private static              int    m_subTSMillis   = 0;
  /**
   * Host name cached on the first successful getOwnerID call, already cut or padded to its fixed
   * width of 36.
   */
  private static              String m_hostName      = null;
  /**
   * Number of asynchronous requests since the last one that was forced to wait for an answer; it
   * resets when it reaches CHANGE_REQUEST_TO_SYN.
   */
  private static              int    m_asyncReq      = 0;

  /**
   * Identity of the server lock table as last seen in a reply. When a later reply carries a
   * different pair, the multiplex handle is notified that the table changed.
   */
  private static              int    m_EnqId_TabCreaTime = 0;
  private static              int    m_EnqId_RandomNumber = 0;
  
  // waiting time parameters
  private static              int    m_minWaitTime   = 10;
  /**
   * Defaults for the EnquDefWaitTimeCal that lockOpTimeout builds when no calculator is given;
   * they are changed only through setWaitTimeParameter.
   */
  private static              int    m_maxWaitTime   = 1000;
  private static              double m_gradient      = 2.0;

  /**
   * Largest granule count sent in one request; lockOp and lockOpTimeout split longer lists into
   * chunks of this size.
   */
  private static final int MAX_ARGS_PER_REQUEST = 30;
  
  /**
   * Owner ID layout: 17 date characters, 5 sub-millisecond digits and 36 host name characters add
   * up to 58.
   */
  private final static int OWNER_ID_LENGTH  = 58;
  private final static int DATE_LENGTH      = 17;
  private final static int SUB_MILLIS_LENGTH = 5;
  /**
   * Every fifth asynchronous request is sent waiting for an answer; see lockOpInternal.
   */
  private final static int CHANGE_REQUEST_TO_SYN = 5;
  
  // constructors
  /**
   * Constructor with specified logger, user name, password, servername,
   * connection timeout and thread manager. The given connection timeout and
   * thread manager are not used; the default connection timeout applies.
   */
  public EnquLocktableClient
  (
    LogHandler     a_logger, 
    String         a_user, 
    String         a_pass,
    String         a_sname,
    int            a_conn_timeout,
    ThreadManager  a_thManager
  ) throws EnquException
  {
    // instance_counter is static and counts every construction; the increment runs under the lock
    // of the runtime class, so concurrent constructions are not lost.
    synchronized (this.getClass()) {
      instance_counter++;
    }
    
    this.m_logHandler  = a_logger;    
    this.m_tl          = 1;
    
    // Connection setup goes to the static EnccliMultiplexHandle.Initialize, so the connection
    // lives in that shared handle and not in this object. The caller's timeout is replaced by
    // getDefConTimeout.
    EnccliMultiplexHandle.Initialize(a_user, 
                                     a_pass,
                                     this.m_logHandler,
                                     a_sname,
                                     getDefConTimeout ());
  } 

  /**
   * Constructor with specified logger, user name, password, servername.
   */
  public EnquLocktableClient
  (
    LogHandler     a_logger, 
    String         a_user, 
    String         a_pass,
    String         a_sname
  ) throws EnquException
  {
    synchronized (this.getClass()) {
      instance_counter++;
    }

    this.m_logHandler  = a_logger;    
    this.m_tl          = 1;
    
    // Same setup as the first constructor, also with the default timeout from getDefConTimeout.
    EnccliMultiplexHandle.Initialize(a_user, 
                                     a_pass,
                                     this.m_logHandler,
                                     a_sname,
                                     getDefConTimeout ());
  } 

  /**
   * Constructor with specified logger, user name, password, servername and
   * connection timeout
   */
  public EnquLocktableClient
  (
    LogHandler     a_logger, 
    String         a_user, 
    String         a_pass,
    String         a_sname,
    long           a_conn_timeout
  ) throws EnquException
  {
    synchronized (this.getClass()) {
      instance_counter++;
    }

    this.m_logHandler  = a_logger;    
    this.m_tl          = 1;
    
    // This is the only constructor that hands a caller-chosen connection timeout to Initialize.
    EnccliMultiplexHandle.Initialize(a_user, 
                                     a_pass,
                                     this.m_logHandler,
                                     a_sname,
                                     a_conn_timeout);
  } 

  /**
   * Lock management. The amount of granules defines the protocol used. If the
   * amount of granules is larger than MAX_ARGS_PER_REQUEST the granules are
   * sent in chunks and already set locks are rolled back on failure.
   *
   * @param a_opcode The operation, see @ref EnquLocktableGranule for allowed
   *   values.
   * @param a_mode Determines if the lock management client is enabled,
   *   possible values are 0 (disables the lock management client) and 1
   *  (enables the lock management client).
   * @param a_synch Synchronous call, i.e. returns after execution; possible
   *   values are EnqSyn_NO_WAIT_ANSWER/false, and
   *   EnqSyn_WAIT_ANSWER/true.
   * @param a_owner The owner of the lock entry. Must only be used if @a
   *   a_user is empty.
   * @param a_table The table.
   * @param a_scope The scope, see @ref EnquLocktableGranule for allowed
   *   values.
   * @param a_user The user of the lock entry. Must only be used if @a 
   *   a_owner is empty.
   * @param a_client The client.
   * @param a_region The arguments' region.
   * @param a_granules granule list
   * */
  public int lockOp
  (
    char                     a_opcode,
    int                      a_mode,
    int                      a_synch,
    String                   a_owner,
    String                   a_table,
    char                     a_scope,
    String                   a_user,
    String                   a_client,
    String                   a_region,
    String                   a_comment, 
    EnquLocktableGranule     a_granules[]
  ) throws EnquException
  {
    // Lists longer than 30 go through lockOpTimeout with timeout 0. It sends them in chunks with
    // no collision retries and undoes already enqueued chunks on failure. Null or shorter lists go
    // out as one request. Example: 31 granules give one chunk of 30 and one of 1.
    if ((a_granules != null) && (a_granules.length > MAX_ARGS_PER_REQUEST)) {
      lockOpTimeout(a_opcode,
                    a_mode,
                    a_synch != 0,
                    a_owner,
                    a_table,
                    a_scope,
                    a_user,
                    a_client,
                    a_region,
                    a_comment,
                    a_granules,
                    0, // timeout is zero
                    null); // no waiting time calculator
    } else {
      // lockOpChunk returns a statistic that is dropped here; failures reach the caller only as
      // exceptions.
      lockOpChunk(a_opcode,
                  a_mode,
                  a_synch != 0,
                  a_owner,
                  a_table,
                  a_scope,
                  a_user,
                  a_client,
                  a_region,
                  a_comment,
                  a_granules,
                  false);
    }
    
    // Reached only when no exception was thrown, so a normal return always yields 0.
    return 0;
  }
  
  
  /**
   * @param a_opcode The operation, see @ref EnquLocktableGranule for allowed
   *   values.
   * @param a_mode Determines if the lock management client is enabled,
   *   possible values are 0 (disables the lock management client) and 1
   *   (enables the lock management client).
   * @param a_synch Synchronous call, i.e. returns after execution; possible
   *   values are EnqSyn_NO_WAIT_ANSWER/false, and EnqSyn_WAIT_ANSWER/true.
   * @param a_owner The owner of the lock entry. Must only be used if @a
   *   a_user is empty.
   * @param a_table The table.
   * @param a_scope The scope, see @ref EnquLocktableGranule for allowed
   *   values.
   * @param a_user The user of the lock entry. Must only be used if @a a_owner
   *   is empty.
   * @param a_client The client.
   * @param a_region The arguments' region.
   * @param a_granules granule lists
   */
  public EnquStatistic lockOpForceConn
  (
    char                     a_opcode,
    int                      a_mode,
    boolean                  a_synch,
    String                   a_owner,
    String                   a_table,
    char                     a_scope,
    String                   a_user,
    String                   a_client,
    String                   a_region,
    String                   a_comment, 
    EnquLocktableGranule     a_granules[],
    boolean                  a_compress
  ) throws EnquException
  {
    // Unlike lockOpChunk, this passes a_forceConn true to doEnqRequest_static. Here -1 means no
    // timeout, and the granules are sent as one request however many there are.
    return lockOpInternal(a_opcode,
                          a_mode,
                          a_synch,
                          a_owner,
                          a_table,
                          a_scope,
                          a_user,
                          a_client,
                          a_region,
                          a_comment,
                          a_granules,
                          a_compress,
                          -1,      // consider no timeout
                          true);   // connection is forced
  }

  
  
  /**
   * Lock management with timeout and exception return for collisions.
   * Parameter above see lockOp
   * @param a_timeout Timeout in milliseconds, 0 = no waiting.
   * @param a_cal User calculator for waiting times, see @see EnquWaitTimeCal
   *   for details. If null, @see EnquDefWaitTimeCal is used.
   */
  public void lockOpTimeout
  (
    char a_opcode, int a_mode, boolean a_synch, String a_owner, String a_table,
    char a_scope, String a_user, String a_client, String a_region,
    String a_comment, EnquLocktableGranule a_granules[],  int a_timeout,
    EnquWaitTimeCal a_cal
  ) throws EnquException
  {
    final String METHOD = "EnquLocktableClient.lockOpTimeout()";

    // A calculator is needed only for a positive timeout. With 0 or less, every chunk goes through
    // lockOpChunk without retries.
    if (a_timeout > 0) {
      if (m_tl >= 2) {
        TRC(METHOD + ": timeout is " + a_timeout + "ms");
      }

      if (a_cal == null) {
        // The three wait-time statics are read under their mutex, so a concurrent
        // setWaitTimeParameter cannot mix old and new values into one calculator.
        synchronized (m_waitTimeParamMutex) {
          a_cal = new EnquDefWaitTimeCal
                  (m_minWaitTime, m_maxWaitTime, m_gradient);
        }
      } else if (m_tl >= 2) {
        TRC(METHOD + ": user waiting time calculator used");
      }
    }

    // Chunked path. Example with 70 granules: chunks of 30, 30 and 10 are sent from offsets 0, 30
    // and 60. If the second chunk fails during ENQUEUE, the first 30 are dequeued and the failure
    // is rethrown.
    if ((a_granules != null) && (a_granules.length > MAX_ARGS_PER_REQUEST)) {
      // The start time is taken once, so the whole list shares a_timeout rather than each chunk
      // getting the full amount.
      long startTime = System.currentTimeMillis();
      int nextArg    = 0;
      int toDoArgs   = a_granules.length;
      int thisArgs = 0;
      int doneArgs = 0;
      EnquCollision lastCollision = null;
      EnquException lastException = null;
      int currTimeout = a_timeout;
      // Reusable buffer for one chunk. The called methods take the whole array as the granule
      // list, so its length must equal the chunk size.
      EnquLocktableGranule[] actArgs = new EnquLocktableGranule[MAX_ARGS_PER_REQUEST]; 

      // save lock arguments
      EnquLocktableGranule[] lockArgs
        = new EnquLocktableGranule[a_granules.length];

      // send arguments per MAX_ARGS_PER_REQUEST
      while (toDoArgs > 0){
        thisArgs = Math.min(MAX_ARGS_PER_REQUEST, toDoArgs);

        // A short final chunk needs an exactly sized array, e.g. 10 elements for the last 10 of 70
        // granules.
        if (thisArgs < actArgs.length) {
          actArgs = new EnquLocktableGranule[thisArgs];
        }

        System.arraycopy(a_granules, nextArg, actArgs, 0, thisArgs);

        if (m_tl >= 3) {
          TRC( METHOD + ": send chunk" +
               " ToDoArgs=" + toDoArgs +
               " NextArg=" + nextArg +
               " ThisArgs=" + thisArgs +
               " Total=" + (nextArg+thisArgs));
        }

        try {
          // lastCollision is cleared before each timed chunk, so a collision from an earlier chunk
          // cannot trigger rollback for this one.
          if (a_timeout > 0) {
            lastCollision = null;
            try {
              lockOpChunkTimeout
                   (a_opcode, a_mode, a_owner, a_table, a_scope, a_user,
                    a_client, a_region, a_comment, actArgs, currTimeout, a_cal);
            } catch (EnquCollision ecoll) {
              lastCollision = ecoll;
            }
          } else {
            lockOpChunk(a_opcode, a_mode, a_synch, a_owner, a_table, a_scope,
                        a_user, a_client, a_region, a_comment, actArgs, false);
          }

          // Cleared after a call that returned normally, so only a failure of the current chunk
          // leads to rollback.
          lastException = null;
        } catch (EnquException e) {
          lastException = e;
        }

        if ((lastException == null) && (lastCollision == null)) {
          if (m_tl >= 3) {
            TRC(METHOD + ": send chunk succeeded");
          }

          // save locks for rollback
          if (a_opcode == EnqOpCode_ENQUEUE) {
            doneArgs += thisArgs;
            // Copies to the same offsets, so lockArgs holds the successful prefix of a_granules at
            // positions 0 to doneArgs-1.
            System.arraycopy(a_granules, nextArg, lockArgs, nextArg, thisArgs);

            if (m_tl >= 3) {
              TRC( METHOD + ": save for rollback" +
                   " NextArg=" + nextArg +
                   " ThisArgs=" + thisArgs +
                   " Done=" + doneArgs);
            }
          }

          toDoArgs -= thisArgs;
          nextArg += thisArgs;

          // recompute local timeout
          if (a_timeout > 0) {
            // Remaining budget: a_timeout 1000 with 400 ms used leaves 600 for the next chunk. A
            // spent budget with chunks left is clamped to 0, which makes lockOpChunkTimeout throw
            // on that chunk's first collision instead of retrying.
            currTimeout = a_timeout -
                          (int)(System.currentTimeMillis() - startTime);
            if (( toDoArgs > 0) && (currTimeout <= 0)) {
              currTimeout = 0;
            }
          }
        }

        // exception occured ?
        if ((lastException != null) || (lastCollision != null)) {
          if (m_tl >= 3) {
            if (lastException == null) {
              TRC(METHOD + ": timed out");
            } else {
              TRC(METHOD + ": caught exception" + lastException.getMessage());
            }
          }

          // Rollback resends the recorded prefix from offset 0 in chunks of at most 30 as DEQUEUE,
          // with the caller's sync flag and selection fields.
          nextArg = 0;
          toDoArgs = doneArgs;
          thisArgs = 0;

          if (m_tl >= 3) {
            TRC( METHOD + ": rollback " +
                 " DoneArgs=" + doneArgs +
                 " ToDoArgs=" + toDoArgs);
          }

          // release the locks set so far
          actArgs = null;
          // With nothing recorded, actArgs stays null and the dequeue loop below does not run.
          if (toDoArgs > 0) {
            actArgs = new EnquLocktableGranule[Math.min(MAX_ARGS_PER_REQUEST,
                                                        toDoArgs)];
          }

          while (toDoArgs > 0) {
            thisArgs = Math.min(MAX_ARGS_PER_REQUEST, toDoArgs);

            if (thisArgs < actArgs.length) {
              actArgs = new EnquLocktableGranule[thisArgs];
            }

            System.arraycopy(lockArgs, nextArg, actArgs, 0, thisArgs);

            if (m_tl >= 3) {
              TRC( METHOD + ": send for rollback" +
                   " NextArg=" + nextArg +
                   " ThisArgs=" + thisArgs +
                   " Done=" + (nextArg+thisArgs));
            }

            // unlock previous locks (rollback)
            try {
              lockOpChunk(EnqOpCode_DEQUEUE, a_mode, a_synch, a_owner, a_table,
                          a_scope, a_user, a_client, a_region, a_comment,
                          actArgs, false);
            } catch (EnquException e) {
              // Dequeue failures are only traced, so rollback goes on with the next chunk and the
              // original failure is still thrown afterwards.
              if (m_tl >= 2) {
                TRC(METHOD + ": ignore EnquException " + e.getMessage());
                e.printStackTrace();
              }
            }

            toDoArgs -= thisArgs;
            nextArg += thisArgs;
          }

          // rollback finished
          break;
        }
      }

      // After a failed chunk only one of the two is set: a collision is caught before the outer
      // handler runs, and an exception leaves lastCollision at its cleared value.
      if (lastException != null) {
        throw lastException;
      }

      if (lastCollision != null) {
        throw lastCollision;
      }
    } else {
      // normal or timeout-request
      if (a_timeout > 0) {
        // Single-request path for up to 30 granules or a null list. A positive timeout retries
        // collisions; otherwise one plain request is sent.
        lockOpChunkTimeout(a_opcode, a_mode, a_owner, a_table, a_scope,
                           a_user, a_client, a_region, a_comment, a_granules,
                           a_timeout, a_cal);
      } else {
        lockOpChunk(a_opcode, a_mode, a_synch, a_owner, a_table, a_scope,
                    a_user, a_client, a_region, a_comment, a_granules, false);
      }
    }
  }

  /**
   * Lock management with timeout and exception return for collisions up to
   * MAX_ARGS_PER_REQUEST granules for the platform.
   *
   * Parameter above see lockOp
   * @param a_cal User calculator for waiting times, see @see EnquWaitTimeCal
   *   for details.
   */
  private void lockOpChunkTimeout
  (
    char a_opcode, int a_mode, String a_owner, String a_table,
    char a_scope, String a_user, String a_client, String a_region,
    String a_comment, EnquLocktableGranule a_granules[],
    int a_timeout, EnquWaitTimeCal a_cal
  ) throws EnquException
  {
    final String METHOD = "EnquLocktableClient.lockOpChunkTimeout()";
    // The start is taken before the first try, so its duration counts against a_timeout as well.
    long startTime = System.currentTimeMillis();

    if (m_tl >= 2) {
      TRC(METHOD + ": timeout is " + a_timeout + "ms");
    }

    // first try
    try {
      // The first attempt forces a_synch true, so the reply is parsed and a collision can be
      // caught here. It passes true for a_compress, while the retries below pass false.
      lockOpInternal(a_opcode, a_mode, true, a_owner, a_table, a_scope, a_user,
                     a_client, a_region, a_comment, a_granules, true,
                     a_timeout, false);
    } catch (EnquCollision ecoll) {
      boolean success = false;
      int actCount = 1;

      // The calculator is primed once, with the statistic of the first collision and the total
      // timeout. Later collisions do not reinitialize it.
      a_cal.initialize(ecoll.Statistic, a_timeout);

      // now try again
      do {
        // Remaining time is measured from the first try, so all sleeps and retries share one
        // budget.
        int localTimeout = a_timeout -
                           (int)(System.currentTimeMillis() - startTime);

        if (localTimeout <= 0) {
          if (m_tl >= 2) {
            TRC( METHOD + ": timed out (" + a_timeout + ")");
          }
          // When the budget is spent, the most recent collision is thrown together with its
          // response.
          throw ecoll;
        }

        // determine time to sleep
        int sleep = Math.min(a_cal.getWaitTime(actCount++), localTimeout);

        // The sleep is the calculator's value for attempt 1, 2, 3 and so on, capped by the
        // remaining time. With 50 ms left and a calculated wait of 200, it sleeps 50.
        if (m_tl >= 3) {
          TRC(METHOD + ": sleep for " + sleep + "ms");
        }

        try {
          // An interrupt only cuts the sleep short; the retry still runs and the loop continues.
          Thread.sleep(sleep);
        } catch (InterruptedException e) {
          // stop Waiting
        }

        try {
          // Retries pass the remaining time as the request timeout. Any EnquException other than a
          // collision leaves both the loop and the method.
          lockOpInternal(a_opcode, a_mode, true, a_owner, a_table,a_scope,
                         a_user, a_client, a_region, a_comment, a_granules,
                         false, localTimeout, false);
          success = true;
        } catch (EnquCollision ecoll2) {
          // The newest collision replaces the old one, so a later timeout reports the latest
          // server state.
          ecoll = ecoll2;
        }
      } while (!success);
    }
  }

  /**
   * Sends one chunk of granules to the platform.
   * Parameter above see lockOp
   */
  public  EnquStatistic lockOpChunk    
  (
    char                     a_opcode,
    int                      a_mode,
    boolean                  a_synch,
    String                   a_owner,
    String                   a_table,
    char                     a_scope,
    String                   a_user,
    String                   a_client,
    String                   a_region,
    String                   a_comment, 
    EnquLocktableGranule     a_granules[],
    boolean                  a_compress
  ) throws EnquException
  {
    // No timeout (-1) and no forced connection. The result is the reply's statistic for a
    // synchronous call and null for an asynchronous one.
    return lockOpInternal(a_opcode, a_mode, a_synch, a_owner, a_table, a_scope,
                          a_user, a_client, a_region, a_comment, a_granules,
                          a_compress, -1, false);
  }

  /**
   * Common path for every lock request: it builds the UNI request, sends it through
   * EnccliMultiplexHandle, tracks the lock table identity and turns the return code into a result
   * or an exception.
   */
  private EnquStatistic lockOpInternal    
  (
    char                     a_opcode,
    int                      a_mode,
    boolean                  a_synch,
    String                   a_owner,
    String                   a_table,
    char                     a_scope,
    String                   a_user,
    String                   a_client,
    String                   a_region,
    String                   a_comment, 
    EnquLocktableGranule     a_granules[],
    boolean                  a_compress,
    int                      a_timeout,
    boolean                  a_forceConn
  ) throws EnquException
  {
    final String METHOD = "EnquLocktableClient.lockOpInternal()";

    ServerResponse resp;
    byte[][] request;

    // generate random request Id
    int requestID = m_randomGen.nextInt();
    // sync is the flag encoded into the request, and wait_answer decides whether
    // doEnqRequest_static waits. Both start as a_synch and may be raised for an asynchronous call.
    boolean sync = a_synch;
    boolean wait_answer = a_synch;

    // create UNI data format
    if (m_tl >= 3) {
      TRC(METHOD + ": create UNI data format");
    }

    // asynchrous call
    if (a_synch == false) {
      // Counted under a mutex because m_asyncReq is shared by all clients. With
      // CHANGE_REQUEST_TO_SYN at 5, calls 1 to 4 go out without waiting, and call 5 waits and
      // resets the count.
      synchronized (m_asyncCounterMutex) {
        if(++m_asyncReq >= CHANGE_REQUEST_TO_SYN) {
          if (m_tl >= 2) {
            TRC(METHOD + ": send request as synchronous");
          }

          wait_answer = true;
          m_asyncReq = 0;
        }
      }

      // When forced to wait, the request is also marked synchronous; otherwise it keeps a_synch,
      // which is false on this path.
      if (!wait_answer) {
        sync = a_synch;
      } else {
        sync = true;
      }
    }

    // requestID is placed in the request and passed again to convToResponse together with the
    // reply.
    request = EnquConv.convToUniStream(
      a_opcode,
      a_mode,
      sync,
      requestID,
      a_owner,
      a_table,
      a_scope,
      a_user,
      a_client,
      a_region,
      a_comment,
      a_granules,
      a_compress);

    if (m_tl >= 3) {
      TRC(METHOD + ": do the request (id=" + requestID + ")");
    }

    // send the request to the server
    EnccliMessage msg =
      EnccliMultiplexHandle.doEnqRequest_static(request,
                                                wait_answer,
                                                a_timeout,
                                                a_forceConn);

    // return if de asynchronous call
    if (a_synch == false) {
      // The test is on a_synch, not wait_answer, so even a forced-waiting asynchronous call
      // returns null without reading the reply. Its return code raises no exception and does not
      // update the table identity.
      if (m_tl >= 2) {
        TRC(METHOD + ": asynchronous call; return 0");
      }
      return null;
    }

    // create an response object
    if (m_tl >= 3) {
      TRC(METHOD + ": create response (id=" + requestID + ")");
    }

    resp = EnquConv.convToResponse(msg.getData(), msg.getOffset(), requestID);

    // The table identity is taken from successful GET_ENQID replies and from ENQUEUE replies that
    // succeeded or collided; other opcodes and error codes leave it untouched.
    if (((a_opcode == EnqOpCode_GET_ENQID) &&
         (resp.getReturnCode() == EnqRC_OK)) ||
        ((a_opcode == EnqOpCode_ENQUEUE) &&
         (resp.getReturnCode() == EnqRC_OK ||
          resp.getReturnCode() == EnqRC_FAIL_OWN ||
          resp.getReturnCode() == EnqRC_FAIL ||
          resp.getReturnCode() == EnqRC_FAIL_OWN_PARTIAL))) {
      synchronized (m_enquIdMutex) {
        // Both fields still at their initial 0 mean no identity has been seen yet, so the first
        // pair is stored without notifying the handle.
        if ((m_EnqId_TabCreaTime == 0) && (m_EnqId_RandomNumber == 0)) {
          // 1st init
          m_EnqId_TabCreaTime  = resp.EnqId_TabCreaTime;
          m_EnqId_RandomNumber = resp.EnqId_RandomNumber;
        } else if ((m_EnqId_TabCreaTime != resp.EnqId_TabCreaTime) ||
                   (m_EnqId_RandomNumber != resp.EnqId_RandomNumber) ) {
          // table has been recreated, notify the handle
          EnccliMultiplexHandle.notifyTableChanged_static();

          // A changed pair notifies the handle before the new pair is stored. Both steps run under
          // m_enquIdMutex, so concurrent replies are applied one at a time.
          m_EnqId_TabCreaTime  = resp.EnqId_TabCreaTime;
          m_EnqId_RandomNumber = resp.EnqId_RandomNumber;
        }
      }
    }


    // handle return code
    if (resp.getReturnCode() != EnquLocktableClient.EnqRC_OK) {

      // Collision codes become EnquCollision carrying the whole response, whose Statistic
      // lockOpChunkTimeout later passes to its calculator.
      if (resp.getReturnCode() == EnquLocktableClient.EnqRC_FAIL_OWN_PARTIAL ||
          resp.getReturnCode() == EnquLocktableClient.EnqRC_FAIL_OWN         ||
          resp.getReturnCode() == EnquLocktableClient.EnqRC_FAIL) {
        if (m_tl >= 2) {
          TRC(METHOD + ": Request collided\n" + resp);
        }
        throw new EnquCollision("Collision Exception", resp);
      } else if (resp.getReturnCode() == EnquLocktableClient.EnqRC_BUFFER_TOO_SMALL ||
                 resp.getReturnCode() == EnquLocktableClient.EnqRC_EAGAIN           ||
                 resp.getReturnCode() == EnquLocktableClient.EnqRC_ERROR            ||
                 resp.getReturnCode() == EnquLocktableClient.EnqRC_INALID_REQUEST) {
        if (m_tl >= 2) {
          TRC(METHOD + ": Request failed\n" + resp);
        }
        // Buffer, retry, error and invalid-request codes become EnquSystemException with the
        // return code attached.
        throw new EnquSystemException("Internal enqueue system exception",
                                      resp.getReturnCode());
      } else if (resp.getReturnCode() == EnquLocktableClient.EnqRC_OVERFLOW){
        if (m_tl >= 2) {
          TRC(METHOD + ": Request failed\n" + resp);
        }
        throw new EnquOverflowException("Locktable overflow",
                                        resp.getReturnCode());
      } else {
        if (m_tl >= 2) {
          TRC(METHOD + ": Request failed\n" + resp);
        }
        // Any other nonzero code, including combined bits, ends as a plain EnquException.
        throw new EnquException("Undefined enqueue exception",
                                resp.getReturnCode());
      }
    }

    if (m_tl >= 3) {
      TRC(METHOD + ": Request successfully executed");
    }
    // A synchronous success returns the statistic parsed from the reply; lockOp discards it.
    return resp.Statistic;
  }
  
  /**
   * Lists the lock entries matching the given selection.
   */
  public EnquLocktableEntry[] getList
  (
    String                   a_region,
    String                   a_table,
    String                   a_user,
    String                   a_client
  ) throws EnquException
  {
    final String METHOD = "EnquLocktableClient.getList()";

    // generate random request Id
    int requestID = m_randomGen.nextInt();

    // Collects entries over all reply rounds; convToLockList appends to it on each round.
    ArrayList l = new ArrayList();
    EnccliMessage msg;
    byte[][] request = null;

    // create UNI data format
    if (m_tl >= 3) {
      TRC(METHOD + ": create UNI data format");
    }

    request = EnquConv.convToUniStream(a_region,
                                       a_table,
                                       a_user,
                                       a_client,
                                       requestID);
    // Repeats the round trip until convToLockList reports the list completed, handing it the same
    // requestID, the list and the request array each time. No timeout (-1) applies, so the loop
    // ends only on completion or an exception.
    for(;;) {
      // send the request to the server
      msg = EnccliMultiplexHandle.doEnqRequest_static(request,
                                                      true,
                                                      -1,
                                                      false);
      if (EnquConv.convToLockList(msg.getData(),
                                  msg.getOffset(),
                                  requestID,
                                  l,
                                  request).completed) {
        break;
      }
    }

    // The array is sized to the collected count, so an empty result gives a zero-length array, not
    // null.
    EnquLocktableEntry entrys[] = new EnquLocktableEntry[l.size()];
    l.toArray(entrys);

    if (m_tl >= 2) {
      TRC(METHOD + ": list size = " + entrys.length);
    }
    return entrys;
  }


  /**
   * @return EnquStatistic
   */
  public EnquStatistic getStatistic
  () throws EnquException {
    // STATISTICS request sent synchronously with empty selection fields, no granules and
    // compression on. A nonzero return code throws exactly as for lock calls.
    return lockOpChunk
    (
      EnqOpCode_STATISTICS,
      0,
      true,
      "",
      "",
      ' ',
      "",
      "",
      "",
      "",
      null,
      true
    );
  }

  /**
   * @return the server time stamp in nanoseconds
   * @throws EnquException
   */
  public long getStamp
  () throws EnquException
  {
    final String METHOD = "EnquLocktableClient.getStamp()";
    ServerResponse resp;

    // generate random request Id
    int requestID = m_randomGen.nextInt();

    // create UNI data format
    if (m_tl >= 3) {
      TRC(METHOD + ": create UNI data format");
    }

    // Built directly instead of through lockOpInternal, so a stamp reply never updates the table
    // identity. Scope is '2' and compression is off.
    byte[][] request = EnquConv.convToUniStream(
      EnqOpCode_GET_STAMP,
      0,
      true,
      requestID,
      "",
      "",
      '2',
      "",
      "",
      "",
      "",
      null,
      false);

    if (m_tl >= 3) {
      TRC(METHOD + ": do the request (id=" + requestID + ")");
    }

    // send the request to the server
    EnccliMessage msg;
    // Waits for the answer, with no timeout and no forced connection.
    msg = EnccliMultiplexHandle.doEnqRequest_static
          (
            request,
            true,
            -1,
            false
          );


    // create an response object
    if (m_tl >= 3) {
      TRC(METHOD + ": create response (id=" + requestID + ")");
    }

    resp = EnquConv.convToResponse(msg.getData(), msg.getOffset(), requestID);

    // handle return code
    if (resp.getReturnCode() != EnquLocktableClient.EnqRC_OK) {

      // Same mapping from return code to exception as in lockOpInternal.
      if (resp.getReturnCode() == EnquLocktableClient.EnqRC_FAIL_OWN_PARTIAL ||
          resp.getReturnCode() == EnquLocktableClient.EnqRC_FAIL_OWN ||
          resp.getReturnCode() == EnquLocktableClient.EnqRC_FAIL) {
        if (m_tl >= 2) {
          TRC(METHOD + ": Request collided\n" + resp);
        }
        throw new EnquCollision("Collision Exception", resp);
      } else if (resp.getReturnCode() == EnquLocktableClient.EnqRC_BUFFER_TOO_SMALL ||
                 resp.getReturnCode() == EnquLocktableClient.EnqRC_EAGAIN ||
                 resp.getReturnCode() == EnquLocktableClient.EnqRC_ERROR ||
                 resp.getReturnCode() == EnquLocktableClient.EnqRC_INALID_REQUEST){
        if (m_tl >= 2) {
          TRC(METHOD + ": Request failed\n" + resp);
        }
        throw new EnquSystemException("Internal enqueue system exception",
                                      resp.getReturnCode());
      } else if (resp.getReturnCode() == EnquLocktableClient.EnqRC_OVERFLOW){
        if (m_tl >= 2) {
          TRC(METHOD + ": Request failed\n" + resp);
        }
        throw new EnquOverflowException("Locktable overflow",
                                        resp.getReturnCode());
      } else {
        if (m_tl >= 2) {
          TRC(METHOD + ": Request failed\n" + resp);
        }
        throw new EnquException("Undefined enqueue exception",
                                resp.getReturnCode());
      }
    }

    if (m_tl >= 3) {
      TRC(METHOD + ": Request successfully executed (" +
          resp.Stamp_GigaSec   + "-" +
          resp.Stamp_Sec       + "-" +
          resp.Stamp_NanoSec   + ")");
    }

    // Giga-seconds times 1e9 plus seconds gives total seconds; times 1e9 plus nanoseconds gives
    // nanoseconds. Example: parts 1, 2, 3 give 1000000002000000003. The long holds results only
    // below about 9.2e18.
    return ((resp.Stamp_GigaSec * 1000000000L + resp.Stamp_Sec) *
             1000000000L ) + resp.Stamp_NanoSec;
  }
  
public void registerMonitor
  (
    EnquMonitor a_monitor
  )throws EnquException
  {
    // Registration goes to the shared handle through a static call, so it is not tied to this
    // client instance.
    EnccliMultiplexHandle.registerMonitor_static(a_monitor);
  }
  
public boolean getConnectionState
  (
  ) 
  {
    // Reports the state of the shared handle, which is the same whichever client instance asks.
    return EnccliMultiplexHandle.getConnectionState_static();
  }
  
  /**
 * @param a_level trace level, 0 to 3; other values are ignored
 */
public void setTrace(int a_level){
    // Levels outside 0 to 3 leave the current level unchanged.
    if( a_level >= 0 && a_level <= 3 ){
      this.m_tl = a_level;
    } else {
      return;
    }
  }
  

  /**
   * @return String ownerid
   */
  public String getOwnerID ()  throws EnquException{
    final String METHOD = "EnquLocktableClient.getOwnerID()";
    String ownerid = null;

    // Everything that reads or advances the host name and the timestamp counter runs under
    // m_ownerIDMutex. The shared date and number formatters are used only inside this block.
    synchronized (m_ownerIDMutex) {

      // The host lookup happens once per process. If it fails, m_hostName stays null and the next
      // call tries again.
      if (m_hostName == null) {
        try{

          m_hostName = InetAddress.getLocalHost().getHostName();

        } catch ( UnknownHostException ex ) {
          throw new EnquSystemException(METHOD + ": " + ex.getMessage());
        }

        int hostLen = m_hostName.length();
        // exactLen is 58 - 17 - 5 = 36. A 10-character host name gets 26 dots appended; a
        // 40-character one is cut to its first 36.
        int exactLen = OWNER_ID_LENGTH - DATE_LENGTH - SUB_MILLIS_LENGTH;
        if ( hostLen > exactLen ) {
          m_hostName = m_hostName.substring(0,exactLen);
        } else if ( hostLen < exactLen) {
          StringBuffer tmpb = new StringBuffer(exactLen);
          tmpb.append(m_hostName);
          for ( int i = hostLen; i < exactLen; i++ ) {
            tmpb.append('.');
          }
          m_hostName = tmpb.toString();
        }
      }

      while ( true ) {
        long  now = System.currentTimeMillis();
        // A new millisecond resets the counter. A reading not above the last one increments it
        // instead, so three calls in the same millisecond get 00000, 00001 and 00002.
        if ( now > m_lastTSMillis ) {
          m_lastTSMillis = now;
          m_subTSMillis  = 0;
        } else {
          // largest value that fits into the sub-millisecond digits
          if (m_subTSMillis >= 99999) {
            // Once the counter reaches 99999 within one millisecond, the loop sleeps 2 ms and
            // rereads the clock, so the counter never needs a sixth digit.
            try { 
              Thread.sleep(2); 
            } catch(InterruptedException ie){
              // wait
            }
            continue;
          } else {
            m_subTSMillis++;
          }
        }
        // Counter 0 is written as the literal 00000, the same text the number formatter would
        // produce.
        if ( m_subTSMillis != 0 ) {
          ownerid = m_dateFormatter.format(new Date(now)) +
                    m_numberFormatter.format(m_subTSMillis) +
                    m_hostName;
        } else {
          ownerid = m_dateFormatter.format(new Date(now)) +
                    "00000" +
                    m_hostName;
        }
        break;
      }
    }

    if (m_tl >= 3) {
      TRC(METHOD + ": created owner ID = " + ownerid);
    }

    // Final check of the 58-character layout; the date part has 17 characters only for four-digit
    // years.
    if (ownerid.length() != OWNER_ID_LENGTH) {
      throw new EnquSystemException(METHOD + ": invalid length (" +
                                          ownerid.length() + "<>" +
                                          OWNER_ID_LENGTH + ")" );
    }
    return ownerid;
  }

  /**
   * Return owner IDs depending on type. 
   */
  public String[] getOwnerIDs(int userType) throws EnquException {
    final String METHOD = "getOwnerIDs";
    // Slots that are not requested stay null.
    String sids[] = new String[2];

    // 1: first ID only, 2: second ID only, 3: both
    switch (userType){
      // 1 fills slot 0 only. 3 fills slot 0 and then falls through to case 2 for slot 1. 2 fills
      // slot 1 only. Each filled slot gets its own getOwnerID call.
      case 1:
      case 3:

        sids[0] = getOwnerID();
        if ( userType == 1 ) {
          break;
        }

      case 2:
          sids[1] = getOwnerID();
        break;

      // Any other userType is rejected with EnquSystemException.
      default:
        throw new EnquSystemException(METHOD + ": invalid userType (" +
            userType + ")" );
    }
    return sids;
  }

  /**
   * Access to connection read thread
   */
  public Thread getReadThread() {
    return EnccliMultiplexHandle.getReadThread_static();
  }

  /**
   * Closes connection to ENC server.
   */
  public void shutdown() {
    // Shuts down through a static call on the shared handle, so every client instance that uses
    // that handle is affected.
    EnccliMultiplexHandle.Shutdown_static();
  }

  /**
   * Set read thread name
   */
  public void setReadThreadName( String name ) {
    EnccliMultiplexHandle.setReadThreadName_static(name);
  }

public static int getVersion(){
    // The false argument asks getEncomiVersion for the local version; getRemoteVersion passes
    // true.
    return EnccliMultiplexHandle.getEncomiVersion(false);
  }

public int getRemoteVersion(){
    return EnccliMultiplexHandle.getEncomiVersion(true);
  }
  
/**
 * @param minWaitTime
 * @param maxWaitTime
 * @param gradient
 */
public static void setWaitTimeParameter( int minWaitTime,
                                         int maxWaitTime,
                                         double gradient) {
    // Takes effect for default calculators built after this call; a calculator already created
    // inside a running lockOpTimeout keeps its values.
    synchronized (m_waitTimeParamMutex) {
      m_minWaitTime = minWaitTime;
      m_maxWaitTime = maxWaitTime;
      m_gradient = gradient;
    }
  }

  /**
 * @return min wait time, max wait time and gradient * 1000
 */
public static int[] getWaitTimeParameter(){
    int[] param = new int[3];

    synchronized (m_waitTimeParamMutex) {
      param[0] = m_minWaitTime;
      param[1] = m_maxWaitTime;
      // The gradient is scaled and truncated to an int: 2.0 gives 2000 and 1.2345 gives 1234.
      param[2] = (int)(m_gradient*1000.0);
    }
    
    return param;
  }
  
public static long getDefConTimeout()
    {
    // Returns 300000 (5*60*1000), the timeout the first two constructors hand to Initialize.
    return 5*60*1000;
    }
  
  
public static void main(String[] args)
  {
    // Prints the local version, as returned by getEncomiVersion(false).
    System.out.println("EnquLocktableClient Version: "+
                       EnccliMultiplexHandle.getEncomiVersion(false));
  }

  private void TRC(String msg){
    // Prefixes the class name and passes the current trace level to logTrace. Without a log
    // handler, the message goes to standard output.
    String complete = getClass().getName() + "." + msg;
    if (m_logHandler != null) {
      this.m_logHandler.logTrace(m_tl, complete);
    } else {
      System.out.println(complete);
    }
  }
  
  private void TRCERR(String msg)
  {
    // Error variant: no trace level is checked, so errors are logged at every level.
    String complete = "*** ERROR *** "+getClass().getName()+"."+msg;
    if (m_logHandler != null) {
      m_logHandler.logError(complete);
    } else {
      System.out.println(complete);
    }
  }

  private void TRCERR(String msg, Exception ex)
  {
    // Appends the exception message. The stack trace is printed only when falling back to standard
    // output.
    String complete = "*** ERROR *** "+getClass().getName()+"."+msg+"\n"+
                      "Exception: " + ex.getMessage();
    if (m_logHandler != null) {
      m_logHandler.logError(complete);
    } else {
      System.out.println(complete);
      ex.printStackTrace(System.out);
    }
  }
}
