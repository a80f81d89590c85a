/*
 * Drives an enqueue lock table client against a server named on the command line, either as a
 * sequence of functional checks or as a repeated load run. main reads options into static fields,
 * fills defaults for any still at -1, builds one EnquLocktableClient and hands it to
 * executeFunctionalTest or executeSDTest. The functional path runs its checks in a fixed order
 * with five-second pauses and retries the whole sequence up to five times after any EnquException.
 * The load path repeats batches of lock operations either in the calling thread or in instances of
 * this class. Those instances share the one client and take owner numbers from a static counter
 * under a shared lock. The process exits with 0 on success and -1 otherwise.
 */
package com.sap.bc.krn.enqu.test.standard;

import com.sap.bc.krn.enqu.EnccliMessage;
import com.sap.bc.krn.enqu.EnquCollision;
import com.sap.bc.krn.enqu.EnquCommException;
import com.sap.bc.krn.enqu.EnquConvException;
import com.sap.bc.krn.enqu.EnquException;
import com.sap.bc.krn.enqu.EnquLocktableClient;
import com.sap.bc.krn.enqu.EnquLocktableEntry;
import com.sap.bc.krn.enqu.EnquLocktableGranule;
import com.sap.bc.krn.enqu.EnquOverflowException;
import com.sap.bc.krn.enqu.EnquServerException;
import com.sap.bc.krn.enqu.EnquShutdownException;
import com.sap.bc.krn.enqu.EnquStatistic;
import com.sap.bc.krn.enqu.EnquSync;
import com.sap.bc.krn.enqu.LogHandler;

/**
 * The EnquLocktableClientTest class contains the tests for the enqueue locktable class
 */
public class EnquLocktableClientTest extends Thread {

  /**
   * Values for testtype: main calls executeFunctionalTest for 1, executeSDTest for 2, and the
   * functional test for any other value.
   */
  private static final int   testtype_functional    = 1;
  private static final int   testtype_SD       = 2;

  // defines locktable request synchron or singlethread
  private static final int   synchronEnquOp  = 1;

  /**
   * Each of these three starts at -1, meaning not given. main replaces -1 by a default after
   * readCommandline: request timeout 10000, connection timeout from
   * EnquLocktableClient.getDefConTimeout(), trace level 1.
   */
  private static int         req_timeout       = -1;
  private static long        con_timeout       = -1;
  private static int         tracelevel        = -1;

  // SD test
  private static int         testtype          = testtype_functional;
  /**
   * Set by -SD: the number of rounds per thread and the number of threads. readCommandline resets
   * either one to its default, 10 or 1, when the value is below 1 or not a number.
   */
  private static int         SD_repeatcount   = 10;
  private static int         SD_threadcount    = 1;
  
  /**
   * Created in main from the trace level and log flag before the client, which receives it.
   * executeSDTest logs each round through it when the trace level is above 1.
   */
  private static LogHandler  logHandler       = null;
  
  /**
   * Next user number for load runners. run reads and increments it inside
   * synchronized(EnquSync.o), so each runner that reaches that block gets a distinct value,
   * starting at 0.
   */
  private static int         OwnerId           = 0;

  /**
   * Set from -H and -P. main exits with -1 before connecting if either is still null.
   */
  private static String      hostName;
  private static String      service;
  /**
   * -1 until given; main turns it into 0. readCommandline reports 0 as additional file logging
   * disabled and any value above 0 as enabled.
   */
  private static int         log               = -1;



  /**
   * Per-thread state for a load runner: the shared client, how many rounds run performs, and an
   * index used only in progress output.
   */
  private EnquLocktableClient  locktable;
  private int                  loopcount;
  private int                  number = 0;


  /**
   * Leaves number at 0, so every progress line from such a runner says thread 0.
   */
  EnquLocktableClientTest(EnquLocktableClient locktable, int loopcount) {
    this.locktable = locktable;
    this.loopcount = loopcount;
  }

  /**
   * executeSDTest passes the runner's index i as number. The user number in the lock requests
   * comes from OwnerId instead.
   */
  public EnquLocktableClientTest(EnquLocktableClient locktable, int loopcount, int number) {
    this.locktable = locktable;
    this.loopcount = loopcount;
    this.number = number;
  }
 
  /**
   * Runs the checks in a fixed order on one client: force connection, owner IDs, stamps, normal
   * operations, overflow, timeout and statistics, then renames the reader thread. A check that
   * returns false only prints a failure, and the sequence continues. An EnquException from any
   * check skips the rest of that attempt, marks it failed and sleeps two seconds before the next
   * try. Returns true as soon as an attempt ends without an exception, and false if all five
   * attempts threw.
   */
  static boolean executeFunctionalTest( EnquLocktableClient locktable ) {
    int failure = 0;

    int loop = 0;
    // loop is tested before the increment, so the body runs for loop values 0 to 4, five attempts
    // at most.
    while ( loop++ < 5 ) {
    // Reset on every attempt so that only the last attempt decides the result.
    failure = 0;

    try {

      System.out.println("Executing the force connection test...");
      // Runs first. On a communication error it throws an EnquException, which aborts this attempt
      // so that the next attempt starts again from here.
      if (executeForceConnTest(locktable) == true) {
         System.out.println("  *** test succeeded ***");          
      }
      else {
        System.out.println("  *** test failed ***");
      }
      // Each check except the statistics check is followed by a five-second pause from waitsec, so
      // one full attempt takes at least 30 seconds.
      waitsec();

      System.out.println("Executing the ownerID creation test...");
      if (executeOwnerIdTest(locktable) == true) {
         System.out.println("  *** test succeeded ***"); 
      }
      else {
        System.out.println("  *** test failed ***");
      }
      waitsec();
      
      System.out.println("Executing the enqueue stamp test...");
      if (executeStampTest(locktable) == true){
        System.out.println("  *** test succeeded ***");
      }
      else {
      System.out.println("  *** test failed ***");
      }
      waitsec();

      System.out.println("Executing the normal operations test...");
      if (executeNormalTest(locktable) == true) {
        System.out.println("  *** test succeeded ***");
      }
      else {
        System.out.println("  *** test failed ***");
      }    
      waitsec();
      
      System.out.println("Executing the overflow test...");
      if (executeOverflowTest(locktable) == true) {
        System.out.println("  *** test succeeded ***");
      }
      else {
        System.out.println("  *** test failed ***");
      }    
      waitsec();
     
      System.out.println("Executing the timeout test...");
      if (executeTimeoutTest(locktable) == true) {
        System.out.println("  *** test succeeded ***");
      }
      else {
        System.out.println("  *** test failed ***");
      }    
      waitsec();

      System.out.println("Executing the enqueue statistics test...");
      if (executeStatisticTest(locktable) == true) {
        System.out.println("  *** test succeeded ***");
      }
      else {
        System.out.println("  *** test failed ***");
      }    
     
      // simple test of joined setters and simple getter for Reader thread name setting
      Thread reader = locktable.getReadThread();
      // Reads the name from the Thread object obtained before the rename, so the second getName
      // shows whether setReadThreadName renamed that same object.
      String name = reader.getName();
      System.out.println("Enqueue reader thread has the name <" + name + ">");
      locktable.setReadThreadName("Robin's special thread");
      name = reader.getName();
      System.out.println("After changing it, the enqueue reader thread has the name <" + name + ">");
    

    } catch ( EnquCollision e ) {
      // Every handler sets failure to 1 and prints the message and stack trace; only the printed
      // heading differs by type.
      failure = 1;
      System.out.println("EnquCollision:\n" + e.getMessage());
	    e.printStackTrace();
    } catch ( EnquOverflowException e ) {
      failure = 1;
      System.out.println("EnquOverflowException:\n" + e.getMessage());
	    e.printStackTrace();
    } catch ( EnquServerException e ) {
      failure = 1;
      System.out.println("EnquServerException:\n" + e.getMessage());
      e.printStackTrace();
    } catch ( EnquConvException e ) {
      failure = 1;
      System.out.println("EnquConvException:\n" + e.getMessage());
      e.printStackTrace();
    } catch ( EnquCommException e ) {
      failure = 1;
      System.out.println("EnquCommException:\n" + e.getMessage());
      e.printStackTrace();
    } catch ( EnquException e ) {
      failure = 1;
      System.out.println("EnquException:\n" + e.getMessage());
	    e.printStackTrace();
    } 
    // On failure the loop continues after a two-second sleep. On success the break ends the
    // retries with failure still 0.
    if ( failure == 1 ) {
      System.out.println("\n***  FAILED  ***");
      System.out.println("Test failed: sleep two seconds until next trial");
      try {
        Thread.sleep(2000);
      } catch ( Exception e ) {
        
      }
    } else {
      System.out.println("\n***  OK  ***");
      break;
    }
    }
	return (failure == 0);
  }

  /**
   * Runs one batch for user number threadnr: granulecount single-granule requests with operation
   * '1', then one 'P' and three '3' requests without granules, all using the same user strings.
   * Each request carries a granule whose table name ends in i and whose value joins i and the user
   * number; for example, i 3 and user 7 give table name_SD_3 and value granule_SD_37. A shutdown
   * is passed on to the caller. Any other EnquException is printed and ends the batch early
   * without being rethrown.
   */
  private static void SD_OneTransaction(EnquLocktableClient locktable,
                                        int granulecount,
                                        int threadnr ) throws EnquShutdownException {
    int user_id    = threadnr;
    String granuletablename = "name_SD_";

    EnquLocktableGranule[] sd_granules  = new EnquLocktableGranule[1];
    try { 
      for ( int i = 0 ; i < granulecount ; i++ ) {
        // A new granule object replaces the array slot each round before set, so no request reuses
        // the object sent in the previous one.
        sd_granules[0] = new EnquLocktableGranule("",' ',"");
        sd_granules[0].set(granuletablename + i, 'E', "granule_SD_" + i + user_id);
        locktable.lockOp('1', 0, 0, "user_SD" + user_id, "userVB_SD" + user_id,
                         '2', "000", "uname_SD" + user_id, "tcode_SD",
                         "objname_SD", sd_granules);
      }
      // These follow-up requests pass null granules. They differ from the lock calls in the
      // operation code and in the third argument, 1 instead of 0.
      locktable.lockOp('P', 0, 1, "user_SD" + user_id, "userVB_SD" + user_id,
                       '2', "000", "uname_SD" + user_id, "tcode_SD",
                       "objname_SD", null); 
      locktable.lockOp('3', 0, 1, "user_SD" + user_id, "userVB_SD" + user_id,
                       '2', "000", "uname_SD" + user_id, "tcode_SD",
                       "objname_SD", null);
      locktable.lockOp('3', 0, 1, "user_SD" + user_id, "userVB_SD" + user_id,
                       '2', "000", "uname_SD" + user_id, "tcode_SD",
                       "objname_SD", null);
      locktable.lockOp('3', 0, 1, "user_SD" + user_id, "userVB_SD" + user_id,
                       '2', "000", "uname_SD" + user_id, "tcode_SD",
                       "objname_SD", null); 
    } catch ( EnquShutdownException sex ) {        
      // Passed on unchanged so that the caller's loop can end. Other EnquExceptions stay inside
      // this method.
      throw sex;
    } catch ( EnquException e ) {
      System.out.println("EnqueException " + e.getMessage() + " " + e.getReturnCode());
    }
  }

  /**
   * With one thread or fewer, runs SD_repeatcount rounds of four batches in the caller's thread as
   * user 0. The batches hold 1, 7, 12 and 1 granules, so each round makes 21 lock requests plus 16
   * follow-up requests. Otherwise it starts SD_threadcount runners 10 ms apart on the shared
   * client and polls once a second until none is alive. Each poll prints every runner's index with
   * + while running or - once finished. Returns true in both paths once the work has ended.
   */
  static boolean executeSDTest(EnquLocktableClient locktable) {
    System.out.println("Do SD test with " + SD_repeatcount + " repetitions in " + SD_threadcount + " threads");
    int loop;
    
    if ( SD_threadcount <= 1 ) {
      for ( loop = 0 ; loop < SD_repeatcount ; loop++ ) {
        // Logs each round only above trace level 1.
        if ( tracelevel > 1 ) {
          logHandler.logInfo("SD loop "+loop);
        }
        try {
          SD_OneTransaction(locktable, 1, 0);
          SD_OneTransaction(locktable, 7, 0);
          SD_OneTransaction(locktable, 12, 0);
          SD_OneTransaction(locktable, 1, 0);
          System.out.println("\n*** Repeat " + loop + " OK  ***");
        } catch ( EnquShutdownException e ) {
          // A shutdown here ends only the current round; the loop continues with the next round.
          System.out.println("SD single thread: shutdown exception caught?!?!");
        }
      }
      System.out.println("  *** Test succeeded ***");
    
    } else {
      Thread runner[] = new Thread[SD_threadcount];
      for ( int i = 0 ; i < SD_threadcount ; i++ ) {
        // Each runner gets the full repeat count and its index for output only; run takes its user
        // number later.
        runner[i] = new EnquLocktableClientTest(locktable, SD_repeatcount, i);
        runner[i].start();
        try {
          // The 10 ms gap staggers the starts so the runners begin their first requests at
          // slightly different times.
          Thread.sleep(10);
        } catch ( Exception e ) {
          
        }
      }
      // Polls instead of using join so that a status line each second shows which runners are
      // still alive. The loop ends on the first pass that finds none alive.
      boolean isRunning = true;
      while ( isRunning == true ) {
        System.out.print("Threads: ");
        isRunning = false;
        for ( int i = 0 ; i < SD_threadcount ; i++ ) {
          if ( runner[i] != null ) {
            System.out.print(""+i);
            if ( runner[i].isAlive() == true ) {
              System.out.print("+ ");
              isRunning = true;
            } else {
              System.out.print("- ");
            }
          }
        }
        System.out.println(" ");
        try {
          Thread.sleep(1000);
        } catch ( Exception e ) {
          
        }
      }
      System.out.println("  *** Test succeeded ***");
    }
	  return true;
  }

  /**
   * Body of a load runner. It takes a distinct user number, then performs loopcount rounds of the
   * same four batches as the single-thread path, with that number in every user string. A shutdown
   * from a batch ends the runner after printing a count computed from loopcount and the current
   * loop. Any other exception is printed with its stack trace.
   */
  public void run() {
    int loop = 0; 
    try {
      int myID;
      // Holding EnquSync.o makes the read and increment of the static OwnerId one step for all
      // runners, so two runners starting together cannot take the same number.
      synchronized ( EnquSync.o ) {
        myID = OwnerId;
        OwnerId++;
        loop = 0;
      }
      
      while ( loop < loopcount ) {
        SD_OneTransaction(locktable, 1, myID);
        SD_OneTransaction(locktable, 7, myID);
        SD_OneTransaction(locktable, 12, myID);
        SD_OneTransaction(locktable, 1, myID);
        System.out.println("\n*** Repeat " + loop + " of thread " + number + " OK  ***");
        loop++;
      }
    } catch ( EnquShutdownException e ) {
      int faulty = loopcount - loop - 1;
      System.out.println("SD_Runner caught shutdown while " + faulty + " loops where still outstanding");
    } catch ( Exception e ) {
      System.out.println("SD_Runner caught exception "+e);
      e.printStackTrace();
    }
  }


  /**
   * Reads options and fills defaults for anything still -1, then creates the log handler and the
   * client, runs the chosen test and exits with 0 or -1. The log handler must exist first because
   * the client constructor receives it. Any EnquException while connecting or configuring exits
   * with -1 before a test runs.
   */
  public static void main(String[] args) {
    boolean test = true;    
    
    // Only passed to registerMonitor on the client; the test code does not read it afterwards.
    TestMonitor monitor = new TestMonitor();
    
    System.out.println("EnquLocktableClient Version: " + EnquLocktableClient.getVersion());
    
    // init vars from commandline or with default values
    readCommandline(args);
    // Defaults are applied here as well as in readCommandline because an option that was never
    // given leaves its -1 marker untouched.
    if (con_timeout == -1) {
      con_timeout = EnquLocktableClient.getDefConTimeout();
      System.out.println("No connection timeout value entered, set connection timeout to default value of " + con_timeout);
    }
    if (req_timeout == -1) {
      req_timeout = 10000;
      System.out.println("No request timeout value entered, set request timeout to default value of " + req_timeout);
    }
    if (tracelevel == -1) {
      tracelevel = 1;
      System.out.println("No trace level value entered, set tracelevel to default value of " + tracelevel);
    }
    if (log == -1) {
      log = 0;
      System.out.println("No log value entered, set log to default value of " + log + ", additional file logging disabled");
    }
    
    logHandler = new TestLogHandlerImpl(tracelevel,log);
    
    // Checked after the log handler is built but before any connection attempt; host and service
    // have no defaults.
    if (hostName == null || service == null) {
      System.err.println("Hostname or service is missing!!!");
      System.exit(-1);
    }
    
    EnquLocktableClient client = null;
    try {
      client = new EnquLocktableClient(logHandler, hostName, service, "ClientTest", con_timeout);
      System.out.println("Remote Version: " + client.getRemoteVersion());
      client.setTrace(tracelevel);
      client.registerMonitor(monitor);
      
      // Both outcomes are only reported, not treated as errors.
      if (client.getConnectionState()) {
        System.out.println("EnquLocktableClientTest: connection is already established");
      } else {
        System.out.println("EnquLocktableClientTest: connection is not yet established");
      }       
        
    } catch (EnquException ee) {
    	System.out.println("EnquException:\n" + ee.getMessage());
      ee.printStackTrace();
      System.exit(-1);
      return;
    }
    switch ( testtype ) {
      case testtype_functional:
      test = executeFunctionalTest( client );
      break;

      case testtype_SD:
      test = executeSDTest( client );
      break;

      default:
      test = executeFunctionalTest( client );
    }
    if ( test == true ) {
      System.exit(0);
    } else {
      System.exit(-1);
    }
  }

  /**
   * Prints six owner IDs, three in each of two rounds, for inspection. Returns true unless
   * getOwnerID throws.
   */
  static boolean executeOwnerIdTest(EnquLocktableClient client) throws EnquException {
    for ( int i = 0 ; i < 2 ; i++ ) {
      System.out.println(client.getOwnerID());
      System.out.println(client.getOwnerID());
      System.out.println(client.getOwnerID());
    }
	  return true;
  }

  /**
   * Prints four consecutive stamps so their progression can be compared by eye; nothing is
   * checked.
   */
  static boolean executeStampTest(EnquLocktableClient client) throws EnquException {
    System.out.println("Stamp = " + client.getStamp());
    System.out.println("Stamp = " + client.getStamp());
    System.out.println("Stamp = " + client.getStamp());
    System.out.println("Stamp = " + client.getStamp());
	  return true;
  }

  /**
   * Passes whenever getStatistic returns without throwing; the result is only printed.
   */
  static boolean executeStatisticTest(EnquLocktableClient client) throws EnquException {
    EnquStatistic statistic = client.getStatistic();
    System.out.println("***  Statistic:\n" + statistic);
    return true;
  }

  /**
   * Checks the server's answers in order: list queries, rejection of an invalid request, the
   * CntEnq value after a '-' request, a plain and a chunked lock for user 0, and a collision for
   * user 4 on the same granules. Failed checks throw EnquException, which executeFunctionalTest
   * treats as a failed attempt; only an unexpected lock grant for user 4 returns false. The two
   * granules share table name name_0 and differ in their values.
   */
  static boolean executeNormalTest(EnquLocktableClient client) throws EnquException {
    String testname = "executeNormalTest";
    String id = "0";
    EnquLocktableGranule granules[] = new EnquLocktableGranule[2];
    granules[0] = new EnquLocktableGranule("name_" + id, 'E', "granule0_" + id);
    granules[1] = new EnquLocktableGranule("name_" + id, 'E', "granule1_" + id);

    client.lockOp('-', 0, 1, null, null, '-', null, null, null, null, null);
    // Filled filter strings and all-null filters must both be accepted without an exception; the
    // returned lists are not inspected.
    client.getList("C", "U", "N", "A");
    client.getList(null, null, null, null);
    try {
      // This request is expected to be rejected. An EnquServerException must carry
      // EnqRC_INALID_REQUEST. A conversion error other than ERR_ENQUEUE is only printed, not failed.
      client.lockOp('~', 4, 1, null, null, '2', null, null, null, null, null);
    } catch ( EnquServerException e ) {
      System.out.println("***  Server Error:\n" + e.getMessage());
      if ( e.getReturnCode() != EnquLocktableClient.EnqRC_INALID_REQUEST ) {
        throw new EnquException("invalid request check failed", -1);
      }
    } catch ( EnquConvException es ) {
      System.out.println("***  (Expected) Conversion Error:\n" + es.getMessage());
      System.out.println("RC: " + es.getReturnCode());
      if ( es.getReturnCode() != EnccliMessage.ERR_ENQUEUE ) {
        System.out.println("Error in " + testname + ": " + "invalid request check failed");
      }
    } 
    // enque
    client.lockOp('-', 0, 1, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", null);
    EnquStatistic statistic = client.getStatistic();
    // After the request above, the CntEnq statistic value must be 0.
    if ( statistic == null || statistic.getValue(EnquStatistic.CntEnq) != 0 ) {
      System.out.println("***  ERROR in statistic:\n" + statistic);
      throw new EnquException((statistic == null ? "no statistic" : statistic.getValue(EnquStatistic.CntEnq) + "<>0"), -1);
    } 
    // Locks both granules for user 0. These locks stay in place and cause the collision for user 4
    // below.
    client.lockOp('1', 0, 1, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", granules);

    // Sends the same request for the same user through lockOpChunk, which must return a statistic
    // here; a null result fails the test.
    statistic = client.lockOpChunk('1', 0, true, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", granules, true);
    if ( statistic == null ) {
      throw new EnquException("chunk with statistic failed", -1);
    }
    System.out.println("***  Statistic ENQU:\n" + statistic.getCommonPart());
    // Changing id alters every user string to the user4 forms, while the granules still hold the
    // name_0 values built for id 0.
    id = "4";
    try {
      // User "4" asks for granules that user "0" already holds. The call must raise EnquCollision
      // with EnqRC_FAIL; if it succeeds, the test returns false. User0's locks are not released
      // in this method.
      client.lockOp('1', 0, 1, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", granules);
      return false;
    } catch ( EnquCollision e ) {
      System.out.println("***  " + e.getMessage() + ":\n" + e);
      if ( e.getReturnCode() != EnquLocktableClient.EnqRC_FAIL ) {
        throw new EnquException("collision check failed", -1);
      }
    }
    return true;
  }

  /**
   * Locks two granules as user timeout, then requests the same granules as user collision with
   * req_timeout and expects EnquCollision; the elapsed time to that exception is printed. The
   * third request, operation '3' for the timeout user, runs whether or not the collision came. The
   * missing-collision check throws only after that request.
   */
  static boolean executeTimeoutTest(EnquLocktableClient client) throws EnquException {
    String id = "timeout";
    EnquLocktableGranule granules[] = new EnquLocktableGranule[2];
    granules[0] = new EnquLocktableGranule(id, 'E', "granule0_" + id);
    granules[1] = new EnquLocktableGranule(id, 'E', "granule1_" + id);
    client.lockOpTimeout('1', 0, true, id, id + "VB", '3', "000", id, "tcode", "objname", granules, req_timeout, null);
    id = "collision";
    // Taken just before the competing request, so delta measures only that call up to its
    // EnquCollision.
    long timestamp = System.currentTimeMillis();
    boolean catched = false;
    try {
      client.lockOpTimeout('1', 0, true, id, id + "VB", '3', "000", id, "tcode", "objname", granules, req_timeout, null);
    } catch ( EnquCollision e ) {
      long delta = System.currentTimeMillis() - timestamp;
      System.out.println("*** Timeout = " + delta);
      catched = true;
    }
    id = "timeout";
    // Runs before the check on catched, so this request is sent even when the test is about to
    // fail.
    client.lockOpTimeout('3', 0, true, id, id + "VB", '3', "000", id, "tcode", "objname", granules, req_timeout, null);
    if ( catched == false ) {
      throw new EnquException("call didn't time out", -1);
    }
	  return true;
  }

  /**
   * Fills the lock table until the server reports overflow, then checks entry counts through
   * getList and the ActEntry statistic while removing and adding entries. User 0 holds two entries
   * as a fixed base, and user 1 adds two entries per granted request. After the overflow, 25
   * requests with operation '2' must lower the count by 50. A 90-granule request must not be
   * granted, either without or with timeout, and must leave the count unchanged. The final
   * requests for user 1 and then user 0 must bring the table to 2 entries and then to 0.
   */
  private static boolean executeOverflowTest(EnquLocktableClient locktable) throws EnquException {
    long start_timestamp = 0;
    boolean test;
    String testname = "executeOverflowTest";
    String id = "0";
    EnquLocktableGranule granules[] = new EnquLocktableGranule[2];
    granules[0] = new EnquLocktableGranule("name_" + id, 'E', "granule0_" + id);
    granules[1] = new EnquLocktableGranule("name_" + id, 'E', "granule1_" + id);
    // set lock by another user for problems in slots
    locktable.lockOp('1', 0, 1, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", granules);
  
    // i counts granted requests only, because it is incremented after lockOp returns; a refused
    // request leaves it at the number of successful ones.
    int i  = 0;
    id     = "1";
  
    // fill list
    while ( i < 5000 ) {
      // Reusing the two granule objects with new values each round gives every request distinct
      // table names; round 7, for example, locks name_#7 with values granule0_#7 and granule1_#7.
      granules[0].set("name_#" + i, 'E', "granule0_#" + i);
      granules[1].set("name_#" + i, 'E', "granule1_#" + i);
      try {
        locktable.lockOp('1', 0, 1, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", granules);
        i++;
      } catch ( EnquException e ) {
        System.out.println("***  Server Error:\n" + e.getMessage());
        System.out.println("***  after " + i + " loops");
        // Only an overflow ends the fill loop as expected; any other EnquException becomes a test
        // failure.
        if ( e.getReturnCode() != EnquLocktableClient.EnqRC_OVERFLOW ) {
          throw new EnquException("overflow check failed", -1);
        }
        break;
      }
    }
    // Reaching 5000 granted requests, that is 10000 entries for user 1, means the table never
    // overflowed, which counts as a failure.
    if ( i == 5000 ) {
      throw new EnquException("no overflow occurred", -1);
    }
    System.out.println("***  Number of entries expected (2 +" + (i*2) + ")\n");
    // Expected entries: two per granted request plus user 0's two. For example, i = 1200 gives
    // (1200 + 1) * 2 = 2402.
    int number   = (i + 1)*2;

    // check list
    EnquLocktableEntry entries[] = locktable.getList(" ", " ", " ", " ");
    System.out.println("***  List length: " + entries.length);
    if ( entries.length != number ) {

    }

    // Prints at most eleven entries, indices 234 to 244, and stops early if the list is shorter.
    for ( int position = 234 ; position < 245 && position < entries.length ; position++ ) {
        System.out.println("Entry[" + position + "]: " + entries[position]);
    }

    // check statistic
    EnquStatistic statistic = locktable.getStatistic();
    // The ActEntry value of the statistic must equal the count computed above.
    if ( statistic.getValue(EnquStatistic.ActEntry) != number ) {
      throw new EnquException("invalid number of entries (" + statistic.getValue(EnquStatistic.ActEntry) + "/" + number + ")", -1);
    }

    // dequeue 25 times = 50 elements
    System.out.println("***  deque 50 elements");
    // Rebuilds the values of fill rounds 0 to 24, so each '2' request names the two granules the
    // fill loop requested for user 1 in that round. The check below expects exactly two fewer
    // entries per request.
    for ( i = 0 ; i < 25 ; i++ ) {
      granules[0].set("name_#" + i, 'E', "granule0_#" + i);
      granules[1].set("name_#" + i, 'E', "granule1_#" + i);
      locktable.lockOp('2', 0, 1, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", granules);
    }
    // With the example above, 2402 - 50 = 2352 entries are expected afterwards.
    number -= 50;
    statistic = locktable.getStatistic();
    if ( statistic.getValue(EnquStatistic.ActEntry) != number ) {
      throw new EnquException(statistic.getValue(EnquStatistic.ActEntry) + "<>" + number, -1);
    }

    // enqueue 90 elements for one user at once
    EnquLocktableGranule granules5[] = new EnquLocktableGranule[90];
    // Ninety granules named name_1_0 to name_1_89 go in one request, more than the 50 entries just
    // removed; the server must refuse it with EnqRC_OVERFLOW.
    for ( i = 0 ; i < 90 ; i++ ) {
      granules5[i] = new EnquLocktableGranule("name_" + id + "_" + i, 'E', "granule0_" + id + "_" + i);
    }
    try {
      locktable.lockOp('1', 0, 1, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", granules5);
      // This exception is caught by the catch just below; its return code of -1 is not
      // EnqRC_OVERFLOW, so an unexpected success is reported as "overflow test failed b".
      throw new EnquException("overflow test failed a", -1);
	  } catch ( EnquException e ) {
      if ( e.getReturnCode() != EnquLocktableClient.EnqRC_OVERFLOW ) {
        throw new EnquException("overflow test failed b", -1);
      }
	  }
    // second test with timeout
    try {
      // Either EnquCollision or EnquOverflowException counts as a pass. An EnquServerException
      // passes only with EnqRC_OVERFLOW. A successful lock fails the test.
      start_timestamp = System.currentTimeMillis();
      test = true;
      try {
        locktable.lockOpTimeout('1', 0, true, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", granules5, req_timeout, null);
        test = false;
      } catch ( EnquCollision ec ) {
        // test is ok
      } catch ( EnquOverflowException oe ) {
        // test is ok
      }
      if ( test == false ) {
        throw new EnquException("overflow test failed c", -1);
      }
      // Reached only after EnquCollision or EnquOverflowException, so the printed time is how long
      // the refused request took.
      long end_timestamp = System.currentTimeMillis() - start_timestamp;
      System.out.println("***  Timeout = " + end_timestamp);
    } catch ( EnquServerException se ) {
      if ( se.getReturnCode() != EnquLocktableClient.EnqRC_OVERFLOW ){
        throw new EnquException("overflow test failed d", -1);
      }
      long end_timestamp = System.currentTimeMillis() - start_timestamp;
      System.out.println("***  Exception after = " + end_timestamp);
    }
    // The refused requests must not have changed the count set after the 50 removals.
    statistic = locktable.getStatistic();
    if ( statistic.getValue(EnquStatistic.ActEntry) != number ) {
      throw new EnquException("invalid entry number", -1);
    }
    // clean up and return
    locktable.lockOp('3', 0, 1, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", granules5);
    entries = locktable.getList(" ", " ", " ", " ");
    System.out.println("***  List length: " + entries.length);
    if ( entries.length != 2 ) {
      throw new EnquException("invalid number of list entries (" + entries.length + ")", -1);
    }
    for ( i = 0 ; i < 2 && i < entries.length ; i++ ) {
        System.out.println("Entry[" + i + "]: " + entries[i]);
    }

    id = "0";
    // Null granules with this user's data must empty the table, both in the list and in the
    // ActEntry statistic value.
    locktable.lockOp('3', 0, 1, "user" + id, "userVB" + id, '3', "000", "uname" + id, "tcode", "objname", null);
    entries = locktable.getList(" ", " ", " ", " ");
    System.out.println("***  List length: " + entries.length);
    if ( entries.length != 0 ) {
      throw new EnquException("table contains too many entries", -1);
    }
    statistic = locktable.getStatistic();
    if ( statistic.getValue(EnquStatistic.ActEntry) != 0 ) {
      throw new EnquException(statistic.getValue(EnquStatistic.ActEntry) + "<>" + 0, -1);
    }
	  return true;
  }

  /**
   * Locks two granules through lockOpForceConn with its last flag false, then sends operation '3'
   * for them with the flag true. Only a communication error on the first call is turned into an
   * EnquException, which makes executeFunctionalTest retry its whole sequence. Any other exception
   * from either call propagates unchanged.
   */
  static boolean executeForceConnTest(EnquLocktableClient client) throws EnquException {
    String id = "conntest";
    EnquLocktableGranule granules[] = new EnquLocktableGranule[2];
    granules[0] = new EnquLocktableGranule(id, 'E', "conntest_granule0");
    granules[1] = new EnquLocktableGranule(id, 'E', "conntest_granule1");
    try {
      client.lockOpForceConn('1', 0, true, "user" + id, "userVB" + id, '3', "000", id, "tcode", "objname", granules, false);
    } catch ( EnquCommException e ) {
      System.out.println("Connection error: " + e.getMessage());
      throw new EnquException("No connection: repeat rest", -1);
    }
    client.lockOpForceConn('3', 0, true, "user" + id, "userVB" + id, '3', "000", id, "tcode", "objname", granules, true);
	  return true;
  }

  /**
   * Scans all arguments and, for each recognized option, reads the value after it; an option in
   * last place, with no value, is ignored. Each value is checked on the spot, and an invalid one
   * is replaced, with a message, by the same default main would use. A later occurrence of an
   * option overwrites an earlier one.
   */
  static void readCommandline(String args[]) {
    	for (int i = 0; i < args.length; i++) {
        // read common parameters
        if (args[i].compareTo("-H") == 0 && i + 1 < args.length) {
          hostName = args[i+1];
          System.out.println("Set host name to " + hostName);
        }

        if (args[i].compareTo("-P") == 0 && i + 1 < args.length) {
          service = args[i+1];
          System.out.println("Set port to " + service);
        }
        
        if (args[i].compareTo("-con_timeout") == 0 && i + 1 < args.length) {
          try {
            // Long.parseLong throws NumberFormatException for text that is not a whole number,
            // which falls back to the default just as a negative value does.
            con_timeout = Long.parseLong(args[i+1]);
            if (con_timeout >= 0) {
              System.out.println("Set connection timeout to " + con_timeout);
            } else {
              con_timeout = EnquLocktableClient.getDefConTimeout();
              System.out.println("Invalid connection timeout value (<0), set connection timeout to default value of " + con_timeout);
            }
          } catch ( NumberFormatException nfe ) {
            con_timeout = EnquLocktableClient.getDefConTimeout();
            System.out.println("Invalid connection timeout value (no number), set connection timeout to default value of " + con_timeout);
          }
        }
        
        if (args[i].compareTo("-req_timeout") == 0 && i + 1 < args.length) {
          try {
            req_timeout = Integer.parseInt(args[i+1]);
            if (req_timeout >= 0) {
              System.out.println("Set request timeout to " + req_timeout);
            } else {
              req_timeout = 10000;
              System.out.println("Invalid request timeout value (<0), set request timeout to default value of " + req_timeout);
            }
          } catch ( NumberFormatException nfe ) {
            req_timeout = 10000;
            System.out.println("Invalid request timeout value (no number), set request timeout to default value of " + req_timeout);
          }    	    
        }
        
        if (args[i].compareTo("-trace") == 0 && i + 1 < args.length) {
          try {
            tracelevel = Integer.parseInt(args[i+1]);
            // Only 0 to 3 are accepted; for example, -trace 5 gives trace level 1.
            if (tracelevel >= 0 && tracelevel <= 3) {
              System.out.println("Set tracelevel to " + tracelevel);
            } else {
              tracelevel = 1;
              System.out.println("Invalid trace level value (<0 or > 3), set trace level default value of " + tracelevel);
            }
          } catch ( NumberFormatException nfe ) {
            tracelevel = 1;
            System.out.println("Invalid trace level value (no number), set trace level default value of " + tracelevel);
          }
        }
        
        if (args[i].compareTo("-log") == 0 && i + 1 < args.length) {
          try {
            log = Integer.parseInt(args[i+1]);
            if (log >= 0) {
              if (log == 0) {
                System.out.println("Set log to " + log + ", additional file logging disabled");
              } else {
                System.out.println("Set log to " + log + ", additional file logging enabled");
              }           
            } else {
              log = 0;
              System.out.println("Invalid log value (<0), set log default value of " + log + ", additional file logging disabled");
            }
          } catch ( NumberFormatException nfe ) {
            log = 0;
            System.out.println("Invalid log value (no number), set log default value of " + log + ", additional file logging disabled");
          }          
        }
        
        // read test specific parameters
        if ( args[i].compareTo("-SD") == 0 && i < args.length) {
          testtype = testtype_SD;
          // A following argument that starts with '-' is taken as the next option, not as a count.
          // ++i consumes each value that is read, so the outer loop does not see it again.
          if (  i+1 < args.length && args[i+1].charAt(0) != '-' ) {
            try {
              SD_repeatcount = new Integer(args[++i]).intValue();
              if ( SD_repeatcount >= 1 ) {
                System.out.println("Set SD_repeatcount to " + SD_repeatcount);
              } else {
                SD_repeatcount = 10;
                System.out.println("Invalid SD_repeatcount value (<1), set SD_repeatcount to default value of " + SD_repeatcount);
              }
            } catch ( NumberFormatException nfe ) {
              SD_repeatcount = 10;
              System.out.println("Invalid SD_repeatcount value (no number), set SD_repeatcount to default value of " + SD_repeatcount);
            }
            // The thread count is read only when a repeat count came before it.
            if (  i+1 < args.length && args[i+1].charAt(0) != '-' ) {
              try {
                SD_threadcount = new Integer(args[++i]).intValue();
                if ( SD_threadcount >= 1 ) {
                  System.out.println("Set SD_threadcount to " + SD_threadcount);
                } else {
                  SD_threadcount = 1;
                  System.out.println("Invalid SD_threadcount value (<1), set SD_threadcount to default value of " + SD_threadcount);
                }
              } catch ( NumberFormatException nfe ) {
                SD_threadcount = 1;
                System.out.println("Invalid SD_threadcount value (no number), set SD_threadcount to default value of " + SD_threadcount);
              }
            }
          }
        }
      }
  }

  /**
   * Pauses the calling thread for five seconds through the static Thread.sleep, which this class
   * inherits. An interrupt ends the pause early and is ignored.
   */
  private static void waitsec() {
    try {
      sleep(5000);
    } catch ( InterruptedException e ) {
  
    }
  }

}
