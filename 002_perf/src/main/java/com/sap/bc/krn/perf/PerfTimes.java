package com.sap.bc.krn.perf;

import com.sap.bc.proj.jstartup.JStartupNatives;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 *  <code>PerfTimes</code>
 *  PerfTimes needs the shared native library jperflib.dll/jperflib.so
 *  to work.
 */
public class PerfTimes extends Thread {

    //
    // version of this java class, also the required jperflib version
    //
    static int PerfTimesVersion = 3;

    /**
     * Set once the library has been loaded and init() has run. It is shared by all instances.
     */
    private static boolean InitDone = false;
    /**
     * True only if this instance's constructor loaded the library. It is the only gate for
     * getTechInfo.
     */
    private boolean nativeOk = false;

    //
    // info types for getTechInfo()
    //
    final static int  jpfVersion          = 0;

    final static int  jpfSystemId         = 1;
    final static int  jpfBitsize          = 2;
    final static int  jpfUnicode          = 3;

    final static int  jpfVersionDate      = 4;
    final static int  jpfReleaseNo        = 5;
    final static int  jpfThreads          = 6;

    final static int  jpfStartTime        = 7;

    // This is the version of the native lib our java code must have

    private int RequiredNativeLibVersion = PerfTimesVersion;

    // The following values are checked during checkNativeLayer()

    private int NativeLibVersion;       // funcid 0
    private int NativeLibSystemId;      // funcid 1
    private int NativeLibBitsize;       // funcid 2
    private int NativeLibUnicode;       // funcid 3
    private int NativeLibVersionDate;   // funcid 4
    private int NativeLibReleaseNo;     // funcid 5
    private int NativeLibThreads;       // funcid 6
    private int NativeLibStartTime;     // funcid 7

    // Special return values of getTechInfo()
    final static int perfGotError        =  -1;  // info type not supported by jperflib
    final static int perfGotUnsatisfied  = -99;  // native lib not loaded

    private void internal_TRC(String msg)
    {
      System.err.println("PerfTimes : " + msg);
    }

    // Debug trace, disabled
    private void TRC(String msg)
    {
    }

    // Level 1 function trace, disabled
    private void TRC1(String msg)
    {
    }

    // Level 3 trace for output of info values, disabled
    private void TRC3(String msg)
    {
    }

    // Function to Trace for error
    private void TRCERR(String msg)
    {
      internal_TRC(msg);
    }

    /**
     * Load the native layer library.
     *
     */
    
    private void loadNativeLayer(String method) {
        // InitDone is static, so the library is loaded and init() run at most once for the class.
        // Callers hold PerfSync.o while calling, so two threads cannot both run init(). When an
        // earlier instance already did it, this instance's nativeOk is set as well.
        if(!InitDone) { // Sync is done outside
            nativeOk = false;

            try {
                // first invocation, trying to execute registerNatives

                TRC("loadNativeLayer: try registerNatives(PerfTimes.class)");

                // NoClassDefFoundError is caught as well, so a missing JStartupNatives class falls
                // back to loadLibrary just like a failed registration does. Failures here go only
                // to the disabled trace.
                JStartupNatives.registerNatives(PerfTimes.class);

                TRC("loadNativeLayer: registerNatives() successful");

                nativeOk = true;
            } catch(java.lang.UnsatisfiedLinkError ule) {
                TRC("loadNativeLayer: loading jperflib failed. " + ule.getMessage());
            } catch(java.lang.NoClassDefFoundError ncdfe) {
                TRC("loadNativeLayer: loading jperflib failed. " + ncdfe.getMessage());
            }

            if(!nativeOk) {
                try {
                    // try alternative w/o registerNatives.

                    TRC("loadNativeLayer: try loadLibrary(\"jperflib\")");

                    // System.loadLibrary looks up the platform file name for "jperflib" on
                    // java.library.path. A failure here is printed on stderr.
                    System.loadLibrary("jperflib");

                    TRC("loadNativeLayer: try loadLibrary(\"jperflib\") successful");

                    nativeOk = true;
                } catch(java.lang.UnsatisfiedLinkError ule) {
                    TRCERR("loadNativeLayer: loading jperflib failed. " + ule.getMessage());
                } catch(java.lang.NoClassDefFoundError ncdfe) {
                    TRCERR("loadNativeLayer: loading jperflib failed. " + ncdfe.getMessage());
                }
            }

            // init() runs only after one of the two loads succeeded. InitDone is set after init()
            // returns, so an exception thrown by init() leaves it false and the next constructor
            // tries again.
            if(nativeOk) {
                TRC("loadNativeLayer: init()");

                init();  // initializes native layer

                InitDone = true;

                TRC("loadNativeLayer: init() sucessful");
            } else {
                // could not load jperflib, don't invoke init()

                TRC("loadNativeLayer: don't invoke init()");
            }



        } // if(!InitDone)
        else {
            nativeOk = true;
        }

        TRC("loadNativeLayer: return");
    } // loadNativeLayer()


    /**
     * A library that cannot be loaded does not stop construction. The instance still serves
     * getMacAddress, and getTechInfo answers perfGotUnsatisfied. A version check, which can throw,
     * runs only when loading succeeded.
     */
    public PerfTimes() {
        synchronized(PerfSync.o) {
            loadNativeLayer("PerfTimes()");

            if(nativeOk) {
                checkNativeLayer();
            }
        }
    } // constructor



    /**
     *  Constructor to stop on jperflib.dll error
     * @param disable If false calls loadNativeLayer() and checkNativeLayer()
     *        This means you get an UnsatisfiedLinkError if jperflib.dll can't be loaded.
     */
    public PerfTimes(boolean disable) {

        // With disable true, no native work is done at all. With disable false, checkNativeLayer
        // runs even when loading failed, so a missing library throws UnsatisfiedLinkError here.
        synchronized(PerfSync.o) {
            if(!disable) {
                loadNativeLayer("PerfTimes(NoNative=false)");

                checkNativeLayer();
            }
        }
    } // constructor


    /**
     * Printed before each fallback attempt, naming the command that failed and the one tried next.
     */
    private void tell2ndAttempt(String fCmd, String sCmd) {
	System.err.println("*************************************************************");
	System.err.println("**                                                         **");
	System.err.println("** getMacAddress() failed with " + fCmd);
	System.err.println("**                                                         **");
	System.err.println("** trying a 2nd attempt with " + sCmd);
	System.err.println("**                                                         **");
	System.err.println("*************************************************************");
    }


    private void tell2ndAttemptSuccessful(String sCmd) {
	System.err.println("*************************************************************");
	System.err.println("**                                                         **");
	System.err.println("** successful 2nd attempt, got mac address with " + sCmd);
	System.err.println("**                                                         **");
	System.err.println("*************************************************************");
    }


    /**
     * Shared by all instances. It stays null until the first getMacAddress call stores a result or
     * a failure marker.
     */
    static String macAddress = null;       // MAC Address string, cache

    /*
     * Get MAC address of this host
     *
     */
    public String getMacAddress() throws java.io.IOException {
        return getMacAddress(null, null);
    } // getMacAddress()
    /*
     * Get MAC address of this host
     *
     * Runs the network program of the operating system (or netProg, if given)
     * and parses its output for the MAC address.
     *
     */
    public String getMacAddress(String osName, String netProg) throws java.io.IOException {
      // The result is cached in a static field shared by all instances, so only the first call
      // runs any command. Later calls return the cached string, whatever osName and netProg they
      // pass. The failure markers "not_impl_yet" and "mac_adr_fail" are cached as well, so after
      // one failed call the next call returns the marker instead of throwing.
      if( macAddress == null ) {
        // MAC Address file for the case the network command fails
        File mfile = new File("MAC_ADDRESS");

        String netCommand   = null;  // Network information Command

        if (osName == null)
            osName = System.getProperty("os.name");

        String netProgCmd = netProg;

        // Every per-platform parser signals failure with ParseException. A ParseException that
        // escapes the retries below lands in the MAC_ADDRESS file fallback at the end.
        // IOExceptions skip that fallback and reach the caller, including UnknownHostException
        // from InetAddress.getLocalHost() while a command is being built.
        try {
          if (osName.startsWith("Windows")) {
            netCommand = "ipconfig /all";
            if(netProg != null)
              netCommand = netProg;

            // Windows has no built-in retry, so a parse failure goes straight to the file
            // fallback. A caller-supplied netProg replaces "ipconfig /all", but its output is
            // still parsed with '-' as the separator.
            macAddress = windowsParseMacAddress( RunIfConfigCommand(netCommand),
                                                 netCommand);
          }

          else if (osName.startsWith("Linux")) {
            String fullCommand;  // command with complete path
            String shortCommand; // command without complete path
            String metricCmd = "ifconfig";

            if (netProg == null) {
              fullCommand = "/sbin/" + metricCmd;

              // Try more than one possible program with our netCommand

              shortCommand = metricCmd;

              // First:  try program with full path
              try {
                // The absolute path is tried first. Only a ParseException leads to the bare-name
                // attempt, and empty output from a failed exec produces one.
                macAddress = linuxParseMacAddress( RunIfConfigCommand( fullCommand),
                                                   fullCommand);
              }
              // Second: try program without path
              catch (java.text.ParseException pe) {
                // If this second attempt also fails, its ParseException leaves the branch and the
                // MAC_ADDRESS file is tried. The success banner is printed only when parsing
                // returned.
                tell2ndAttempt(fullCommand, shortCommand);

                macAddress = linuxParseMacAddress( RunIfConfigCommand( shortCommand),
                                                   shortCommand);

                tell2ndAttemptSuccessful(shortCommand);
              }
            }

            else {
              macAddress = linuxParseMacAddress( RunIfConfigCommand( netProgCmd),
                                                 netProgCmd);
            }
          }

          // Tru64 UNIX
          else if (osName.startsWith("OSF1")) {
            String fullCommand;  // command with complete path
            String shortCommand; // command without complete path
            String metricCmd = "netstat -i" ;

            if (netProg == null) {
              fullCommand = "/usr/sbin/" + metricCmd;

              // Try more than one possible program with our netCommand

              shortCommand = metricCmd;

              // First:  try program with full path
              try {
                // Tru64 output from "netstat -i" goes through the Linux parser. It returns the
                // address listed before the line with the host IP, or else the first address
                // found.
                macAddress = linuxParseMacAddress( RunIfConfigCommand( fullCommand),
                                                   fullCommand);
              }
              // Second: try program without path
              catch (java.text.ParseException pe) {
                tell2ndAttempt(fullCommand, shortCommand);

                macAddress = linuxParseMacAddress( RunIfConfigCommand( shortCommand),
                                                   shortCommand);

                tell2ndAttemptSuccessful(shortCommand);
              }
            }

            else {
              macAddress = linuxParseMacAddress( RunIfConfigCommand( netProgCmd),
                                                 netProgCmd);
            }
          }

          // HP-UX
          else if (osName.startsWith("HP-UX")) {
            String fullCommand;  // command with complete path
            String shortCommand; // command without complete path
            String metricCmd = "lanscan -a" ;

            if (netProg == null) {
              fullCommand = "/usr/sbin/" + metricCmd;

              // Try more than one possible program with our netCommand

              shortCommand = metricCmd;

              // First:  try program with full path
              try {
                // lanscan output goes through hpuxParseMacAddress, which looks for the
                // "0x"-prefixed form instead of a separated one.
                macAddress = hpuxParseMacAddress( RunIfConfigCommand( fullCommand),
                                                  fullCommand);
              }
              // Second: try program without path
              catch (java.text.ParseException pe) {
                tell2ndAttempt(fullCommand, shortCommand);

                macAddress = hpuxParseMacAddress( RunIfConfigCommand( shortCommand),
                                                  shortCommand);

                tell2ndAttemptSuccessful(shortCommand);
              }
            }

            else {
              macAddress = hpuxParseMacAddress( RunIfConfigCommand( netProgCmd),
                                                netProgCmd);
            }
          }

          // Sun Solaris
          else if (osName.startsWith("SunOS")) {
            String fullCommand;  // command with complete path
            String shortCommand; // command without complete path
            String metricCmd = "arp";


            if (netProg == null) {
              // Both variants pass the local host name to arp. This line can therefore throw
              // UnknownHostException before any command runs, and that reaches the caller as an
              // IOException.
              fullCommand = "/usr/sbin/" + metricCmd + " " + (java.net.InetAddress.getLocalHost()).getHostName();

              // Try more than one possible program with our netCommand

              shortCommand = metricCmd + " " + (java.net.InetAddress.getLocalHost()).getHostName();

              // First:  try program with full path
              try {
                macAddress = sunParseMacAddress( RunIfConfigCommand( fullCommand),
                                                 fullCommand);
              }
              catch (java.text.ParseException pe) {
                // Second: try program without path
                try {
                  tell2ndAttempt(fullCommand, shortCommand);

                  macAddress = sunParseMacAddress( RunIfConfigCommand( shortCommand),
                                                   shortCommand);

                  tell2ndAttemptSuccessful(shortCommand);
                }
                catch (java.text.ParseException pe2) {
                  // There are up to four attempts, in this order: "/usr/sbin/arp <host>", "arp
                  // <host>", "arp -a", "/usr/sbin/arp -a". Each failure prints a banner naming the
                  // failed and the next command. A failure of the fourth goes to the file
                  // fallback.
                  String command2nd = shortCommand;
                  shortCommand = metricCmd + " -a";

                  // Third: try default arp -a command
                  try {
                    tell2ndAttempt(command2nd, shortCommand);

                    macAddress = sunParseMacAddress( RunIfConfigCommand( shortCommand),
                                                     shortCommand);

                    tell2ndAttemptSuccessful(shortCommand);
                  }
                  // Fourth: try default arp -a command with full path
                  catch (java.text.ParseException pe3) {
                    command2nd = shortCommand;
                    fullCommand = "/usr/sbin/" + metricCmd + " -a";

                    tell2ndAttempt(command2nd, fullCommand);

                    macAddress = sunParseMacAddress( RunIfConfigCommand( fullCommand),
                                                     fullCommand);

                    tell2ndAttemptSuccessful(fullCommand);
                  }
                }
              }
            }

            else {
              macAddress = sunParseMacAddress( RunIfConfigCommand( netProgCmd),
                                               netProgCmd);
            }
          }

          // IBM AIX
          else if (osName.startsWith("AIX")) {
              String fullCommand;  // command with complete path
              String shortCommand; // command without complete path
              String metricCmd = "netstat";

              if (netProg == null) {
                fullCommand = "/bin/" + metricCmd + " -i";

                // Try more than one possible program with our netCommand

                shortCommand = metricCmd + " -i";

                // First:  try program without path
                try {
                  // On AIX the bare name is tried before /bin/netstat, the reverse of the order
                  // used for Linux, Tru64 and HP-UX.
                  macAddress = aixParseMacAddress( RunIfConfigCommand( shortCommand),
                                                   shortCommand);
                } 
                // Second: try program with full path
                catch (java.text.ParseException pe) {
                  tell2ndAttempt(shortCommand, fullCommand);

                  macAddress = aixParseMacAddress( RunIfConfigCommand( fullCommand),
                                                   fullCommand);

                  tell2ndAttemptSuccessful(fullCommand);
                }
              }

              else {
                macAddress = aixParseMacAddress( RunIfConfigCommand( netProgCmd),
                                                 netProgCmd);
              }
          }

          //IBM OS/400
          else if (osName.startsWith("OS/400") || osName.startsWith("OS400")) {
            String command;
            String fullCommand;
            String[] cmdArray;
            String charSet;
            int i;

            // if the echo output is readable with the default charset,
            // use it; otherwise read the output as EBCDIC (Cp500)
            fullCommand = RunIfConfigCommand(new String[] {"/QOpenSys/usr/bin/echo",
                                                           "test"});
            if (fullCommand.startsWith("test"))
              charSet = null;
            else
              charSet = "Cp500";

            // if netProg is not given, use the default command
            if (netProg == null) {
              command = "SAPIPCFG";
            }
            else {
              command = netProg;
            }

            // programs must be given with full path
            if (command.charAt(0) != '/') {
              // Only the first line of the which output is kept as the program path.
              fullCommand = RunIfConfigCommand(new String[] {"/QOpenSys/usr/bin/which",
                                                             command}, charSet);

              // got program?
              i = fullCommand.indexOf("\n");
              if (i != -1)
                fullCommand = fullCommand.substring(0, i);

              // program not found: perform CL system call
              if (fullCommand.startsWith("no ")) {
                cmdArray = new String[] {"/QOpenSys/usr/bin/sh", "-c", "system call " + command};
              }
              else {
                // get "real" path
                String lsOutput = RunIfConfigCommand(new String[] {
                  "/QOpenSys/usr/bin/ls", "-l", fullCommand }, charSet);

                // extract interesting parts
                i = lsOutput.indexOf("\n");
                if (i != -1)
                  lsOutput = lsOutput.substring(0, i);
                // ls -l shows a symbolic link as "name -> target". Skipping three characters from
                // the arrow drops "-> " and leaves the target path. Without an arrow, the which
                // result is kept.
                i = lsOutput.indexOf("->");
                if (i != -1)
                  fullCommand = lsOutput.substring(i+3);

                // programs in the library file system are called via CL system call
                if (fullCommand.startsWith("/QSYS.LIB/")) {
                  // Worked example: "/QSYS.LIB/MYLIB.LIB/PROG.PGM" becomes "MYLIB/PROG".
                  // replace takes the patterns as plain text, so each '.' matches only a dot.
                  cmdArray = new String[] {"/QOpenSys/usr/bin/sh", "-c",
                    "system call " +
                    fullCommand.replace("/QSYS.LIB/", "").
                    replace(".LIB", "").replace(".PGM", "")};
                }
                else
                  cmdArray = new String[] { fullCommand };
              }
            }
            else {
              cmdArray = new String[] { command };
            }

            // cmdline is used only in messages and ends with a space.
            String cmdline = "";
            for (i=0; i < cmdArray.length; i++) {
              cmdline += cmdArray[i] + " ";
            }

            // execute with appropriate character set
            macAddress = os400ParseMacAddress(RunIfConfigCommand(cmdArray,
                                                                 charSet),
                                              cmdline);
          }
          // end of (osName.startsWith("OS/400"))

          // IBM OS/390 and z/OS
          else if (osName.startsWith("z/OS")) {
              String fullCommand = null;  // command with complete path
              String shortCommand = null; // command without complete path
              String metricCmd;

              // Overwrite the system default
              if (netProg == null) {
                // On z/OS the host's IP address, not its name, is part of the command. A
                // getLocalHost() failure therefore surfaces here as an IOException.
                metricCmd = "onetstat -R " + 
                            (java.net.InetAddress.getLocalHost()).getHostAddress();

                fullCommand = "/usr/lpp/tcpip/bin/" + metricCmd;

                // Try more than one possible program with our netCommand

                shortCommand = metricCmd;

                // First:  try program without path
                try {
                  // The bare name is tried first, then /usr/lpp/tcpip/bin. The output is decoded
                  // as Cp500 because GetProcessOutput uses that charset by default on z/OS.
                  macAddress = os390ParseMacAddress( RunIfConfigCommand( shortCommand),
                                                   shortCommand);
                } 
                // Second: try program with absolute path
                catch (java.text.ParseException pe) {
                  tell2ndAttempt(shortCommand, fullCommand);

                  macAddress = os390ParseMacAddress( RunIfConfigCommand( fullCommand),
                                                   fullCommand);

                  tell2ndAttemptSuccessful(fullCommand);
                }
              }

              // Caller overwrites the default
              else {
                macAddress = os390ParseMacAddress( RunIfConfigCommand( netProgCmd),
                                                 netProgCmd);
              }
          }

          else {
            // add other platforms here

            if (netProgCmd == null) {
              // mfile was built from the relative name "MAC_ADDRESS", so cat looks for the file in
              // the JVM's current working directory.
              netProgCmd = "cat " + mfile;
            }

            try {

              // give it a try to get data out of the file
              System.err.println("*************************************************************");
              System.err.println("**                                                         **");
              System.err.println("** getMacAddress()  for this platform not implemented yet  **");
              System.err.println("**                                                         **");
              System.err.println("** trying to get mac address from                          **");
              System.err.println("** file " + mfile.getAbsolutePath());
              System.err.println("**                                                         **");
              System.err.println("*************************************************************");

              // voidParseMacAddress accepts only a line that contains both the local host name and
              // a colon-separated address. That is why the required file format printed below is
              // "<hostname> xx:xx:xx:xx:xx:xx".
              macAddress = voidParseMacAddress( RunIfConfigCommand( netProgCmd),
                                                   netProgCmd);

              System.err.println("*************************************************************");
              System.err.println("**                                                         **");
              System.err.println("** successful, got mac address from                        **");
              System.err.println("** file " + mfile.getAbsolutePath());
              System.err.println("**                                                         **");
              System.err.println("*************************************************************");
            }

            catch (java.text.ParseException pe) {

              // The marker is stored before the IOException is thrown, so the cache is no longer
              // null and later calls return "not_impl_yet" without retrying. An IOException is not
              // a ParseException, so this failure skips the emergency file read further down.
              macAddress = "not_impl_yet";

              System.err.println("*************************************************************");
              System.err.println("**                                                         **");
              System.err.println("** Suggested workaround:                                   **");
              System.err.println("**                                                         **");
              System.err.println("** create a file " + mfile.getAbsolutePath() );
              System.err.println("** with hostname and mac address in the following format:  **");
              System.err.println("** <hostname> xx:xx:xx:xx:xx:xx                            **");
              System.err.println("**                                                         **");
              System.err.println("*************************************************************");

              macAddress = "not_impl_yet";
              
              throw new java.io.IOException("unknown operating system: " +osName);
            }

          }
        }

        // First Read failed
        catch ( java.text.ParseException pe) {
          String emergencyCommand;

          // "type" is a cmd built-in, so on Windows the file is read through "cmd /C".
          if (osName.startsWith("Windows")) {
            emergencyCommand = "cmd /C type " + mfile;
          }
          else {
            emergencyCommand = "cat " + mfile;
          }

          try {
            // give it a try to get data out of the file
            System.err.println("*************************************************************");
            System.err.println("**                                                         **");
            System.err.println("** getMacAddress() failed                                  **");
            System.err.println("**                                                         **");
            System.err.println("** trying to get mac address from                          **");
            System.err.println("** file " + mfile.getAbsolutePath() );
            System.err.println("**                                                         **");
            System.err.println("*************************************************************");

            // Only failures from the known platforms arrive here. The default branch handles its
            // own ParseException.
            macAddress = voidParseMacAddress( RunIfConfigCommand( emergencyCommand),
                                              emergencyCommand );

            System.err.println("*************************************************************");
            System.err.println("**                                                         **");
            System.err.println("** getMacAddress() ok. Emergency workaround successfully   **");
            System.err.println("** got mac address from file " + mfile.getAbsolutePath() );
            System.err.println("**                                                         **");
            System.err.println("*************************************************************");

            return macAddress;

          }

          catch (java.text.ParseException pe2) {
            System.err.println("*************************************************************");
            System.err.println("**                                                         **");
            System.err.println("** Suggested workaround:                                   **");
            System.err.println("**                                                         **");
            System.err.println("** create file " + mfile.getAbsolutePath() );
            System.err.println("** with hostname and mac address in the following format:  **");
            System.err.println("** " + java.net.InetAddress.getLocalHost().getHostName() + " xx:xx:xx:xx:xx:xx" );
            System.err.println("**                                                         **");
            System.err.println("*************************************************************");

            // The cache is left at "mac_adr_fail". The IOException carries the message of the
            // first parse failure, not of this file attempt.
            macAddress = "mac_adr_fail";

            // throw exception
            pe.printStackTrace();
            throw new java.io.IOException( pe.getMessage() );
          }

        }
      } ///   if( macAddress == null )

    return macAddress;
    } // getMacAddress


    /*
     * Condense mac address.
     *
     * Condense mac address to 12 hex digits, e.g. 00:11:22:AA:BB:CC becomes 001122AABBCC.
     * Expects 17 chars: 6 hex pairs, each followed by one separator char (except the last).
     *
     */
    private String condenseMacAddress(String mac)
    {
        // results mac address
        String rslt = "";

        for(int i=0; i < 6; i++)
            rslt += mac.substring(3*i, 3*i+2);

        return rslt.toUpperCase();
    } // condenseMacAddress


    /*
     * Check if char is in hex numbers range.
     *
     * Check if char is one of A-F0-9.
     *
     */
    private boolean isHex(char c)
    {
        if((c < 'A' || c > 'F') && (c < '0' || c > '9'))
            return false;
        else
            return true;
    } // isHex


    /*
     * extractMacAddress
     *
     * Function for extracting / condensing mac address out of string.
     *
     * Use only one separator for one String!
     *
     */
    private String extractMacAddress(String input, char sep)
    {
      // Scans one line for six groups of one or two characters joined by sep. The groups are
      // returned condensed to 12 upper-case hex digits. Null is returned when the line has no
      // separator left.
      int debug = 0;

      String line = input.toUpperCase();
      String macAdr = null;

      String A0=null;
      String A1=null;
      String A2=null;
      String A3=null;
      String A4=null;
      String A5=null;

      // Eleven characters is the shortest text that can hold a full address with one digit per
      // group, as in "0:1:2:3:4:5". Each pass either returns or cuts the line just behind its
      // first separator, so the line always gets shorter and the loop ends.
      while((line != null) && (line.length() >= 11))
      {
        macAdr = null;

        // Each search starts behind the previous hit. If one separator is missing, indexOf gives
        // -1 and the next search restarts at index 0, but the distance test below then rejects the
        // layout.
        int Colon1 = line.indexOf(sep);
        int Colon2 = line.indexOf(sep, Colon1+1);
        int Colon3 = line.indexOf(sep, Colon2+1);
        int Colon4 = line.indexOf(sep, Colon3+1);
        int Colon5 = line.indexOf(sep, Colon4+1);

        if (debug != 0)
        {
          System.out.println("line: " + line + " length:" + line.length());
          System.out.println("Colon1: " + Colon1 + " Colon2: " + Colon2 + " Colon3: " + Colon3 + " Colon4: " + Colon4 + " Colon5: " + Colon5);
        }

        // No separator left at all: this line holds no address and null is returned at once.
        if(Colon1 < 0) return null;

        // Ein Test, ob die Position der Separatoren konsistent ist, um A0 bis A5 bestimmen zu koennen
        if((Colon1 < 1) || (Colon2 < Colon1 + 2) || (Colon2 > Colon1 + 3) ||
           (Colon3 < Colon2 + 2) || (Colon3 > Colon2 + 3) || (Colon4 < Colon3 + 2) || (Colon4 > Colon3 + 3) ||
           (Colon5 < Colon4 + 2) || (Colon5 > Colon4 + 3))
        {
          // continue behind the first separator
          line = line.substring(Colon1+1);
          // Groups must be one or two characters wide, so consecutive separators must be 2 or 3
          // apart, and at least one character must precede the first separator. Example: "12:30:45
          // UP" fails because there is no third separator, so scanning resumes at "30:45 UP",
          // which is too short and ends the loop.
          continue;
        }

        A0 = null;
        A1 = null;
        A2 = null;
        A3 = null;
        A4 = null;
        A5 = null;

        // Wegnehmen der Leertasten
        if (Colon1 != 1)
        {
          // The first group has no separator in front of it, so its width is judged from the text
          // before it. It is two characters if the character two places before the separator is a
          // hex digit, otherwise one. In "ETHER 0:1A:..." that character is a space, so A0 is "0".
          if (isHex(line.charAt(Colon1-2)))
            A0 = line.substring(Colon1-2, Colon1);
          else
            A0 = line.substring(Colon1-1, Colon1);
        }
        else
          A0 = line.substring(Colon1-1, Colon1);
        if (debug != 0) System.out.println(" A0: <" + A0 + ">");

        A1 = line.substring(Colon1+1, Colon2);
        if (debug != 0) System.out.println(" A1: <" + A1 + ">");
        A2 = line.substring(Colon2+1, Colon3);
        if (debug != 0) System.out.println(" A2: <" + A2 + ">");
        A3 = line.substring(Colon3+1, Colon4);
        if (debug != 0) System.out.println(" A3: <" + A3 + ">");
        A4 = line.substring(Colon4+1, Colon5);
        if (debug != 0) System.out.println(" A4: <" + A4 + ">");
        // The last group has no closing separator either. It is two characters when a second hex
        // digit follows, and one when only one character remains or the next one is not hex.
        if (line.length() >= Colon5+3)
          if (isHex(line.charAt(Colon5+2)))
            A5 = line.substring(Colon5+1, Colon5+3);
          else
            A5 = line.substring(Colon5+1, Colon5+2);
        else if (line.length() >= (Colon5+2))
          A5 = line.substring(Colon5+1, Colon5+2);
        if (debug != 0) System.out.println(" A5: <" + A5 + ">");

        // One-character groups get a leading '0', so every accepted result is exactly 12 hex
        // digits with no separators. For example, "0:1A:2B:3C:4D:5E" becomes "001A2B3C4D5E".
        if(A0.length()==2)  macAdr = A0;
        else if(A0.length()==1) macAdr  = "0"+A0;
        if (debug != 0) System.out.println(" MacAdr: <" + macAdr + ">");
        if(A1.length()==2)  macAdr += A1;
        else if(A1.length()==1) macAdr += "0"+A1;
        if (debug != 0) System.out.println(" MacAdr: <" + macAdr + ">");
        if(A2.length()==2)  macAdr += A2;
        else if(A2.length()==1) macAdr += "0"+A2;
        if (debug != 0) System.out.println(" MacAdr: <" + macAdr + ">");
        if(A3.length()==2)  macAdr += A3;
        else if(A3.length()==1) macAdr += "0"+A3;
        if (debug != 0) System.out.println(" MacAdr: <" + macAdr + ">");
        if(A4.length()==2)  macAdr += A4;
        else if(A4.length()==1) macAdr += "0"+A4;
        if (debug != 0) System.out.println(" MacAdr: <" + macAdr + ">");
        if(A5.length()==2)  macAdr += A5;
        else if(A5.length()==1) macAdr += "0"+A5;
        if (debug != 0) System.out.println(" MacAdr: <" + macAdr + ">");

        int macAdrInvalid = 0;
        // All 12 condensed characters are tested, so a group such as "G1" rejects the candidate.
        // isHex knows only upper case, which is why the input was upper-cased first.
        for(int i=0; i<12; i++)
        {
          if(!isHex(macAdr.charAt(i)))
          {
            if (debug != 0) System.out.println("macAdrInvalid: " + macAdrInvalid);
            macAdrInvalid = 1;
          }
        }

        if(macAdrInvalid == 0)
          return macAdr;

        // Scanning resumes just behind the first separator, so a rejected candidate does not hide
        // a valid address later on the same line.
        line = line.substring(Colon1+1);
      }

      return macAdr;

    } // extractMacAddress()


    /**
     * Run if config command and read data in buffered stream to string.
     *
     * Run if config command given and read data in buffered stream. Return stream converted to string.
     * 
     * Delivers empty string if command does not work properly.
     *
     */
    private String RunIfConfigCommand(String netCommand)
            throws    java.io.IOException
    {
      return RunIfConfigCommand(netCommand, null);
    }

    private String RunIfConfigCommand(String netCommand, String chSet)
            throws    java.io.IOException
    {
        // Any exception while starting or reading the process, including a command that does not
        // exist, is reported on stderr and turned into an empty string. The parsers throw
        // ParseException on empty output, and that is what drives the retry chains and the file
        // fallback. Runtime.exec(String) splits the command at whitespace with no quoting, so
        // every word becomes a separate argument.
        Process p    = null;

        try {
            p = Runtime.getRuntime().exec(netCommand);

            return GetProcessOutput(p, chSet);
        }

        catch (Exception e) {
            System.err.println("Exception : " + e.getMessage());
            System.err.println("*************************************************************");
            System.err.println("**                                                         **");
            System.err.println("** getMacAddress() failed                                  **");
            System.err.println("**                                                         **");
            System.err.println("** failed to get mac address with Runtime.getRuntime().exec( " + netCommand + " )" );
            System.err.println("**                                                         **");
            System.err.println("*************************************************************");

            return "";
        }

    } // RunIfConfigCommand



    private String RunIfConfigCommand(String[] netCommand)
            throws    java.io.IOException
    {
      return RunIfConfigCommand(netCommand, null);
    }

    private String RunIfConfigCommand(String[] netCommand, String chSet)
            throws    java.io.IOException
    {
        // Each array element is passed to the process as one argument, unsplit. This lets OS/400
        // hand "system call ..." to sh in one piece. The joined cmdline appears only in the error
        // message.
        String cmdline = "";


        Process p    = null;

        for (int i=0; i < netCommand.length; i++)
          cmdline = cmdline + netCommand[i] + " ";

        try {
            p = Runtime.getRuntime().exec(netCommand);

            return GetProcessOutput(p, chSet);
        }

        catch (Exception e) {
            System.err.println("Exception : " + e.getMessage());
            System.err.println("*************************************************************");
            System.err.println("**                                                         **");
            System.err.println("** getMacAddress() failed                                  **");
            System.err.println("**                                                         **");
            System.err.println("** failed to get mac address with Runtime.getRuntime().exec( " + cmdline + " )" );
            System.err.println("**                                                         **");
            System.err.println("*************************************************************");

            return "";
        }

    } // RunIfConfigCommand

    private String GetProcessOutput(Process p, String chSet)
      throws    java.io.IOException
    {
        // With no charset given, output is decoded as Cp500 on z/OS and byte by byte everywhere
        // else.
        if (chSet == null) {
	  String osName = System.getProperty("os.name");
            if (osName.startsWith("z/OS")) {
              chSet = "Cp500";
            }
        }

        // Only standard output is read, up to end of stream. Standard error is not read and the
        // exit code is not looked at.
        if (chSet != null) {
          BufferedReader in = new BufferedReader (new InputStreamReader(p.getInputStream(), chSet));

          StringBuffer s = new StringBuffer();

          // read/write incoming data char wise
          int ic;
          while ((ic = in.read()) != -1)    // read char (-1 == EOF)
            s.append((char) ic);           // write char to stringbuffer

          String returnString = s.toString();
          in.close();
          
          return returnString;
        } else {
       
        // Each byte becomes the char with the same value (0 to 255). ASCII output therefore comes
        // through unchanged, without the platform default charset being involved.
        InputStream in = new BufferedInputStream (p.getInputStream());

        StringBuffer os = new StringBuffer();

        // read/write incoming data byte wise
        int ic;
        while ((ic = in.read()) != -1)    // read byte (-1 == EOF)
          os.append((char) ic);           // convert byte to char and write stringbuffer

        String returnString = os.toString();
        in.close();
        return returnString;
        }
    } // GetProcessOutput

    /*
     * Parsing Mac address for Linux
     *
     */
    private String linuxParseMacAddress( String data,
                                         String netCommand)
            throws    java.text.ParseException
    {
        // Returns the colon-separated address of the interface block that contains the host's IP
        // address. If the IP never appears, the first address in the output is
        // returned. Throws ParseException when no address is found or the local host cannot be
        // resolved.
        String macAddress       = null;
        String macAddressValid  = null;
        String macAddressResult = null;

        String line     = "";

        java.net.InetAddress addr;
        String host;

        try {
          //  Host IP-Address
          addr = java.net.InetAddress.getLocalHost();
          host = addr.getHostAddress();
        } catch (java.net.UnknownHostException e) {
          e.printStackTrace();
          throw new java.text.ParseException(e.getMessage(), 0);
        }

        StringTokenizer st = new StringTokenizer( data, "\n");

        // read the mac addresses line by line to return the
        // mac address belonging to our current ip address host.
        boolean hostInBlock = false;
        while (st.hasMoreTokens()) {

          String rawLine = st.nextToken();
          line     = rawLine.trim();

          // a line that is not indented starts the block of the next interface
          if (!Character.isWhitespace(rawLine.charAt(0))) {
            macAddressValid = null;
            hostInBlock = false;
          }
          // the mac address line and the line with the ip address are in the same block, in
          // either order
          hostInBlock = hostInBlock || (line.indexOf( host) >= 0);
          if ((macAddress = extractMacAddress(line, ':')) != null) {
            macAddressValid = macAddress;
          }
          if (hostInBlock && (macAddressValid != null)) {
            return macAddressValid;
          }
          // macAddressResult is set once, to the first address seen, and is the fallback when the
          // IP never matches.
          if (macAddressResult == null) {
            macAddressResult = macAddressValid;
          }
        } // while

        if (macAddressResult != null) {
          return macAddressResult;

        } else {
          // exception case: print diagnosis information
          java.text.ParseException pe = new java.text.ParseException("cannot read MAC address for " + host +
                                          " from [" + data + "]" + " using " + netCommand, 0);
          pe.printStackTrace();
          throw pe;
        }
    } // linuxParseMacAddress


    /*
     * Parsing Mac address for Tru64 Unix
     *
     */
    private String osf1ParseMacAddress( String data,
                                        String netCommand)
            throws    java.text.ParseException
    {
        String macAddress       = null;
        String macAddressValid  = null;
        String macAddressResult = null;

        String host;

        try {
          //  Host name
          host = java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException e) {
          e.printStackTrace();
          throw new java.text.ParseException(e.getMessage(), 0);
        }

        StringTokenizer st = new StringTokenizer( data, "\n");

        while (st.hasMoreTokens()) {

          String line = ( st.nextToken()).trim();

          boolean isFound = (line.indexOf( host) >= 0);
          if (isFound && (macAddressValid != null)) {
            return macAddressValid;
          }
          if ((macAddress = extractMacAddress(line, ':')) != null) {
            macAddressValid = macAddress;
          }
          if (macAddressResult == null) {
            macAddressResult = macAddressValid;
          }
        } // while

        if (macAddressResult != null) {
          return macAddressResult;
        }

        java.text.ParseException pe = new java.text.ParseException("cannot read MAC address for " + host +
                                        " from [" + data + "]" + " using " + netCommand, 0);
        pe.printStackTrace();
        throw pe;
    } // osf1ParseMacAddress



    /*
     * Parsing Mac address for Sun UNIX
     *
     */
    private String sunParseMacAddress( String data, String netCommand)
    throws    java.text.ParseException {
        // The address must be on the same line as the host name. There is no fallback to the first
        // address in the output.
        String host="";

        java.net.InetAddress addr;
                
        try {
              //    Host name
            addr =                   java.net.InetAddress.getLocalHost();
            host = addr.getHostName();
      } catch (java.net.UnknownHostException e) {
        e.printStackTrace();
        throw new java.text.ParseException(e.getMessage(), 0);
      }

        StringTokenizer st = new StringTokenizer( data, "\n");

        while (st.hasMoreTokens()) {
          String line = ( st.nextToken()).trim();

          boolean isFound = (line.indexOf( host) >= 0);
          String myMac = extractMacAddress(line, ':');

          if (isFound && (myMac != null)) {
            return myMac;
          }

          } //while

        java.text.ParseException pe = 
          new java.text.ParseException("cannot read MAC address for " + host + 
                                       " from [" + data + "]" + " using " + netCommand, 0);
        pe.printStackTrace();
        throw pe;
    } // sunParseMacAddress


    /*
     * Parsing Mac address for aix
     *
     */
    private String aixParseMacAddress( String data,
                                       String netCommand)
            throws    java.text.ParseException
    {
        // The separator is '.', and the first line with such an address wins. The host name
        // appears only in the error message.
        String host="";

        java.net.InetAddress addr;
                
        try {
              //    Host name
            addr =                   java.net.InetAddress.getLocalHost();
            host = addr.getHostName();
        } catch (java.net.UnknownHostException e) {
         e.printStackTrace();
         throw new java.text.ParseException(e.getMessage(), 0);
        }

        StringTokenizer st = new StringTokenizer( data, "\n");

        while (st.hasMoreTokens()) {
          String line = ( st.nextToken()).trim();
          String myMac = extractMacAddress(line,'.');

          if (myMac != null) {
            return myMac;
          }
        } //while

        java.text.ParseException pe = new java.text.ParseException("cannot read MAC address for " + host +
                                        " from [" + data + "]" + " using " + netCommand, 0);
        pe.printStackTrace();
        throw pe;
    } // aixParseMacAddress


    /*
     * Parsing Mac address for hpux
     *
     */
    private String hpuxParseMacAddress( String data,
                                       String netCommand)
            throws    java.text.ParseException
    {
        // Takes the text after the first "0x" on each line, trimmed. It is returned when it is
        // exactly 12 characters long. The characters themselves are not checked, and the value is
        // returned as printed, not upper-cased.
        String host="";

        java.net.InetAddress addr;
                
        try {
              //    Host name
            addr =                   java.net.InetAddress.getLocalHost();
            host = addr.getHostName();
      } catch (java.net.UnknownHostException e) {
        e.printStackTrace();
        throw new java.text.ParseException(e.getMessage(), 0);
      }

        StringTokenizer st = new StringTokenizer( data, "\n");

        while (st.hasMoreTokens()) {
          String line = ( st.nextToken()).trim();

          String macAdr = 
            line.substring(line.indexOf("0x")+2).trim();

          if(hpuxIsMacAddress(macAdr)) return macAdr;
         } //while

         java.text.ParseException pe = 
          new java.text.ParseException("cannot read MAC address for " + host + 
                                       " from [" + data + "]" + " using " + netCommand, 0);
        pe.printStackTrace();
        throw pe;
    } // hpuxParseMacAddress

    private boolean hpuxIsMacAddress( String macAdr)
    {
        if(macAdr.length() != 12) return false;
        return true;
    }



    /**
     * Parsing Mac Address for Windows Systems
     *
     */
    private String windowsParseMacAddress( String data,
                                           String netCommand)
            throws    java.text.ParseException
    {
        String macAddress        = null; // caution: mac address != hardware address
        String macAddressTemp    = null;

        // Uses '-' as the separator. A line ending in the host's IP returns the most recent
        // address seen before it. Otherwise the first address in the output is returned.
        String host="";

        java.net.InetAddress addr;
                
        try {
              //    Host IP-Address
            addr =                   java.net.InetAddress.getLocalHost();
            host = addr.getHostAddress();
      } catch (java.net.UnknownHostException e) {
        e.printStackTrace();
        throw new java.text.ParseException(e.getMessage(), 0);
      }

        StringTokenizer st = new StringTokenizer( data, "\n");

        while (st.hasMoreTokens()) {
          String line = ( st.nextToken()).trim();
          
          // This uses endsWith, not indexOf as in the Linux parser, so the IP must be the last
          // text on the trimmed line.
          if(line.endsWith(host) && macAddressTemp != null) {
            return macAddressTemp;
          }
        
          String macAddressTemp2 = extractMacAddress(line, '-');
          if (macAddressTemp2 != null) {
            macAddressTemp = macAddressTemp2;
          }
          if (macAddress == null) {
            macAddress = macAddressTemp;
          }    
        } //while
        
        if (macAddress != null) {
          return macAddress;

        } else {
         java.text.ParseException pe = 
           new java.text.ParseException("cannot read MAC address from [" + data + "]" + 
                                        " using " + netCommand, 0);
          pe.printStackTrace();
          throw pe;
        }
    } // windowsParseMacAddress
 

    private String os400ParseMacAddress( String data,
                                         String netCommand)
      throws    java.text.ParseException
    {
      // The first colon-separated address in the output wins. The host IP is resolved only for the
      // error message, but an unresolvable host still fails with ParseException.
      String host = null;

      java.net.InetAddress addr;

      try {
	  //    Host IP-Address
        addr = java.net.InetAddress.getLocalHost();
	host = addr.getHostAddress();
      } catch (java.net.UnknownHostException e) {
        e.printStackTrace();
        throw new java.text.ParseException(e.getMessage(), 0);
      }

      StringTokenizer st = new StringTokenizer( data, "\n");

      while (st.hasMoreTokens()) {
        String myLine = ( st.nextToken()).trim();
        String myMac = extractMacAddress(myLine, ':');

	if (myMac != null ) {
	  return myMac;
	}
      }

      java.text.ParseException pe = 
        new java.text.ParseException("cannot read MAC address for " + host +
	                             " from [" + data + "]" + " using " + netCommand, 0);
      pe.printStackTrace();
      throw pe;
    } // os400ParseMacAddress


    private String os390ParseMacAddress( String data,
                                         String netCommand)
            throws    java.text.ParseException
    {
      // The lookup result is discarded. Its only effect is to turn an unresolvable local host into
      // a ParseException before parsing starts.
      java.net.InetAddress addr;
                
      try {
	  //    Host IP-Address
            addr = java.net.InetAddress.getLocalHost();
            addr.getHostAddress();
      } catch (java.net.UnknownHostException e) {
        e.printStackTrace();
        throw new java.text.ParseException(e.getMessage(), 0);
      }

        StringTokenizer st = new StringTokenizer( data, "\n");

        while (st.hasMoreTokens()) {
          String myLine = ( st.nextToken()).trim();
          if (myLine.indexOf("ETHERNET: ") < 0) continue;

          // "ETHERNET: " is 10 characters long. The trimmed text after it counts only if it is
          // exactly 12 characters, and as on HP-UX only the length is checked.
          String macAdr = 
            myLine.substring(myLine.indexOf("ETHERNET: ")+10).trim();

          if(os390IsMacAddress(macAdr)) return macAdr;
        } //while

        java.text.ParseException pe = 
          new java.text.ParseException("cannot read MAC address from [" + data + "]" +
                  " using " + netCommand, 0);
        pe.printStackTrace();
        throw pe;
    } // os390ParseMacAddress


    private boolean os390IsMacAddress( String macAdr)
    {
        if (macAdr.length() != 12) return false;
        return true;
    }

      

    /*
     * Parsing Mac address - no fixed system expected!!!
     *
     */
    private String voidParseMacAddress( String data,
                                        String netCommand)
            throws    java.text.ParseException
    {
        // Used for the MAC_ADDRESS file and for unknown platforms. A line must contain both the
        // local host name and a colon-separated address.
        String host="";

        java.net.InetAddress addr;
                
        try {
              //    Host name
            addr =                   java.net.InetAddress.getLocalHost();
            host = addr.getHostName();
      } catch (java.net.UnknownHostException e) {
        e.printStackTrace();
        throw new java.text.ParseException(e.getMessage(), 0);
      }

        StringTokenizer st = new StringTokenizer( data, "\n");

        while (st.hasMoreTokens()) {
          String line = ( st.nextToken()).trim();
          
          boolean isFound = (line.indexOf( host) >= 0);
          String myMac = extractMacAddress(line, ':');
          
          if (isFound && (myMac != null)) {
            return myMac;
          }

        } //while

        java.text.ParseException pe = new java.text.ParseException("cannot read MAC address for " + host +
                                        " from [" + data + "]" + " using " + netCommand, 0);
        pe.printStackTrace();
        throw pe;
    } // voidParseMacAddress


    /**
     * Get info about the native library.
     *
     * @param  infoType info type (jpfVersion ... jpfStartTime)
     * @return the info value from the native lib, perfGotUnsatisfied if the native lib is not loaded
     */
    public int getTechInfo(int infoType) {
        // nativeOk is set only in the constructor, so an instance built with disable true always
        // answers perfGotUnsatisfied here.
        if (nativeOk) {
            return nativeInfo(infoType);
        }
        return perfGotUnsatisfied;
    } // getTechInfo()


    /**
     * Checks Java class version against jperflib version and reads
     * the infos of the native lib.
     *
     * @return always 0
     * @exception UnsatisfiedLinkError if jperflib is not loaded or has an incompatible version
     */
    public int checkNativeLayer() throws java.lang.UnsatisfiedLinkError {
        //
        // method        name must appear in each following trace statement
        //

        String method = "checkNativeLayer";

        // Every failure is an UnsatisfiedLinkError, which is an Error, so catch (Exception) blocks
        // do not intercept it. On success, the NativeLib fields hold the values reported by the
        // library.
        int returnValue     = 0;

        // if loading failed -> stop.
        if (getTechInfo(jpfVersion) == perfGotUnsatisfied) {
          // Reached when this instance has no loaded library.
          TRCERR(method + ": RequiredNativeLibVersion = " + RequiredNativeLibVersion);
          throw new java.lang.UnsatisfiedLinkError("Perf Exception: could not load native lib jperflib.");
        }

        // Check & read Versions of current JavaLib and jperflib

        for (int i = 0; i < 10; i++) {
          // Types 0 to 9 are queried although only 0 to 7 are stored. A perfGotUnsatisfied answer
          // from any of them aborts with UnsatisfiedLinkError.
          int info = getTechInfo(i);

          if (info == perfGotUnsatisfied) {
            // Libs couldn't be loaded
            throw new java.lang.UnsatisfiedLinkError("Perf Exception: could not load jperflib version.");
          }
          if (info != perfGotError) {
            TRC3(method + ": infoType = " + i + " info = " + info);

            // Fill fields with information.
            // The cases fall through, the following fields are
            // overwritten by the later info types.
            switch (i) {
            // Worked example of the fall-through. For i = 0, every field from NativeLibVersion
            // down gets the version value. For i = 1, NativeLibSystemId and every field below it
            // is overwritten, and so on down the list. After the loop each field holds the value
            // of its own info type. If that type answered perfGotError, the field keeps the value
            // of the nearest lower type that did answer. Types 8 and 9 match no case and change
            // nothing.
            case jpfVersion:      NativeLibVersion = info;
            case jpfSystemId:     NativeLibSystemId = info;
            case jpfBitsize:      NativeLibBitsize = info;
            case jpfUnicode:      NativeLibUnicode = info;
            case jpfVersionDate:  NativeLibVersionDate = info;
            case jpfReleaseNo:    NativeLibReleaseNo = info;
            case jpfThreads:      NativeLibThreads = info;
            case jpfStartTime:    NativeLibStartTime = info;
            }
        
          }

        } // for i;


        // Version mismatch between Java code and native lib?

        if(NativeLibVersion != RequiredNativeLibVersion) {
            // Error, jperflib version mismatch
            TRCERR(method + ": incompatible jperflib version");
            TRCERR(method + ": NativeLibVersion         = " + NativeLibVersion);
            TRCERR(method + ": RequiredNativeLibVersion = " + RequiredNativeLibVersion);

            TRC1("NativeLibVersion     = " + NativeLibVersion);
            TRC1("NativeLibSystemId    = " + NativeLibSystemId);
            TRC1("NativeLibBitsize     = " + NativeLibBitsize);
            TRC1("NativeLibUnicode     = " + NativeLibUnicode);
            TRC1("NativeLibVersionDate = " + NativeLibVersionDate);
            TRC1("NativeLibReleaseNo   = " + NativeLibReleaseNo);
            TRC1("NativeLibThreads     = " + NativeLibThreads);
            TRC1("NativeLibStartTime   = " + NativeLibStartTime);

            TRCERR(method + ": throw PerfException: incompatible jperflib version");

            throw new UnsatisfiedLinkError("Perf Exception: incompatible jperflib version. loaded " +
                                           NativeLibVersion + " required " + RequiredNativeLibVersion);
        }

        return returnValue;
    } // checkNativeLayer


    public String[] getNativeVersionText() throws PerfException {
        // make sure that checkNativeLayer was executed
        checkNativeLayer();

        // There are 15 slots, of which the 10 below are filled. The rest stay null, and readers
        // stop at the first null.
        String e[] = new String[15];

        int textCounter = 0;              // string array counter


        if (NativeLibVersion  == RequiredNativeLibVersion) {
            e[textCounter++] = "Native Lib Version Check = OK";
        } else {
            e[textCounter++] = "Native Lib Version Check = FAILED";
        }

        e[textCounter++] = "RequiredNativeLibVersion = " + RequiredNativeLibVersion;
        e[textCounter++] = "NativeLibVersion         = " + NativeLibVersion;
        e[textCounter++] = "NativeLibSystemId        = " + NativeLibSystemId;
        e[textCounter++] = "NativeLibBitsize         = " + NativeLibBitsize;
        e[textCounter++] = "NativeLibUnicode         = " + NativeLibUnicode;
        e[textCounter++] = "NativeLibVersionDate     = " + NativeLibVersionDate;
        e[textCounter++] = "NativeLibReleaseNo       = " + NativeLibReleaseNo;
        e[textCounter++] = "NativeLibThreads         = " + NativeLibThreads;
        e[textCounter++] = "NativeLibStartTime       = " + NativeLibStartTime;

        return e;
    } // getNativeVersionText

    private native int nativeInfo(int infoType);

    private native int init();

    public native long getStampUs();
    public native long getDeltaUs(long start);
    public native long getDelta2Us(long start, long stop);
    public native long elapsed();
    public native long cpuTimeUs();

    /**
     * Get CPU time for process
     *
     *  @return cumulated CPU time for all threads in this process in us
     */
    public native long processCpuTimeUs();

    /**
     * Get CPU time per thread support
     *
     *  @return true if CPU time is covered per thread, else false (CPU time per process).
     */
    public native boolean cpuTimePerThread();

    /*
     * Main part to test all functions
     */
    public static void main( String[] args) {

      // Options must match exactly. Any unrecognised word switches on -all.
      boolean test = false;
      String testString = null;
      boolean all     = false;
      boolean version = false;
      boolean mac     = false;
      boolean time    = false;
      boolean noNative = false;
      boolean help=false;
      boolean experthelp=false;

      String macSys = null; // Simulate system for MAC address
      String macCmd = null; // simulate command for MAC address

      // Terminal Output
      System.out.println("PerfTimes Version: " + PerfTimesVersion);

      // Argument Analysis
      if( args.length == 0) {
        // Without arguments, only the version line is printed.
        return;
      }

      for (int i=0; i < args.length; i++) {

        if ( args[i].compareTo("-version") == 0) {
          version = true;
        }
        else if ( args[i].compareTo("-time") == 0) {
          time = true;
        }
        else if ( args[i].compareTo("-mac") == 0) {
          mac = true;
        }
        else if ( args[i].compareTo("-all") == 0) {
          all = true;
        }
        else if ( args[i].compareTo("-nonative") == 0) {
          noNative = true;
        }
        else if ( args[i].compareTo("-help") == 0) {
          help=true;
        }
        else if ( args[i].compareTo("-experthelp") == 0) {
          experthelp=true;
        }
        else if ( args[i].compareTo("-test") == 0) { // mac address parsing for string
          // -test takes the next argument, even one starting with '-'; as the last argument it is
          // ignored.
          test = i + 1 < args.length;
          if (test) testString = args[++i];
        }
        else if ( args[i].compareTo("-macsys") == 0) {
          // The next argument is taken only when it exists and does not start with '-'. Otherwise
          // the option is ignored.
          if (i + 1 < args.length && args[i+1].charAt(0) != '-') {
            macSys = args[++i];
          }
        }
        else if ( args[i].compareTo("-maccmd") == 0) {
          if (i + 1 < args.length && args[i+1].charAt(0) != '-') {
            macCmd = args[++i];
          }
        }
        else {
          // Defaults: Show all
          all = true;
        }

      } // for

      if(help) {
        System.out.println("PerfTimes - high precision usec time measurement");
        System.out.println("");
        System.out.println("Options:");
        System.out.println("-time      check time measurement methods");
        System.out.println("-mac       get MAC address");
        System.out.println("-all       check all functions");
        System.out.println("-nonative  stop before loading native lib");
        System.out.println("-help      print this help text");
      }

      if(experthelp) {
        System.out.println("- test    <string>  test mac address parsing for <string>");
        System.out.println("- macsys  <os>      test mac address for <os> = [Windows, AIX, ...]");
        System.out.println("- maccmd  <cmd>     test mac address cor command <cmd> = [ipconfig, cat < file>, ...] ");
        System.out.println("- experthelp        print this help text");
      }

      // Creation of PerfTimes Instance

      try {
        // This first instance loads no native code, so -test and the MAC lookup below also work
        // where jperflib is missing.
        PerfTimes perfTimes = new PerfTimes(true);

        if(test) {
          System.out.println( "extractMacAddress(" + testString + ") : " 
                              + " sep ':' <" + perfTimes.extractMacAddress( testString, ':') + ">"
                              + "  sep '-' <" + perfTimes.extractMacAddress( testString, '-') + ">") ;
          System.exit(0);
        }
                
        // Network information (nonnative)

        if (mac || all) {
          try {
            System.out.println();
            System.out.println("Network info, native lib not loaded");

            System.out.println("  Operating System: " + System.getProperty("os.name"));
            System.out.println("  Hostname........: " + java.net.InetAddress.getLocalHost().getHostName());
            System.out.println("  IP-Address......: " + java.net.InetAddress.getLocalHost().getHostAddress());
            System.out.println("  MAC Address.....: " + perfTimes.getMacAddress(macSys, macCmd));
          }
          catch (Throwable e) {
            e.printStackTrace();
          }
        }

        // exit if -nonative was given
        if(noNative) {
          // Exits before the native library is touched.
          System.exit(0);
        }

        // construct PerfTimes instance with native lib after the network info.

        perfTimes = new PerfTimes();

        // Version

        if (version || all) {
          // getNativeVersionText re-runs checkNativeLayer. Its UnsatisfiedLinkError is not caught
          // by the handlers at the end of main.
          String v[] = perfTimes.getNativeVersionText();

          System.out.println();
          System.out.println("PerfTimes: Check Native Lib");
          System.out.println();

          for (int i=0; i < v.length; i++)
          {
            if (v[i] == null) break;
            System.out.println(v[i]);
          }

        }

        // Time Checking

        if (time || all) {
          long now1= 0;
          long now2= 0;

          long t4Delta =0;

          System.out.println();
          System.out.println("Time measurement: Overhead");
          System.out.println();

          // Delta Measurement
          now1    = perfTimes.getStampUs();
          t4Delta =  perfTimes.getDeltaUs( now1);
          System.out.println("getStampUs, getDeltaUs     : " + t4Delta + "us");

          // same as above, to see cache effect
          now1    = perfTimes.getStampUs();
          t4Delta =  perfTimes.getDeltaUs( now1);
          System.out.println("getStampUs, getDeltaUs     : " + t4Delta + "us");

          // Measuring the time between 2 results of now()
          now2    =  perfTimes.getStampUs();
          t4Delta =  perfTimes.getDelta2Us( now2, perfTimes.getStampUs());
          System.out.println("getStampUs 2x, getDelta2Us : " + t4Delta + "us");

          now2    =  perfTimes.getStampUs();
          t4Delta =  perfTimes.getDelta2Us( now2, perfTimes.getStampUs());
          System.out.println("getStampUs 2x, getDelta2Us : " + t4Delta + "us");

          // Measuring the time between 2 results of now()
          now2    =  perfTimes.elapsed();
          t4Delta =  perfTimes.getDelta2Us( now2, perfTimes.elapsed());
          System.out.println("elapsed 2x, getDelta2Us    : " + t4Delta + "us");

          now2    =  perfTimes.elapsed();
          t4Delta =  perfTimes.getDelta2Us( now2, perfTimes.elapsed());
          System.out.println("elapsed 2x, getDelta2Us    : " + t4Delta + "us");

          // Messure time between 2 calls to cpuTimeUs()
          now2    =  perfTimes.cpuTimeUs();
          t4Delta =  perfTimes.getDelta2Us( now2, perfTimes.cpuTimeUs());
          System.out.println("cpu 2x, getDelta2Us        : " + t4Delta + "us");

          // double time measurement for overhead of
          // System.currentTimeMillis()

          long jst1 = perfTimes.elapsed();
          long jst2 = System.currentTimeMillis(); // not used

          jst2    = perfTimes.getDelta2Us( jst1, perfTimes.elapsed());
          System.out.println("System.currentTimeMillis() : " + jst2 + "us (elapsed())");

          jst1 = perfTimes.elapsed();
          jst2 = System.currentTimeMillis(); // not used

          jst2    = perfTimes.getDelta2Us( jst1, perfTimes.elapsed());
          System.out.println("System.currentTimeMillis() : " + jst2 + "us (elapsed())");

          // 'cause Delta to an Entry from
          // System.currentTimeMillis() doesn't work:
          now1 = perfTimes.getStampUs();
          jst1 = System.currentTimeMillis();

          t4Delta =  perfTimes.getDeltaUs( now1);
          System.out.println("System.currentTimeMillis() : " + t4Delta + "us (getStampUs())");


          System.out.println("");

          // -------

          long ticks;


          System.out.println("Time accuracy: polling time for 100ms");
          System.out.println("");


          // currentTimeMillis().
          // Align to next 100ms tick or else the first measurement
          // is too short.
          long TimeMillisNow, TimeMillisTarget, TimeMillisNext;
          // currentTimeMillis() / 100 changes every 100 ms. For example, at 12345 ms the value is
          // 123, and the wait ends at 12400 ms when it becomes 124.
          TimeMillisNow = System.currentTimeMillis() / 100;

          while (true) {
            TimeMillisTarget = System.currentTimeMillis() / 100;
            if ( ( TimeMillisTarget != TimeMillisNow )  ) break;
          } // while.

          for (int i=0; i < 3; i++) {

            TimeMillisNow = System.currentTimeMillis() / 100;

            // Wait until the tick we are aligning to has passed, then continue
            while (true) {
              TimeMillisTarget = System.currentTimeMillis() / 100;
              if ( ( TimeMillisTarget != TimeMillisNow )  ) break;
            } // while.

            // The stamp is taken right after a boundary and the next boundary is 100 ms later. The
            // expected delta is therefore 100000 us, and the printed difference is the deviation
            // from it.
            now1 = perfTimes.getStampUs();

            while (true) {
              // detect change
              TimeMillisNext = System.currentTimeMillis() / 100;
              // STOP
              if ( ( TimeMillisNext != TimeMillisTarget )  ) break;
            } // while.

            t4Delta = perfTimes.getDeltaUs( now1);

            System.out.println("100 milliseconds, getStampUs : " + t4Delta + "us"
                               +  " (difference " + (t4Delta-100000L) + "us)");
          } // for

          for (int i=0; i < 3; i++) {

            TimeMillisNow = System.currentTimeMillis() / 100;

            // Wait until the tick we are aligning to has passed, then continue
            while (true) {
              TimeMillisTarget = System.currentTimeMillis() / 100;
              if ( ( TimeMillisTarget != TimeMillisNow )  ) break;
            } // while.

            now1 = perfTimes.elapsed();

            while (true) {
              // detect change
              TimeMillisNext = System.currentTimeMillis() / 100;
              // STOP
              if ( ( TimeMillisNext != TimeMillisTarget )  ) break;
            } // while.

            t4Delta = perfTimes.getDelta2Us( now1, perfTimes.elapsed());

            System.out.println("100 milliseconds, elapsed    : " + t4Delta + "us"
                               +  " (difference " + (t4Delta-100000L) + "us)");
          } // for

          for (int i=0; i < 3; i++) {

            TimeMillisNow = System.currentTimeMillis() / 100;

            // Wait until the tick we are aligning to has passed, then continue
            while (true) {
              TimeMillisTarget = System.currentTimeMillis() / 100;
              if ( ( TimeMillisTarget != TimeMillisNow )  ) break;
            } // while.

            now1 = perfTimes.cpuTimeUs();

            while (true) {
              // detect change
              TimeMillisNext = System.currentTimeMillis() / 100;
              // STOP
              if ( ( TimeMillisNext != TimeMillisTarget )  ) break;
            } // while.

            // The wait is a busy poll, so about 100 ms of CPU is expected. Raw cpuTimeUs values
            // are subtracted directly, and the printed "difference" equals the delta itself.
            t4Delta = perfTimes.cpuTimeUs() - now1;

            System.out.println("100 milliseconds, cpu        : " + t4Delta + "us"
                               +  " (difference " + (t4Delta-0) + "us)");
          } // for


          // who is faster? Hardware, Windows Timer or Java Time?

          System.out.println("");

          ticks    = 0;

          long t5_1 = 0L;
          long t5_2 = 0L;
          long t5_3 = 0L;
          long t5_4 = 0L;
          long t5_5 = 0L;
          long t5_6 = 0L;

          // Three reads leave the last value in t5_1. Each of the five loops below polls until the
          // clock moves, so each printed gap is one observed clock step. ticks counts the polls
          // that saw no change, summed over all five loops.
          for (int i=0; i<3 ; i++) {
            t5_1 = System.currentTimeMillis();
          }
          while(true) { // tick->Boundary

            t5_2 =  System.currentTimeMillis();
            if (t5_2 != t5_1) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_3 =  System.currentTimeMillis();
            if (t5_3 != t5_2) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_4 =  System.currentTimeMillis();
            if (t5_4 != t5_3) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_5 =  System.currentTimeMillis();
            if (t5_5 != t5_4) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_6 =  System.currentTimeMillis();
            if (t5_6 != t5_5) break;
            ticks++;
          }

          System.out.println("Resolution of System.currentTimeMillis()   : " + (t5_2 - t5_1) + "ms "
                             + (t5_3 - t5_2) + "ms "
                             + (t5_4 - t5_3) + "ms "
                             + (t5_5 - t5_4) + "ms "
                             + (t5_6 - t5_5) + "ms"
                             + " (" + ticks + ")"
                             );

          ticks    = 0;

          t5_2 =  0L;
          t5_3 =  0L;
          t5_4 =  0L;
          t5_5 =  0L;
          t5_6 =  0L;

          for (int i=0; i<3 ; i++) {
            t5_1 =  perfTimes.getStampUs();
          }
          while(true) { // tick->Boundary

            t5_2 =  perfTimes.getStampUs();
            if (t5_2 != t5_1) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_3 =  perfTimes.getStampUs();
            if (t5_3 != t5_2) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_4 =  perfTimes.getStampUs();
            if (t5_4 != t5_3) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_5 =  perfTimes.getStampUs();
            if (t5_5 != t5_4) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_6 =  perfTimes.getStampUs();
            if (t5_6 != t5_5) break;
            ticks++;
          }

          // getStampUs values are compared through getDelta2Us, while the other clocks use plain
          // subtraction.
          System.out.println("Resolution of perfTimes.getStampUs() :       " + (perfTimes.getDelta2Us( t5_1, t5_2)) + "us "
                             + (perfTimes.getDelta2Us( t5_2, t5_3)) + "us "
                             + (perfTimes.getDelta2Us( t5_3, t5_4)) + "us "
                             + (perfTimes.getDelta2Us( t5_4, t5_5)) + "us "
                             + (perfTimes.getDelta2Us( t5_5, t5_6)) + "us"
                             + " (" + ticks + ")"
                             );

          ticks    = 0;

          t5_2 =  0L;
          t5_3 =  0L;
          t5_4 =  0L;
          t5_5 =  0L;
          t5_6 =  0L;

          for (int i=0; i<3 ; i++) {
            t5_1 =  perfTimes.elapsed();
          }
          while(true) { // tick->Boundary

            t5_2 =  perfTimes.elapsed();
            if (t5_2 != t5_1) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_3 =  perfTimes.elapsed();
            if (t5_3 != t5_2) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_4 =  perfTimes.elapsed();
            if (t5_4 != t5_3) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_5 =  perfTimes.elapsed();
            if (t5_5 != t5_4) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_6 =  perfTimes.elapsed();
            if (t5_6 != t5_5) break;
            ticks++;
          }

          System.out.println("Resolution of perfTimes.elapsed() :          " + (t5_2 - t5_1) + "us "
                             + (t5_3 - t5_2) + "us "
                             + (t5_4 - t5_3) + "us "
                             + (t5_5 - t5_4) + "us "
                             + (t5_6 - t5_5) + "us"
                             + " (" + ticks + ")"
                             );

          // CPU
          ticks    = 0;

          t5_2 =  0L;
          t5_3 =  0L;
          t5_4 =  0L;
          t5_5 =  0L;
          t5_6 =  0L;

          for (int i=0; i<3 ; i++) {
            t5_1 =  perfTimes.cpuTimeUs();
          }
          while(true) { // tick->Boundary

            t5_2 =  perfTimes.cpuTimeUs();
            if (t5_2 != t5_1) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_3 =  perfTimes.cpuTimeUs();
            if (t5_3 != t5_2) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_4 =  perfTimes.cpuTimeUs();
            if (t5_4 != t5_3) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_5 =  perfTimes.cpuTimeUs();
            if (t5_5 != t5_4) break;
            ticks++;
          }

          while(true) { // tick->Boundary

            t5_6 =  perfTimes.cpuTimeUs();
            if (t5_6 != t5_5) break;
            ticks++;
          }

          System.out.println("Resolution of perfTimes.cpuTimeUs() :        " + (t5_2 - t5_1) + "us "
                             + (t5_3 - t5_2) + "us "
                             + (t5_4 - t5_3) + "us "
                             + (t5_5 - t5_4) + "us "
                             + (t5_6 - t5_5) + "us"
                             + " (" + ticks + ")"
                             );

          // END CPU TIME PARAS


          // -------
          System.out.println("");
          if (perfTimes.cpuTimePerThread()) {
            System.out.println("Platform provides CPU time per thread");
          } else {
            System.out.println("Platform provides CPU time per process");
          }

          // cpu time resolution check

          long cpt1;
          long cpt2;

          // wait until cpu time changes

          long cpu = perfTimes.cpuTimeUs();

          while(true) {
            long next_cpu = perfTimes.cpuTimeUs();
            if (next_cpu != cpu)
              break;
          } // sync.

          for (int i=0; i<3 ; i++) {

           long prev_cpu =  perfTimes.cpuTimeUs();

           while(true) {
             long next_cpu = perfTimes.cpuTimeUs();
             if (next_cpu != prev_cpu)
               break;
           } // sync.

           cpu =  perfTimes.cpuTimeUs();

            System.out.println("cpu time granularity         : abs = " + cpu
                            +  "us (difference " + (cpu-prev_cpu) + "us)");
          }

          // cpu time consumption in 1 s

          System.out.println("");

          Thread[]  arrayOfThreads= new Thread[8];

          // Seconds are aligned the same way as the 100 ms ticks above, so each measurement spans
          // one whole second.
          long time1 = (System.currentTimeMillis() / 1000L); // resides in one sec period


          // wait until a new second begins
          while(true) {
            // detect change
            long time2 = (System.currentTimeMillis() / 1000L);
            // STOP
            if ( ( time2 != time1 )  ) break;
          } // while.



          // Iteration i measures while i worker threads are running, plus main's own polling,
          // hence the printed count i+1. Each worker busy-loops for about 10 s (see run()), so
          // earlier workers are still busy during later measurements.
          for (int i=0; i < 8 ; i++) {

            long time2 = (System.currentTimeMillis() / 1000L);
            // get first value from cpuTimeUs()
            cpt1 =  perfTimes.cpuTimeUs();

            // wait until 1s is gone
            while(true) {
              // detect change
              long time3 = (System.currentTimeMillis() / 1000L);
              // STOP
              if ( ( time3 != time2 )  ) break;
            } // while.

            // get second value from cpuTimeUs()
            cpt2 = perfTimes.cpuTimeUs();

            System.out.println("cpu time per thread consumed in 1 s     : " + (cpt2 - cpt1) + "us."
                               + "  Nr of busy concurrent threads : " + (i+1));

            // start one more busy thread for the next measurement

            arrayOfThreads[i] = new PerfTimes();
            // Creating another PerfTimes takes PerfSync.o but does not reload the library, because
            // InitDone is already set.
            arrayOfThreads[i].start();


          } // for i;

          // wait until all new threads have done their job
          boolean ok;

          // Polls every 100 ms until every started worker has left run(). The static Thread.sleep
          // can throw InterruptedException, which is handled at the end of main.
          do {
            ok = true;
            for (int i=0; i < 8 ; i++) {
              if (arrayOfThreads[i] != null && arrayOfThreads[i].isAlive())
                ok = false;
            }
            sleep(100);
          } while (!ok);


          // ==========================

          // cpu time resolution check for processCpuTimeUs()

          System.out.println("");

          // wait until process cpu time changes

          long cpuR = perfTimes.processCpuTimeUs();

          while(true) {
            long next_cpu = perfTimes.processCpuTimeUs();
            if (next_cpu != cpuR)
              break;
          } // sync.

          for (int i=0; i<3 ; i++) {

           long prev_cpuR =  perfTimes.processCpuTimeUs();

           while(true) {
             long next_cpu = perfTimes.processCpuTimeUs();
             if (next_cpu != prev_cpuR)
               break;
           } // sync.

           cpuR =  perfTimes.processCpuTimeUs();

            System.out.println("process cpu time granularity         : abs = " + cpuR
                            +  "us (difference " + (cpuR-prev_cpuR) + "us)");
          }

          // cpu time consumption in 1 s

          System.out.println("");

          // start at the next second or else the first check
          // shows inflated CPU times
          long cpt3;
          long cpt4;
          long time4;

          time1 = (System.currentTimeMillis() / 1000L);

          // wait until a new second begins
          while(true) {
            // detect change
            time4 = (System.currentTimeMillis() / 1000L);
            // STOP
            if ( ( time4 != time1 )  ) break;
          } // while.

          // Same schedule as the per-thread round, but with processCpuTimeUs(). The thread array
          // is reused and fresh workers are started.
          for (int i=0; i < 8 ; i++) {

            time1 = (System.currentTimeMillis() / 1000L);
            // get first value from processCpuTimeUs()
            cpt3  = perfTimes.processCpuTimeUs();

            // wait until 1s is gone
            while(true) {
              // detect change
              time4 = (System.currentTimeMillis() / 1000L);
              // STOP
              if ( ( time4 != time1 )  ) break;
            } // while.

            // get second value from processCpuTimeUs()
            cpt4 = perfTimes.processCpuTimeUs();

            System.out.println("process cpu time consumed in 1 s     : " + (cpt4 - cpt3) + "us."
                               + "  Nr of busy concurrent threads : " + (i+1));

            // start one more busy thread for the next measurement

            arrayOfThreads[i] = new PerfTimes();
            arrayOfThreads[i].start();

          } // for i;

          // wait until all new threads have done their job

          do {
            ok = true;
            for (int i=0; i < 8 ; i++) {
              if (arrayOfThreads[i] != null && arrayOfThreads[i].isAlive())
                ok = false;
            }
            sleep(100);
          } while (!ok);


          // polling vs. sleep()

          System.out.println("");
          System.out.println("Time accuracy: sleep(100ms)");
          System.out.println("");

          for (int i=0; i < 3; i++) {

            now1 = perfTimes.getStampUs();

            Thread.sleep(100); // the time to be measured

            t4Delta = perfTimes.getDeltaUs( now1);

            System.out.println("Thread.sleep(100), getStampUs : " + t4Delta + "us"
                               +  " (difference " + (t4Delta-100000L) + "us)");
          } // for

          for (int i=0; i < 3; i++) {

            now1 = perfTimes.elapsed();

            Thread.sleep(100); // the time to be measured

            now2 = perfTimes.elapsed();

            t4Delta = perfTimes.getDelta2Us( now1, now2);

            System.out.println("Thread.sleep(100), elapsed    : " + t4Delta + "us"
                               +  " (difference " + (t4Delta-100000L) + "us)");
          } // for

          System.out.println("");

          // --------
          // putting all times together

          long time7 = 0L;
          long time8 = 0L;

          time7 = perfTimes.getStampUs();
          time8 = perfTimes.elapsed();
          // Milliseconds are scaled to microseconds to print next to the two native clocks, for
          // example 1500 ms as 1500000 us.
          now2  = System.currentTimeMillis() * 1000L;

          System.out.println("Time via perfTimes.getStampUs()     : "  + time7 + "us");
          System.out.println("Time via perfTimes.elapsed()        : "  + time8 + "us");
          System.out.println("Time via System.currentTimeMillis() : "  + now2  + "us");

          // ------

        } // all | time

        // Network Information:

        if (mac || all) {

          try {
            System.out.println();
            System.out.println("Network infos");

            System.out.println("  Operating System: " + System.getProperty("os.name"));
            System.out.println("  Hostname........: " + java.net.InetAddress.getLocalHost().getHostName());
            System.out.println("  IP-Address......: " + java.net.InetAddress.getLocalHost().getHostAddress());
            System.out.println("  MAC Address.....: " + perfTimes.getMacAddress(macSys, macCmd));
          }
          catch (Throwable e) {
            e.printStackTrace();
          }
        }
      }

      catch (InterruptedException e) {

        e.printStackTrace();
      }

      catch (Exception e) {

        System.out.println("Exception : " + e.getMessage());

      }

    } // main

    /*
     * Busy loops for 10 full seconds to consume cpu time.
     */
    public void run() {

      // Busy-loops through 10 changes of the whole second, so it runs 9 to 10 s depending on where
      // in a second it starts. For example, if started 0.3 s past a second, it stops 9.7 s later.
      try {
        long t1, t2;

        for (int i=0; i<10; i++) {
          // detect change of full seconds
          t1 = ( System.currentTimeMillis() / 1000L);
          do {
            // detect change of full seconds
            t2 = (System.currentTimeMillis() / 1000L);
          } while ( ( t2 == t1 )  ); // while.
        } // for

      } // try

      catch (Exception e) {

        e.printStackTrace();
      }


    } // run()

} // class PerfTimes
