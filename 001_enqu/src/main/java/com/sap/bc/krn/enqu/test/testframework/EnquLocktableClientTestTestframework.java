/*
 * Drives a remote lock table through EnquLocktableClient from the command line and exits with 0
 * for success or 1 for failure. main first fills the static settings through readCommandline,
 * replaces the values still at -1 with defaults, connects one client and then runs either one
 * named functional test or the SD benchmark. Each functional test returns a boolean, which
 * executeFunctionalTest turns into the shared static ok. The SD benchmark repeats
 * SD_OneTransaction sequences, either in the calling thread or in several instances of this class
 * started as threads that share the one client and update ok while holding EnquSync.o. cleanUp
 * removes locks before and after the SD and overflow runs.
 */
package com.sap.bc.krn.enqu.test.testframework;

import com.sap.bc.krn.enqu.EnccliMessage;
import com.sap.bc.krn.enqu.EnquCollision;
import com.sap.bc.krn.enqu.EnquCommException;
import com.sap.bc.krn.enqu.EnquConvException;
import com.sap.bc.krn.enqu.EnquException;
import com.sap.bc.krn.enqu.EnquLocktableClient;
import com.sap.bc.krn.enqu.EnquLocktableGranule;
import com.sap.bc.krn.enqu.EnquOverflowException;
import com.sap.bc.krn.enqu.EnquServerException;
import com.sap.bc.krn.enqu.EnquShutdownException;
import com.sap.bc.krn.enqu.EnquStatistic;
import com.sap.bc.krn.enqu.EnquSync;
import com.sap.bc.krn.enqu.LogHandler;

/**
 * Extends Thread so that each SD worker runs run() with its own loop count and number, while the
 * client, ok and the owner counter are static or shared.
 */
public class EnquLocktableClientTestTestframework extends Thread
{

    /**
     * Values for testtype: readCommandline sets testtype_SD when it sees -SD, and otherwise
     * testtype keeps the functional default that main dispatches on.
     */
    private static final int testtype_functional         = 1;
    private static final int testtype_SD         = 2;


    private static final int synchronEnquOp = 1;

	/**
	 * A value of -1 means the option was not given; main then puts in the client's default
	 * connection timeout, a 10000 request timeout and trace level 1.
	 */
	private static long   con_timeout      = -1;
	private static int    req_timeout      = -1;
	private static String hostName;
	private static String service;
	private static int    tracelevel       = -1;
	private static int    testtype			= testtype_functional;
	/**
	 * Defaults for the SD benchmark, used unless -SD is followed by one or two numbers of at least
	 * 1.
	 */
	private static int SD_repeatcount = 10;
	private static int SD_threadcount = 1;


    /**
     * Created in main from the final trace level; the single-thread SD loop logs through it only
     * when tracelevel is above 1.
     */
    private static LogHandler logHandler;

    /**
     * Per-thread state for run(): the shared client, how many four-transaction rounds to run, and
     * the index printed in progress lines.
     */
    private EnquLocktableClient  locktable;
    private int loopcount;
    private int number = 0;
    

    /**
     * Counter read and incremented under EnquSync.o in run(), so each SD thread gets a distinct
     * owner suffix (0, 1, 2, ...) in the order the threads enter run().
     */
    private static int OwnerId = 0;
    
    /**
     * Test selection from -name and -repeat; kind and scope are parsed only after "-name
     * overflow".
     */
    private static String name    = "";
    private static int    repeat = 1;
    private static int    kind = 0; /* default is OW kind */
    private static int    scope = 1; /* default scope */
    
    
    /**
     * Shared result: static tests assign it directly, SD threads change it under EnquSync.o, and
     * main hands its final value to System.exit.
     */
    private static int ok;
	private static final int SUCCESS         =  0;
	private static final int ERROR           =  1;
    /**
     * Leaves number at 0; only the three-argument form gives a thread a distinct printed index.
     */
    public  EnquLocktableClientTestTestframework(EnquLocktableClient locktable_p, int loopcount_p){
        locktable = locktable_p;
        loopcount = loopcount_p;
    }
    /**
     * Used by executeSDTest with the loop index as number_p.
     */
    public  EnquLocktableClientTestTestframework(EnquLocktableClient locktable_p, int loopcount_p, int number_p){
        locktable = locktable_p;
        loopcount = loopcount_p;
        number = number_p;
    }
 
    
    /**
     * This method creates an owner ID with the length of 58 characters
     * in the pattern "*****...*"
     * @return String: the owner ID
     */
    private static String createManipulatedOwnerID (){
        String strReturn = "";

        // Appends one character per pass, so 58 passes give a 58-character string of stars.
        for ( int i = 0; i < 58; i++ ){
            strReturn = strReturn + "*";
        }
        return strReturn;
    }
    
    /**
     * This method cleans up the locktable
     * @param _locktable the locktable client
     * @param _unlock Boolean: true to delete all locks, otherwise false
     */
    private static void cleanUp (EnquLocktableClient _locktable, boolean _unlock){
        // delete locks using the manipulated owner ID
        String _ownerId = createManipulatedOwnerID();
        try{
            // Sends op '4' for the starred owner first; if that throws, the '-' request and the
            // message are both skipped and the exception is swallowed, so callers cannot tell that
            // cleanup failed.
            _locktable.lockOp('4', 0, 1, _ownerId, null,'-', null, null, null, null, null);
            if (_unlock)
                _locktable.lockOp('-', 0, 1, null, null, '-', null, null, null, null, null);
            System.out.println ("Locktable has been cleaned up!");
        }catch (EnquException DeEx){}
    }

    
    /**
     * Sets repeat locks one after another, each with its own owner, granule name and argument
     * built from i, then prints statistics; it returns false on any exception and, for an
     * EnquException, still tries to print statistics.
     */
    static boolean executeSingleTest(EnquLocktableClient locktable, int repeat) throws EnquException
	{
	    // One array is reused, and granule[0] is replaced before every request.
	    EnquLocktableGranule[] granule = new EnquLocktableGranule[1];

		EnquStatistic stat;
		
		boolean status = true;
		
		try {
			
			for (int i = 0; i < repeat; i++) {
				// With repeat 1 the names carry no underscore ("owner0", "name0"); with repeat 5
				// they run from "owner_0"/"name_0" to "owner_4"/"name_4".
				if (repeat == 1) {
					granule[0] = new EnquLocktableGranule("name"+i, 'E', "argument"+i);

					locktable.lockOpForceConn('1', 0, true, "owner"+i, "ownerVB", '1', "000", "uname"+i, "tcode",  "object"+i, granule, true);
				} else {
					granule[0] = new EnquLocktableGranule("name_"+i, 'E', "argument_"+i);

					locktable.lockOpForceConn('1', 0, true, "owner_"+i, "ownerVB_"+i, '1', "000", "uname_"+i, "tcode",  "object_"+i, granule, true);
				}
			}
				
			// Statistics are printed here only after all repeat requests have succeeded.
			stat = locktable.getStatistic();
			System.out.println(stat.toString());
			
	       } 
        catch (EnquException e){
        	status = false;
        	System.out.println ("EnqueException " +  e.getMessage() + " " + e.getReturnCode());
        	// A failure to read statistics is only printed; status is already false.
        	try {
	        	stat = locktable.getStatistic();
				System.out.println(stat.toString());
        	} 
        	catch (Exception e2){
        		System.out.println ("General Exception when trying to retrieve statistics " +  e2.getMessage() );
        	}
        } 
        catch (Exception e){
        	status = false;
        	System.out.println ("General Exception " +  e.getMessage());
        }
        
        return(status);
	}

	public static int executeTmpTest(EnquLocktableClient locktable)
	{
		// Resets ok and runs a full cleanup; since cleanUp swallows its errors, this always
		// returns SUCCESS.
		ok = SUCCESS;
		
        cleanUp(locktable, true);            

		return ok; /*Test succeeded.*/
	}	

	
	/**
	 * Maps the test name to one test method and its boolean to SUCCESS or ERROR. Names match
	 * exactly and case-sensitively, except "overflow", which matches in any case just as
	 * readCommandline does. The default empty name matches nothing and yields ERROR.
	 */
	public static int executeFunctionalTest(EnquLocktableClient locktable, String name)
	{
		ok = SUCCESS;
		int count = 0;
		// max_repeat 1 makes the loop body run once: success breaks out, and on failure the loop
		// ends after the 2-second pause because count has reached the limit. Raising it retries a
		// failing test.
		int max_repeat = 1;
		while (count++ < max_repeat) {
			ok = SUCCESS; 
		    try {			    
			    if (name.equals("force") ){
				    System.out.println("Executing the force connection test...");

				    if (executeForceConnTest(locktable)) {
				        System.out.println("  *** Test succeeded ***");
				        ok = SUCCESS; 
				    }
				    else {
				        System.out.println("  *** Test failed ***");
				        ok = ERROR; 
				    }
				}else if (name.equals("owner")) {
				    System.out.println("Executing the owner ID creation test...");

				    if (executeOwnerIdTest(locktable)) {
				        System.out.println("  *** Test succeeded ***");
				        ok = SUCCESS; 
				    }
				    else {
				        System.out.println("  *** Test failed ***");
				        ok = ERROR; 
				    }
				} else if (name.equals("stamp")) {
					System.out.println("Executing the enqueue stamp test...");
					if (executeStampTest(locktable)) {
					    System.out.println("  *** Test succeeded ***");
					    ok = SUCCESS; 
					}
					else {
					    System.out.println("  *** Test failed ***");
					    ok = ERROR; 
					}
				} else if (name.equals("normal")) {
					System.out.println("Executing the normal operations test...");
					if (executeNormalTest(locktable)) {
					    System.out.println("  *** Test succeeded ***");
					    ok = SUCCESS; 
					}
					else {
					    System.out.println("  *** Test failed ***");
					    ok = ERROR; 
					}
				} else if (name.equals("timeout")) {
					System.out.println("Executing the timeout test...");
					if (executeTimeoutTest(locktable)) {
					    System.out.println("  *** Test succeeded ***");
					    ok = SUCCESS; 
					}
					else {
					    System.out.println("  *** Test failed ***");
					    ok = ERROR; 
					}
				} else if (name.equals("statistic")) {
					System.out.println("Executing the enqueue statistics test...");
					if (executeStatisticTest(locktable)) {
					    System.out.println("  *** Test succeeded ***");
					    ok = SUCCESS; 
					}
					else {
					    System.out.println("  *** Test failed ***");
					    ok = ERROR; 
					}
					
					String thrdName;
					// Besides the statistic test, reads the client's reader thread name, renames
					// it through setReadThreadName and reads the name again through the same
					// Thread reference; an exception here goes to the catch blocks below and turns
					// ok into ERROR even if the statistic test passed.
					Thread readThrd = locktable.getReadThread();
					thrdName = readThrd.getName();
					System.out.println("Enqueue reader thread has the name <" + thrdName + ">");
					locktable.setReadThreadName("In lovely memory of JB thread");
					thrdName = readThrd.getName();
					System.out.println("After changing it, the enqueue reader thread has the name <" + thrdName + ">");
					
				} else if (name.equals("single")) {
					System.out.println("Executing the single lock test...");
					if (executeSingleTest(locktable, repeat)) {
					    System.out.println("  *** Test succeeded ***");
					    ok = SUCCESS; 
					}
					else {
					    System.out.println("  *** Test failed ***");
					    ok = ERROR; 
					}
				} else if (name.equalsIgnoreCase("overflow")) {
					System.out.println("Executing the overflow test (NEW)...");
					if (executeOverflowTest(locktable,kind,scope)) {
					    System.out.println("  *** Test succeeded ***");
					    ok = SUCCESS; 
					}
					else {
					    System.out.println("  *** Test failed ***");
					    ok = ERROR; 
					}				
			        // Runs a full cleanup after the overflow test whatever its result, in addition
			        // to the cleanups inside executeOverflowTest.
			        cleanUp(locktable, true);            
				} else{
					System.out.println("*** Test failed (invalid test name " + name + ") ***");
					ok = ERROR; 
				}
			} catch (EnquCollision ex) {
				// The catches run from the specific enqueue exceptions down to Exception; each
				// sets ERROR and prints the message and stack trace.
				ok = ERROR; 
				System.out.println ("EnquCollision:\n" + ex.getMessage());
				ex.printStackTrace();
			} catch (EnquOverflowException ex) {
				ok = ERROR; 
				System.out.println ("EnquOverflowException:\n" + ex.getMessage());
				ex.printStackTrace();
			} catch (EnquServerException ex) {
				ok = ERROR; 
				System.out.println ("EnquServerException:\n" + ex.getMessage());
				ex.printStackTrace();
			} catch (EnquConvException ex) {
				ok = ERROR; 
				System.out.println ("EnquConvException:\n" + ex.getMessage());
				ex.printStackTrace();
			} catch (EnquCommException ex) {
				ok = ERROR; 
				System.out.println ("EnquCommException:\n" + ex.getMessage());
				ex.printStackTrace();
			} catch (EnquException ex) {
				ok = ERROR; 
			    System.out.println ("EnquException:\n" + ex.getMessage());
			    ex.printStackTrace();
			} catch (Exception ex) {
				ok = ERROR; 
				System.out.println ("General Exception:\n" + ex.getMessage());
				ex.printStackTrace();
			}
			if (ok == ERROR)
			{
				System.out.println("\n***  FAILED  ***");
				// Pause before a further attempt; with max_repeat 1 it only delays the return.
				try { Thread.sleep(2000); } catch (Exception ex) { }
			}
			else
			{
				System.out.println("\n***  OK  ***");
				break;
			}
		}
		return ok;
	}
	
	/**
	 * Benchmarks SD transactions: it starts from a fully cleaned table, runs the threaded or the
	 * single-thread variant, prints statistics and cleans up again.
	 */
	public static int executeSDTest(EnquLocktableClient locktable)
	{
        cleanUp(locktable, true);            
		// Set before any thread starts, so that run() keeps only the ERROR values raised during
		// this run.
		ok = SUCCESS;
		
		
		System.out.println("Executing the benchmark SD test with "+SD_repeatcount+" repetitions in "+SD_threadcount+" threads");
		
		// SD test with Threads
		if (SD_threadcount > 1){
			// All threads share the one locktable client; thread i gets SD_repeatcount rounds and
			// number i.
			Thread[] t = new Thread[SD_threadcount];
			for (int i = 0; i < SD_threadcount; i++){
				t[i] = new EnquLocktableClientTestTestframework(locktable, SD_repeatcount, i);
				t[i].start();
				// The 10 ms pause staggers the thread starts.
				try { Thread.sleep(10); } catch (Exception ex) { }
			}
			
			/*wait for all threads to finish*/
			boolean stillAlive = true;
			long diff = 0;
			long startTime = System.currentTimeMillis();
			// Polls once a second, printing each index with + while alive or - when finished,
			// until no thread is alive.
			while (stillAlive){
				System.out.print("Threads: ");
				stillAlive = false;
				for(int i = 0; i < SD_threadcount; i++){
					if (t[i] != null){
						System.out.print(i);
						if (t[i].isAlive()){
							stillAlive = true;
							System.out.print("+ ");
						}else{
							System.out.print("- ");
						}
							
					}
				}
				System.out.println(" ");
				try { Thread.sleep(1000); } catch (Exception ex) { }
				diff = System.currentTimeMillis() - startTime;
				System.out.println("DIFF: "+diff);
				// Gives up after 300000 ms (five minutes) with ERROR; the threads still running
				// are not stopped here.
				if (diff > 300000) {
					ok = ERROR;
					break;
				}
			}
			// ok can also be ERROR here because a worker set it in run(), in which case the
			// success line is skipped.
			if (ok == SUCCESS){
			    System.out.println("  *** Test succeeded ***"); 
			}
			
		}else{
			// SD test (1 Thead)
			for (int count = 0; count < SD_repeatcount; count++) {
				if (tracelevel > 1){
					logHandler.logInfo("SD loop " + count);
					System.out.println("SD loop " + count);
				}
				try{
					// Granule counts 1, 7, 12 and 1 give 21 granule requests plus 4×4 other calls,
					// so 37 client calls per round, all with threadnr 0.
					SD_OneTransaction(locktable, 1, 0);
					SD_OneTransaction(locktable, 7, 0);
					SD_OneTransaction(locktable, 12, 0);
					SD_OneTransaction(locktable, 1, 0);
		
					System.out.println ("\n*** Repeat " + count + " OK  ***");
					// ok is assigned on every round and the loop does not stop on a shutdown
					// exception, so the returned value reflects the last round only.
					ok = SUCCESS;
				}
				catch (EnquShutdownException ex){
					System.out.println("SD single thread: shutdown exception caught?!?!");
					ok = ERROR;
				}
			}
		    System.out.println("  *** Test succeeded ***"); 
		}
	
		EnquStatistic stat;
		// A failure to fetch statistics is printed and does not change ok.
		try{
			stat = locktable.getStatistic();
			System.out.println(stat.toString());
		} catch (EnquException ex) {
			System.out.println("Error: Impossible to get statistic (ignore): " + ex.getMessage());
		}
        cleanUp(locktable, true);            

		return ok;
	}
	// end SDTest
	
    /*
     * testing lock table full condition
     * parameters:
     *  oveflow kind: 0 - owner overflow, 1 - arg overflow, 2 arg+owner overflow,
     *  3 - first half of the entries with one owner and new arguments, then one argument with new owners
     *  scope: 1 to 3, passed on with each lock request
     */
    static boolean executeOverflowTest(EnquLocktableClient locktable, int kind, int scope) throws EnquException
	{
        // Starts from an empty table, using a full cleanup with unlock.
        cleanUp(locktable, true);        	
        
	    EnquLocktableGranule[] granule = new EnquLocktableGranule[1];

	    boolean status = false;

	    EnquStatistic stat;
	    int maxentries;
	    long last_count = 0;
	    
		// get entry count from statistics
	    stat = locktable.getStatistic();
	    // The statistic value printed here as max entries bounds the loop. If it is reached
	    // without EnqRC_OVERFLOW, status stays false.
	    maxentries = stat.getValue(EnquStatistic.MaxEntries);
	    System.out.println("Max entries: " + maxentries);

	    // The check runs before the loop, so the scopeChar guard below always sees a value from 1
	    // to 3.
	    if (scope<1 || scope>3)
	    {
		    System.out.println("Invalid scope " + scope +", setting scope to default of 1");
	    	scope=1;
	    }
	    // kind is checked before any lock is set; an unsupported kind returns false right after
	    // the initial cleanup.
	    if (kind==0)
	    	System.out.println("Owner/Entry overflow requested with scope " + scope);
	    else if (kind==1)
	    	System.out.println("Arg/Entry overflow requested with scope " + scope);
	    else if (kind==2)
	    	System.out.println("Owner/Arg/Entry overflow requested with scope " + scope);
	    else if (kind==3)
	    	System.out.println("Owner(0,5)/Arg(0,5)/Entry overflow requested wiht scope " + scope);
	    else
	    {
	    	System.out.println("Unsupported overflow requested");
	    	return false;
	    }
	    
	    // Integer division: maxentries 1001 gives 500, so with kind 3 counts 1..500 vary the
	    // granule under one owner and counts 501..1001 vary the owner on one granule.
	    int halfEntries=maxentries/2;
	    // At most maxentries requests are sent; cnt is 1-based, so names run from "owner_1" up to
	    // "owner_<maxentries>".
	    for (int i=0;i<maxentries;i++)
	    {
	    	long cnt = i+1;
	    	char scopeChar='1';
	    	// scope has already been clamped to 1..3, so scopeChar is always its digit: scope 2 gives
	    	// '2'.
	    	if (scope>=0 && scope<=9)
	    		scopeChar=Character.forDigit(scope, 10);
	    	
		    try {

		    	// kind 0 keeps one shared ('S') granule and varies owner and ownerVB by cnt.
		    	if (kind==0) 
		    	{
					granule[0] = new EnquLocktableGranule("name", 'S', "argument");
					locktable.lockOpForceConn('1', 0, true, "owner_"+cnt,    "ownerVB_"+cnt,    scopeChar, "000", "uname", "tcode",  "object", granule, true);
		    	}
		        else if (kind==1)
		        {
					// kind 1 keeps one owner and varies the granule name and argument by cnt.
					granule[0] = new EnquLocktableGranule("name_"+cnt, 'S', "argument_"+cnt);
					locktable.lockOpForceConn('1', 0, true, "owner", "ownerVB", scopeChar, "000", "uname", "tcode",  "object", granule, true);
		        }
		        else if (kind==2)
			    {
					// kind 2 varies both the owner and the granule by cnt.
					granule[0] = new EnquLocktableGranule("name_"+cnt, 'S', "argument_"+cnt);
					locktable.lockOpForceConn('1', 0, true, "owner_"+cnt, "ownerVB_"+cnt, scopeChar, "000", "uname", "tcode", "object",granule, true);
			    }
		        else if (kind==3)
			    {
		        	if (cnt<=halfEntries)
					{
		        		granule[0] = new EnquLocktableGranule("name_"+cnt, 'S', "argument_"+cnt);
						locktable.lockOpForceConn('1', 0, true, "owner", "ownerVB", scopeChar, "000", "uname", "tcode", "object",granule, true);
					}
		        	else
					{
						granule[0] = new EnquLocktableGranule("name", 'S', "argument");
						locktable.lockOpForceConn('1', 0, true, "owner_"+cnt,    "ownerVB_"+cnt,    scopeChar, "000", "uname", "tcode",  "object", granule, true);
					}
			    }
		        else
		        	break;
		        	
	        } 
	        catch (EnquException e){
	        	// EnqRC_OVERFLOW: lock table full
	        	if (e.getReturnCode() == EnquLocktableClient.EnqRC_OVERFLOW) 
	        	{
	        		// Reaching the full-table return code is the expected result; statistics are
	        		// printed and then cleanUp runs without unlock.
	        		status = true; // success because this is we want to get...
	        		System.out.println("Received overflow: " + e.getMessage());
	        		System.out.println("Counter: " +  cnt);

		        	// Outside any try, so a failure here leaves the method as an EnquException and
		        	// is reported by executeFunctionalTest.
		        	stat = locktable.getStatistic();
		        	System.out.println(stat.toString());
		        	
		        	// now delete the locks
		        	cleanUp(locktable, false);
		        	break;
	        	}
	        	else {
	        		// Any other return code, or any other exception below, ends the loop with
	        		// status false.
	        		System.out.println(" Unexpected EnquException " +  e.getMessage() + " " + e.getReturnCode());
	         		System.out.println("Stop now (Unexpected EnquException!");
	        		status = false;
	        		break;
	        	}
	        } 
	        catch (Exception e){
	        	status = false;
	        	System.out.println ("Unexpected General Exception " +  e.getMessage());
	         	System.out.println("Stop now (Unexpected General Exception!");
	         	break;
	        }
	    }
	    
	    // status is true only if the overflow code was received before maxentries requests were
	    // sent.
	    if (!status)
	    	System.out.println("No overflow occured!");
	    else
	    {
	    	// Recovery check: five new locks with owners owner_0..owner_4 must be accepted after
	    	// the cleanup.
	    	status = executeSingleTest(locktable, 5);
	    	if (!status)
	    	{
	    		System.out.println("Could not set 5 locks after cleanup!");
	    	}
	    	else
	    	{
				stat = locktable.getStatistic();
				// The ActUser statistic value is compared against the 5 owners just set, and a
				// mismatch fails the test.
				if (stat.getValue(EnquStatistic.ActUser)!=5)
				{
					System.out.println("Wrong number of locks in locktable after recovery: " 
							+ stat.getValue(EnquStatistic.ActUser) + " != " + "5" +"!");
					status=false;
				}
				else
				{
					System.out.println("Correct number of locks in locktable after recovery: " 
							+ stat.getValue(EnquStatistic.ActUser) + " == " + "5" +"!");
					status=true;
				}
				

	    	}
	    }
		return status;
	}

	
	/**
	 * One SD transaction: granulecount lock requests on granules named by loop index, then one 'P' call
	 * and three '3' calls for the same owner, so granulecount+4 calls in all. The owner strings carry
	 * threadnr so that parallel threads use different owners.
	 */
	private static void SD_OneTransaction(EnquLocktableClient locktable, int granulecount, int threadnr) 
	throws EnquShutdownException
	{
		// One reused single-element array; each loop pass first creates a blank granule and then
		// fills it with set.
		EnquLocktableGranule[] granules = new EnquLocktableGranule[1];
	
		// One try covers every call, so any EnquException other than shutdown skips the rest of
		// the transaction, including the 'P' and '3' calls, and is only printed.
		try {						
			
			for (int i = 0; i < granulecount; i++) {
				granules[0] = new EnquLocktableGranule("", ' ', "");
				// Argument is built by string concatenation, not addition: i=3 and threadnr=5 give
				// "granule_SD_35".
				granules[0].set("name_SD_" + i, 'E', "granule_SD_"+i+threadnr);
				// Every request uses scope '2' and the owner strings that contain threadnr.
				locktable.lockOp('1', 0, 0, "user_SD"+threadnr, "userVB_SD"+threadnr, '2', "000", "uname_SD"+threadnr, "tcode_SD", "objname_SD", granules);
			}
							
			locktable.lockOp('P', 0, 1, "user_SD"+threadnr, "userVB_SD"+threadnr, '2', "000", "uname_SD"+threadnr, "tcode_SD", "objname_SD", null);
			locktable.lockOp('3', 0, 1, "user_SD"+threadnr, "userVB_SD"+threadnr, '2', "000", "uname_SD"+threadnr, "tcode_SD", "objname_SD", null);
			locktable.lockOp('3', 0, 1, "user_SD"+threadnr, "userVB_SD"+threadnr, '2', "000", "uname_SD"+threadnr, "tcode_SD", "objname_SD", null);
			locktable.lockOp('3', 0, 1, "user_SD"+threadnr, "userVB_SD"+threadnr, '2', "000", "uname_SD"+threadnr, "tcode_SD", "objname_SD", null);
		
		} 
        catch (EnquShutdownException e){
        	// Shutdown is rethrown so that both the single-thread loop and run() can record ERROR.
        	throw e; 
        }
        catch (EnquException e){
        	System.out.println ("EnqueException " +  e.getMessage() + " " + e.getReturnCode());
        }
	} // SD_OneTransaction
	
	/**
	 * Runs loopcount rounds of the same four transactions as the single-thread SD case. The owner
	 * suffix comes from OwnerId when run() starts, while number comes from the constructor, so the
	 * two can differ.
	 */
	public void run()
	{
		int repeat = 0;
		try 
		{
			int owner;
			// Taking and incrementing the counter under one lock keeps two threads from getting
			// the same owner suffix.
			synchronized (EnquSync.o) {
				owner = OwnerId;
				OwnerId++;
			}
			for (repeat=0; repeat<loopcount; repeat++){
				// full scenario mixed
					SD_OneTransaction(locktable, 1, owner);
					SD_OneTransaction(locktable, 7, owner);
					SD_OneTransaction(locktable, 12, owner);
					SD_OneTransaction(locktable, 1, owner);
					
					System.out.println ("\n*** Repeat " + repeat + " of thread "+number+" OK  ***");
					// A failure of another thread is kept.
					synchronized (EnquSync.o) { if (ok != ERROR) ok = SUCCESS; }
			}			
		} 
		catch (EnquShutdownException e){
			// Example: with loopcount 10 and shutdown during repeat 3, it prints 6 outstanding
			// loops.
			int lostCount = (loopcount-repeat-1);
			System.out.println("SD_Runner caught shutdown while " + lostCount + " loops where still outstanding");
			// Written under the same lock that the other threads and the success path use.
			synchronized (EnquSync.o) { ok= ERROR; }
		}
		catch (Exception e){
			// Any other exception, for instance an unchecked one from the client, also marks the
			// whole run as ERROR.
			System.out.println("SD_Runner caught exception " + e);
			e.printStackTrace();
			synchronized (EnquSync.o) { ok= ERROR; }
		}
	}
	
	public static void main(String[] args)
    {
	    // The monitor is registered with the client only after the connection object has been
	    // created.
	    TestMonitorTestframework monitor = new TestMonitorTestframework();
				System.out.println ("EnquLocktableClient Version: " + EnquLocktableClient.getVersion());

		/* read commandline parameters
		*/
		readCommandline(args);
		
		/* set timeouts
		*/
		if (con_timeout == -1) {
		    // Defaults are applied only after readCommandline, so options given on the command
		    // line take precedence.
		    con_timeout = EnquLocktableClient.getDefConTimeout();
		    System.out.println("No connection timeout value entered, set connection timeout to default value of " + con_timeout);
		}
		
		if (req_timeout == -1) {
		    req_timeout = 10000;
		    System.out.println("No request timeout value entered, set request timeout to default value of " + req_timeout);
		}

		/* set tracelevel
		*/
		if (tracelevel == -1) {
		    tracelevel = 1;
		    System.out.println("No trace level value entered, set tracelevel to default value of " + tracelevel);
		}

		// Built after the trace default is settled, so the handler always receives a level from 0
		// to 3.
		logHandler = new TestLogHandlerImplTestframework(tracelevel);
		
		/* check if host and port is set
		*/
		if (hostName == null || service == null)
		{
		    // Exits with -1 before any connection attempt if -H or -P was not given.
		    System.err.println("Hostname or service is missing!!!");
		    System.exit(-1);
		}
		
	    EnquLocktableClient locktable = null;
	    try 
		{
			// A failure to create the client, or any other EnquException in this block, ends the
			// process with ERROR (1).
			locktable = new EnquLocktableClient(logHandler, hostName, service, "ClientTest", con_timeout);

			System.out.println("Remote Version: " + locktable.getRemoteVersion());
			
			/* set trace level
			*/
			locktable.setTrace(tracelevel);

			locktable.registerMonitor(monitor);
			// Only reports the connection state; the tests run in either state.
			if (locktable.getConnectionState())
				System.out.println("EnquLocktableClientTestTestframework: connection is already established");
			else
				System.out.println("EnquLocktableClientTestTestframework: connection is not yet established");
		} 
		catch (EnquException ex) {
		    System.out.println ("EnquException:\n" + ex.getMessage());
		    ex.printStackTrace();
		    int result = ERROR;
		    System.out.println("testresult: " + result);
		    System.out.println("  *** Execution failed ***");
		    System.exit(result);
		    return;
		}
	    

		switch(testtype)
		{
		    case testtype_functional: 
			    ok = executeFunctionalTest(locktable, name);
		        break;
		    case testtype_SD:
		    	ok = executeSDTest(locktable);
				break;
		    default:
	   			ok = executeFunctionalTest(locktable, name);
			    break;
		}
		System.out.println("testresult: " + ok);
	    // The process exit code is the test result: 0 for success, 1 for error.
	    System.exit(ok);
	}
	
	/**
	 * Prints three owner IDs on each of two passes, six in all; a pass fails only if a call
	 * throws, and the IDs are not compared with each other.
	 */
	private static boolean executeOwnerIdTest(EnquLocktableClient locktable) 
	  throws EnquException{
 
	  String name = "executeOwnerIdTest";
	  boolean status = true;
      for (int j=0; j<2; j++){
            try {
                System.out.println(locktable.getOwnerID()); 
                System.out.println(locktable.getOwnerID()); 
                System.out.println(locktable.getOwnerID()); 
            }catch (Exception e){
            	System.out.println("Error in "+ name +"!" );
            status = false;
            }    
        }
	return(status);
	}
	
	/**
	 * Prints four consecutive stamps; only an exception fails the test, and the values are not
	 * checked.
	 */
	private static boolean executeStampTest(EnquLocktableClient locktable) 
	throws EnquException
	{
		String name = "executeStampTest";
		boolean status = true;
		try{
			System.out.println("Stamp = " + locktable.getStamp()); 
			System.out.println("Stamp = " + locktable.getStamp()); 
			System.out.println("Stamp = " + locktable.getStamp()); 
			System.out.println("Stamp = " + locktable.getStamp()); 
		}catch (Exception e){
			System.out.println("Error in "+ name +"!" );
			status = false;
		}
		return(status);
	}
	
	/**
	 * Passes if the statistic can be fetched and printed without an exception.
	 */
	private static boolean executeStatisticTest(EnquLocktableClient locktable) 
	throws EnquException
    {
	    String name = "executeStatisticTest";
	    boolean status = true;
	    try{
	    	EnquStatistic stats = locktable.getStatistic();
	    	System.out.println("***  Statistic:\n" + stats);
	    }catch (Exception e){
	    	System.out.println("Error in "+ name +"!" );
	    	status = false;
	    }
	    return (status);
    }

	private static boolean executeNormalTest(EnquLocktableClient locktable) 
	  throws EnquException
	{
		EnquStatistic stats;

		String name = "executeNormalTest";
		boolean status = true;

		String suffix = "0";
	    EnquLocktableGranule[] granules = new EnquLocktableGranule[2];
	    
	    granules[0] = new EnquLocktableGranule("name_"+suffix, 'E', "granule0_"+ suffix);
        granules[1] = new EnquLocktableGranule("name_"+suffix, 'E', "granule1_"+ suffix);

        // These first calls are outside any try, so their exceptions leave the method and make
        // executeFunctionalTest report ERROR.
        locktable.lockOp('-', 0, 1, null, null, '-', null, null, null, null, null);
        locktable.getList ("C", "U", "N", "A");
        locktable.getList (null, null, null, null);
		
		// An unknown op code must be rejected, either by the server with the invalid-request code
		// or by the client with ERR_ENQUEUE; if the call returns normally, nothing here changes
		// status.
		try {
		       	// with an invalid request
				locktable.lockOp('~', 4, 1, null, null, '2', null, null, null, null, null);
	        } 
	        catch (EnquServerException e){
	        	System.out.println("***  Server Error:\n" + e.getMessage());
	            if (e.getReturnCode() != EnquLocktableClient.EnqRC_INALID_REQUEST) {
	                System.out.println("Error in "+ name +": " + "invalid request check failed");
	                status = false;
	            }
	        } 
	        catch (EnquConvException e){
	        	System.out.println("***  (Expected) Conversion Error:\n" + e.getMessage());	
		        System.out.println("RC: " + e.getReturnCode());
		        System.out.println("STATUS before: " + status);	                            
	            if (e.getReturnCode() != EnccliMessage.ERR_ENQUEUE ) {
	                System.out.println("Error in "+ name +": " + "invalid request check failed");
	                status = false;
	            }
		        System.out.println("STATUS after: " + status);	                            
	        }
	        
	        // check empty arguments
	        locktable.lockOp('-', 0, 1, "user"+ suffix, "userVB"+ suffix, '3', "000", "uname"+ suffix, "tcode", "objname",null);
            stats = locktable.getStatistic();
            // The request with an owner but no granules must leave the CntEnq counter at 0; a null
            // statistic also fails.
            if (stats==null || stats.getValue(EnquStatistic.CntEnq) != 0){
                System.out.println("Error in "+ name +": " + "error in statistic");
                status = false;
            }
                
            // now with arguments    
            locktable.lockOp('1', 0, 1, "user"+ suffix, "userVB"+ suffix, '3', "000", "uname"+ suffix, "tcode", "objname",granules);
            
            /* test chunk requests with statistic
            */
            stats = locktable.lockOpChunk('1', 0, true, "user"+suffix, "userVB"+ suffix, '3', "000", "uname"+ suffix, "tcode", "objname",granules, true);
            // lockOpChunk returns a statistic when its last flag is true; null is treated as a
            // failure.
            if( stats == null){
                System.out.println("Error in "+ name +": " + "chunk with statistic failed");
                status = false;
            }
            if (stats != null)
                System.out.println("***  Statistic ENQU:\n" + stats.getCommonPart());
            
            // check for collision
            suffix="4";
		try {	        
               // Owner suffix "4" asks for the same exclusive granules that owner "0" holds.
               locktable.lockOp('1', 0, 1, "user"+suffix, "userVB"+ suffix, '3', "000", "uname"+ suffix, "tcode", "objname",granules);
               // the lock must collide, so success is a failure
               return false;
	        } 
	        catch (EnquCollision e){
	        	System.out.println("***  " + e.getMessage() + ":\n" + e);
	            // A collision with any return code other than EnqRC_FAIL still fails the test.
	            if (e.getReturnCode() != EnquLocktableClient.EnqRC_FAIL) {
	                System.out.println("Error in "+ name +": " + "collision check failed");
	                status = false;
	            }
	        }
		return (status);
	}
	
	// Sets a lock, then requests the same granules for another owner with the request timeout and expects a collision
	private static boolean executeTimeoutTest(EnquLocktableClient locktable)
	  throws EnquException
    {
	    String name = "executeTimeoutTest";
	    boolean status = true;

	    String suffix = "timeout";
	    EnquLocktableGranule[] granules = new EnquLocktableGranule[2];
	    
        granules[0] = new EnquLocktableGranule(suffix, 'E', "granule0_"+ suffix);
        granules[1] = new EnquLocktableGranule(suffix, 'E', "granule1_"+ suffix);
        
	    // set lock	
		locktable.lockOpTimeout('1', 0, true, suffix, suffix+"VB", '3', "000", suffix, "tcode", "objname", granules, req_timeout,null);
        
		suffix="collision";
        // The elapsed milliseconds printed on collision can be compared with req_timeout.
        long before = System.currentTimeMillis();
        try {
        	// check collision
    		locktable.lockOpTimeout('1', 0, true, suffix, suffix+"VB", '3', "000", suffix, "tcode", "objname", granules,req_timeout,null);

             status = false; // we shall not succeed
       } 
       catch (EnquCollision e){
           long after = System.currentTimeMillis();
           System.out.println("*** Timeout = "+(after-before));
       }
        
    suffix="timeout";
    // The 'timeout' owner's op '3' request runs whether or not the collision happened; another
    // exception earlier would skip it and leave the method.
    locktable.lockOpTimeout('3', 0, true, suffix, suffix+"VB", '3', "000", suffix, "tcode", "objname", granules,req_timeout,null);

    // status is false only when the conflicting request succeeded.
    if (!status){
        System.out.println("Error in "+ name +": " + "call didn't time out");
    }
    return (status);
    }


	/**
	 * Sends a request with the force flag false, then an op '3' request for the same owner with it
	 * true. Only communication errors are caught, and each is logged; the second request runs even
	 * if the first failed, and other exceptions leave the method.
	 */
	private static boolean executeForceConnTest(EnquLocktableClient locktable)
        throws EnquException
    {
        boolean success = true;

        String suffix = "conntest";
        EnquLocktableGranule[] granules = new EnquLocktableGranule[2];

        granules[0] = new EnquLocktableGranule(suffix, 'E', "conntest_"+ "granule0");
        granules[1] = new EnquLocktableGranule(suffix, 'E', "conntest_"+ "granule1");

        try {
            locktable.lockOpForceConn('1', 0, true, "user"+suffix, "userVB"+ suffix, '3', "000", suffix, "tcode", "objname",granules, false);
        } catch (EnquCommException e) {
            System.out.println("Connection error: " + e.getMessage());            
            success = false;
        }
        try {
            locktable.lockOpForceConn('3', 0, true, "user"+suffix, "userVB"+ suffix, '3', "000", suffix, "tcode", "objname",granules, true);
        } catch (EnquCommException e) {
            System.out.println("Connection error: " + e.getMessage());
            success = false;
        }
        return (success);
    }



    /**
     * Scans every argument with exact, case-sensitive matching. An option that takes a value is
     * ignored when it is the last argument, a bad number falls back to the default, and a later
     * repeat of an option overwrites the earlier value.
     */
    private static void readCommandline(String[] args)
	{
		for (int k=0 ; k < args.length ; k++)
		{
		    if (args[k].compareTo("-H") == 0 && k + 1 < args.length)
		    {
			    hostName = args[k + 1];
			    System.out.println("Set host name to " + hostName);
			}
		    if (args[k].compareTo("-P") == 0 && k + 1 < args.length) 
			{
			    service = args[k+1];
				System.out.println("Set port to " + service);
			}
		    if (args[k].compareTo("-con_timeout") == 0 && k + 1 < args.length)
			{
			    try {
				    con_timeout = Long.parseLong(args[k+1]);
					if (con_timeout >= 0){
					    System.out.println("Set connection timeout to " + con_timeout);
					}
					else{
					    con_timeout = EnquLocktableClient.getDefConTimeout();
					    System.out.println("Invalid connection timeout value (<0), set connection timeout to default value of " + con_timeout);
					}
			    }
			    catch (NumberFormatException e) {
		            con_timeout = EnquLocktableClient.getDefConTimeout();
		            System.out.println("Invalid connection timeout value (no number), set connection timeout to default value of " + con_timeout);
			    }
			}
		    if (args[k].compareTo("-req_timeout") == 0 && k + 1 < args.length)
			{
			    try {
				    req_timeout = Integer.parseInt(args[k+1]);
					if (req_timeout >= 0){
					    System.out.println("Set request timeout to " + req_timeout);
					}
					else{
					    req_timeout = 10000;
					    System.out.println("Invalid request timeout value (<0), set request timeout to default value of " + req_timeout);
					}
			    }
			    catch (NumberFormatException e) {
		            req_timeout = 10000;
		            System.out.println("Invalid request timeout value (no number), set request timeout to default value of " + req_timeout);
			    }
			}
			
		    if (args[k].compareTo("-trace") == 0 && k + 1 < args.length)
			{
			    try {
				    tracelevel = Integer.parseInt(args[k+1]);
					if (tracelevel >= 0 && tracelevel <= 3){
					    System.out.println("Set tracelevel to " + tracelevel);
					}
					else{
					    tracelevel = 1;
					    System.out.println("Invalid trace level value (<0 or > 3), set trace level default value of " + tracelevel);
					}
			    }
			    catch (NumberFormatException e) {
		            tracelevel = 1;
		            System.out.println("Invalid trace level value (no number), set trace level default value of " + tracelevel);
			    }
			}
		    if (args[k].compareTo("-name") == 0 && k + 1 < args.length)
			{
			    name = args[k+1];
			    System.out.println("Set test name to " + name);
			    // For "-name overflow 2 3" kind becomes 2 and scope 3. kind is assigned before
			    // scope is parsed, so a bad or missing scope keeps the new kind and the old scope,
			    // and the printed message is all that signals the error.
			    if (name.equalsIgnoreCase("overflow"))
			    {
			    	try{
			    		kind = Integer.parseInt(args[k+2]);
			    		System.out.println("Set overflow kind to " + kind);
			    		scope= Integer.parseInt(args[k+3]); // scope always needed
					    System.out.println("Set overflow scope to " + scope);
			    	}
			    	catch(Exception ex) {
			    		System.out.println("Invalid overflow kind and/or scope value!");
			    	}
			    }
				
			}
		    if (args[k].compareTo("-repeat") == 0 && k + 1 < args.length)
			{
			    try {
				    repeat = Integer.parseInt(args[k+1]);
					if (repeat >= 1){
					    System.out.println("Set repeat to " + repeat);
					}
					else{
					    repeat = 1;
					    System.out.println("Invalid repeat value (<1), set repeat to default value of " + repeat);
					}
			    }
			    catch (NumberFormatException e) {
		            repeat = 1;
		            System.out.println("Invalid repeat value (no number), set repeat to default value of " + repeat);
			    }
			}			
			// Both numbers after -SD are optional and are taken only if they do not start with
			// '-': "-SD 100 4" gives 100 rounds in 4 threads, while "-SD -H host" keeps 10 and 1.
			if (args[k].compareTo("-SD") == 0 && k < args.length)
			{
				testtype = testtype_SD;
				int next = k + 1;
				if ( (next<args.length) &&(args[next].charAt(0) != '-') ){
					try {
						SD_repeatcount = new Integer(args[next]);
						if (SD_repeatcount >= 1){
							System.out.println("Set SD_repeatcount to " + SD_repeatcount);
						}else{
							SD_repeatcount = 10;
							System.out.println("Invalid SD_repeatcount value (<1), set SD_repeatcount to default value of " + SD_repeatcount);
						}
					}
					catch (NumberFormatException e) {
						SD_repeatcount = 10;
						System.out.println("Invalid SD_repeatcount value (no number), set SD_repeatcount to default value of " + SD_repeatcount);
					}
					next++;
					// The thread count is read only if a repeat count came first.
					if ( (next<args.length) &&(args[next].charAt(0) != '-') ){
						try {
							SD_threadcount = new Integer(args[next]);
							if (SD_threadcount >= 1){
								System.out.println("Set SD_threadcount to " + SD_threadcount);
							}else{
								SD_threadcount = 1;
								System.out.println("Invalid SD_threadcount value (<1), set SD_threadcount to default value of " + SD_threadcount);
							}
						}
						catch (NumberFormatException e) {
							SD_threadcount = 1;
							System.out.println("Invalid SD_threadcount value (no number), set SD_threadcount to default value of " + SD_threadcount);
						}
					}
				}
			}	 
		}
	}

}
