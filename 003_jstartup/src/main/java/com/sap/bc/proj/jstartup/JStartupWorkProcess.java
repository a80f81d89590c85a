package com.sap.bc.proj.jstartup;

/**
 * Test work process that walks through the startup states and then waits
 * for a shutdown.
 *
 * With the first argument -11111 or -11112 the process ends itself after a
 * few loops in the running state with that value as exit status.
 */

public class JStartupWorkProcess extends JStartupFramework
{
    // constant state values for test
    private final static byte NONE       = 0;   // undefined
    /**
     * State codes are passed to setState in ascending order as main walks through startup and
     * shutdown.
     */
    private final static byte JVM_INITED = 1;   // jvm initialized
    private final static byte APP_INITED = 2;   // app initialized
    private final static byte RUNNING    = 3;   // running
    private final static byte STOPPING   = 4;   // stopping
    private final static byte JVM_EXITED = 5;   // jvm exit OK
    private final static byte APP_EXITED = 6;   // app exit OK

    /**
     * shutdown() sets this to STOPPING, which ends the RUNNING loop in main; a shutdown during the
     * startup states is kept, so main goes on to the RUNNING loop's end at once.
     */
    private static volatile byte state = NONE;

    /**
     * Only the state changes here; main notices it within one 2-second sleep and then reports it
     * through setState.
     */
    public static void shutdown() {
        System.out.println("Receive Shutdown");
        state = STOPPING;
    }

    /**
     * main
     */
    public static void main(String[] args)
    {
        //
        // simulation exit of the Java app (default)
        //
        int loop = 0;
        int swLicenseCheck = 0;
        int swShutdownNode = 0;

        for (int i=0; i<args.length; ++i) {
             System.out.println("[" + i + "]:" + args[i]);
        }

        if (args.length > 0) {
            // The first argument must parse as an integer; other text throws NumberFormatException
            // before any state is set.
            Integer iarg = new Integer(args[0]);
            if (iarg.intValue() == -11111 )
                swLicenseCheck = 1;
            if (iarg.intValue() == -11112 )
                swShutdownNode = 1;
        }

        // params info
        System.out.println("Run Mode: " + getRunMode());
        String dirPerf = getParam("DIR_PERF");
        if ( dirPerf != null )
            System.out.println("DIR_PERF [" + dirPerf + "]");

        // test invalidateETAG(), invalidateURL()
        String  etag = new String("TEST ETAG");
        invalidateETAG(etag.getBytes());
        String  url = new String("TEST URL");
        invalidateURL(url.getBytes());

        //
        // test get JVM parameter (also with include parameters from the instance profile)
        //
        String[] jvmParams = null;
        jvmParams = getJvmParams();
        System.out.println("JVM parameters:");
        for ( int i=0; jvmParams != null && i<jvmParams.length; i++)
            System.out.println("param[" + i + "] = " + jvmParams[i]);

        //
        // test lookup service by name (to connect to a services port)
        //
        System.out.println("port for 'http'    : " + getServByName("http"));
        System.out.println("port for '1234'    : " + getServByName("1234"));
        System.out.println("port for 'sapmsD70': " + getServByName("sapmsD70"));
        System.out.println("port for 'sapmsD7C': " + getServByName("sapmsD7C"));

        //
        // test Java information
        //
        System.out.println("jdk/home           : " + getParam("jdk/home"));
        System.out.println("jdk/exePath        : " + getParam("jdk/exePath"));
        System.out.println("jdk/libPath        : " + getParam("jdk/libPath"));

        //
        // define jvm init
        //
        if (state != STOPPING) state = JVM_INITED;
        setState(state);
        System.out.println("set state [" + state + "]");

        //
        // report message server and enqueue connection
        //
        sleepSecs(2);
        // Both connections are reported as 1 between the JVM init and app init states.
        setMsConnectState(1);
        setEnqConnectState(1);

        //
        // define app init
        //
        if (state != STOPPING) state = APP_INITED;
        setState(state);
        System.out.println("set state [" + state + "]");
        sleepSecs(2);

        //
        // define running state, can be updated by respond to shutdown -> state STOPPING
        //
        if (state != STOPPING) state = RUNNING;
        setState(state);
        System.out.println("set state [" + state + "]");
        // Polls every 2 seconds. The loop ends only when shutdown() changes the state or a test
        // switch calls System.exit.
        while (state==RUNNING) {
           loop++;
           sleepSecs(2);
           System.out.println("current state [" + state + "]");
           // Exit happens on the sixth pass, about 12 s after RUNNING is set.
           if (loop > 5 && swLicenseCheck == 1)
           System.exit(-11111);//End the Java process with an exit status of value.
           if (loop > 5 && swShutdownNode == 1)
           System.exit(-11112);
        }
        // Reports the state that ended the loop, which is STOPPING when shutdown() was called.
        setState(state);
        System.out.println("set state [" + state + "]");

        //
        // stopping, now finish app and jvm
        //
        state = JVM_EXITED;
        setState(state);
        System.out.println("set state [" + state + "]");
        sleepSecs(2);
        state = APP_EXITED;
        setState(state);
        System.out.println("set state [" + state + "]");
    }

    /**
     * An interrupt ends the sleep early and is swallowed, so the caller carries on.
     */
    private static void sleepSecs(int secs) {
        try {
            Thread.sleep(secs * 1000);
        } catch (InterruptedException e) {
        }
    }
}
