/*
 * Runs an interactive console session for exercising shared-memory administration objects by hand:
 * threads, caches, access points, applications, EJBs, EJB sessions, remote object connections and
 * web sessions. The constructor sets up one list per object kind and stays in mainLoop until the
 * user quits, after which the process exits. mainLoop reads a letter that selects a submenu
 * method. Each submenu then reads further letters and arguments, and either adds objects to the
 * lists or calls methods on an entry chosen by index. All of them consume input from the shared
 * field cmd, so several steps can be typed ahead on one line, and the helpers prompt only once cmd
 * has run out.
 */
package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.NodeState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Constructing an instance runs the whole session and then ends the JVM, so the constructor never
 * returns normally.
 */
public class ShmTest {
    
    /**
     * Shared monitor for the print helpers, so that prompts, lines and stack traces from different
     * threads are written whole. It is static because the helpers and the shutdown methods are
     * static, but it is assigned only in the constructor.
     */
    static Object printLock;
    
    /**
     * Console reader over System.in; every prompt in the class reads one full line from it.
     */
    BufferedReader in;
    /**
     * Each list below holds the objects one submenu works on, addressed by list position as shown
     * by its [l]ist command. A delete shifts every later entry down by one, so indices printed
     * earlier go stale.
     */
    ArrayList<ShmThread> allThreads;
    ArrayList<ShmCache> allCaches;
    ArrayList<ShmAccessPoint> allAccessPoints;
    ArrayList<ShmApplication> allApplications;
    /**
     * Grows only through the application submenu's add-ejb command and is read by both the EJB and
     * EJB session submenus, so an EJB session needs an application with an EJB first.
     */
    ArrayList<ShmEjb> allEjbs;
    ArrayList<ShmEjbSession> allEjbSessions;
    ArrayList<ShmRemoteObjectConnection> allRoConnections;
    /**
     * Filled from lookups ([f]ind and [g]et all) rather than by constructing sessions here.
     */
    ArrayList<ShmWebSession> allWebSessions;
    
    /**
     * Unconsumed rest of the current input line, shared by every method: each step strips the
     * characters it used, and a method prompts for a new line only when cmd is empty. For example,
     * typing tn at cmd> enters the thread submenu with cmd = "n", which creates a thread without
     * another prompt.
     */
    String cmd;
    
    private String threadMenu = "Thread       : [l]ist, [n]ew, [d]elete, [s]tore, [c]lean, set [e]lement, [p]rint\n";
    /**
     * Letters accepted by doThread, including q. A letter missing here is rejected before the
     * switch, so this string, the menu text and the switch cases must change together. '?' is not
     * listed and is handled by the rejection branch, which prints the menu; the other key strings
     * follow the same pattern.
     */
    private String threadKeys = "qlndscep";
    private String cacheMenu = "Cache        : [l]ist, [n]ew, [d]elete, [u]pdate shared, on[P]ut, on[M]odify, on[R]emove, on[E]vict, onN[o]tify, on[G]et \n";
    private String cacheKeys = "qlndupmreog";
    private String accessPointMenu = "AccessPoint  : [l]ist, [n]ew, [d]elete, [g]etAll\n";
    private String accessPointKeys = "qlndg";
    private String applicationMenu = "Application  : [l]ist, [n]ew, [f]ind alias, [d]elete, add [a]lias, add [e]jb, [s]tart, s[t]op\n";
    private String applicationKeys = "qlnfdaest";
    private String ejbMenu = "EJB          : [l]ist, [d]elete\n";
    private String ejbKeys = "qld";
    private String ejbSessionMenu = "EjbSession   : [l]ist, [f]ind, [d]elete, [s]tart request, [e]nd request, [o]rphans\n";
    private String ejbSessionKeys = "qlfdseo";
    private String roConnectionMenu = "RoConnection : [l]ist, [n]ew, [d]elete, set [i]mpls, set [s]tubs\n";
    private String roConnectionKeys = "qlndis";
    String webSessionMenu = "WebSession   : [l]ist, [f]ind, [g]et all, [c]lose, detac[h], [d]elete ref, l[o]ad, [s]tore, se[t] field, [a]ctivate, d[e]activate\n";
    String webSessionKeys = "qlfgchdosaet";
    
    /**
     * The lists must exist before mainLoop runs, since every submenu reads them. Any exception
     * that escapes mainLoop is printed, and the process is then ended.
     */
    ShmTest(){
        printLock = new Object();
        allThreads = new ArrayList<ShmThread>();
        allCaches = new ArrayList<ShmCache>();
        allAccessPoints = new ArrayList<ShmAccessPoint>();
        allApplications = new ArrayList<ShmApplication>();
        allEjbs = new ArrayList<ShmEjb>();
        allEjbSessions = new ArrayList<ShmEjbSession>();
        allRoConnections = new ArrayList<ShmRemoteObjectConnection>();
        allWebSessions = new ArrayList<ShmWebSession>();
        try {
            in = new BufferedReader(new InputStreamReader(System.in));
            println("Shm administration manual tests\n========================================");
            mainLoop();
        } catch(Exception ex) {
            print(ex);
        }
        System.exit(0);
    }
    
    /**
     * All three helpers lock printLock, so output from different threads does not interleave
     * mid-message.
     */
    private static void print(String text) {
        synchronized (printLock) {
            System.out.print(text);
		}
    }
    private static void println(String line) {
        synchronized (printLock) {
            System.out.println(line);
		}
    }
    /**
     * The stack trace goes to System.err, under the same lock as normal output.
     */
    private static void print(Exception ex) {
        synchronized (printLock) {
             ex.printStackTrace();
		}
    }

    
    /**
     * Returns an integer in 0..max, taken from the rest of cmd if any is left, otherwise from a
     * prompt. An empty reply returns -1, which every caller treats as cancel. Integer.decode
     * accepts decimal, 0x or # hex and leading-zero octal, so with max 31, 0x1F gives 31 and 010
     * gives 8. The whole remainder of cmd is parsed, so d2 in the thread submenu picks index 2. A
     * bad format or out-of-range value clears cmd and asks again.
     */
    int getIndex(String what, int max) throws IOException {
        int idx;
        for (;;) {
        if (cmd.length() < 1) { print(what + " [0.." + max + "]> "); cmd = in.readLine(); if (cmd.length() < 1) return -1; }
        try {
            idx = Integer.decode(cmd).intValue();
        } catch(NumberFormatException nfe) {
            println("bad value format in \"" + cmd + "\", try again...");
            cmd = "";
            continue;
        }
        if (idx < 0 || idx > max) { println("value " + idx + " is out of range, try again..."); cmd=""; continue; }
        // Consumes the input, so the caller's next read prompts afresh.
        cmd = "";
        return idx;
        }
    }
    
    
    /**
     * Parses a yes/no answer from the front of cmd and leaves the remainder in cmd for the next
     * read. The whole words true, yes, false and no are tried before single letters, so yes1 gives
     * true with cmd = "1" rather than stopping after y with "es1" left. The letters y, j and 1
     * mean true; n and 0 mean false. Unlike getIndex there is no cancel: an empty reply just
     * prompts again.
     */
    boolean getBool(String what) throws IOException {
        char cc;
        for (;;) {
        // Only a line read here is lowercased; text left over in cmd from an earlier line is
        // matched as it stands.
        if (cmd.length() < 1) { print(what + " [bool]> "); cmd = in.readLine().toLowerCase(); }
        if (cmd.length() < 1) continue;
        if      (cmd.startsWith("true")) { cmd = cmd.substring(4); return true; }
        else if (cmd.startsWith("yes"))  { cmd = cmd.substring(3); return true; }
        else if (cmd.startsWith("false")){ cmd = cmd.substring(5); return false; }
        else if (cmd.startsWith("no"))   { cmd = cmd.substring(2); return false; }
        cc = cmd.charAt(0);
        if      (cc == 'y' || cc == 'j' || cc == '1') { cmd = cmd.substring(1); return true; }
        else if (cc == 'n'              || cc == '0') { cmd = cmd.substring(1); return false; }
        println("bad boolean value in \"" + cmd + "\", try again...");
        cmd = "";
        }
    }

    
    /**
     * Runs the thread submenu until an empty line, which returns true and goes back to the main
     * menu, or q, which returns false and ends the whole program. n and l need no index. Every
     * other accepted letter falls to the default branch, which reads an index first and then
     * dispatches a second switch on the same letter.
     */
    boolean doThread() throws Exception {
        int idx=-1, len;
        for (;;) {
        if (cmd.length() < 1) { print("thread> "); cmd = in.readLine(); if (cmd.length() < 1) return true; }
        char cc = Character.toLowerCase(cmd.charAt(0));
        if (threadKeys.indexOf(cc) < 0) {
            if (cc == '?')
                 println("\n"+threadMenu+"Q - quit");
            else println("unknown thread command: "+cc);
            cmd = "";
            continue;
        }
        // Drops the command letter; whatever follows on the line becomes the argument text for the
        // index or value prompts.
        cmd = cmd.substring(1);
        switch(cc) {
        case 'q':
            cmd = "";
            return false;
            
        case 'n':
            ShmThread newThread = new ShmThread();
            allThreads.add(newThread);
            println("new thread created ("+allThreads.size()+" threads now)");
            cmd = "";
            continue;
            
	    case 'l':
    		if ((len = allThreads.size()) < 1) {
				println("thread array is empty.");
				cmd = "";
				continue;
			}
            for (idx = 0; idx < len; idx++) println("thread "+idx+" is "+allThreads.get(idx));
            cmd = "";
            continue;
            
        default:
    		// Commands that act on one thread need a non-empty list. An empty reply to the index
    		// prompt restarts this loop at the thread> prompt.
    		if ((len = allThreads.size()) < 1) {
				println("thread array is empty.");
				cmd = "";
				continue;
			}
    		if ((idx = getIndex("thread index", len-1)) < 0) continue;
        }
        ShmThread theThread = allThreads.get(idx);
        switch(cc) {
        case 'd':
            // If close() throws, the exception reaches mainLoop with the entry already gone from
            // the list.
            allThreads.remove(idx);
            theThread.close();
            println("thread " + idx + " removed.");
            break;
            
        case 's':
            theThread.store();
            println("thread " + idx + " stored.");
            break;
            
        case 'c':
            theThread.clean();
            println("thread " + idx + " cleaned.");
            break;
            
        // Field editor loop: each line is a field letter followed by the value, so pmyPool sets
        // the pool name to myPool. A bare letter prompts for the value, where an empty reply sets
        // an empty string, and an empty line leaves the editor.
        case 'e':
            for (;;) {
            print("field ([p]ool/[c]lass/th[r]ead/[t]ask/[s]ubtask/[u]ser)> ");
            cmd = in.readLine();
            if (cmd.length() < 1) break;
            cc = Character.toLowerCase(cmd.charAt(0));
            if ("pcrtsu".indexOf(cc) < 0) {
                println("unknown thread field: "+cc);
                cmd = "";
                continue;
            }
            cmd = cmd.substring(1);
            switch(cc) {
            case 'p':
                if (cmd.length() < 1) { print("poolName> ");    cmd = in.readLine(); }
                theThread.setPoolName(cmd);
                break;
            case 'c':
                if (cmd.length() < 1) { print("className> ");    cmd = in.readLine(); }
                theThread.setClassName(cmd);
                break;
            case 'r':
                if (cmd.length() < 1) { print("threadName> ");   cmd = in.readLine(); }
                theThread.setThreadName(cmd);
                break;
            case 't':
                if (cmd.length() < 1) { print("taskName> ");     cmd = in.readLine(); }
                theThread.setTaskName(cmd);
                break;
            case 's':
                if (cmd.length() < 1) { print("subtaskName> ");  cmd = in.readLine(); }
                theThread.setSubtaskName(cmd);
                break;
            case 'u':
                if (cmd.length() < 1) { print("userName> ");     cmd = in.readLine(); }
                theThread.setUserName(cmd);
                break;
            }
            cmd = "";
            }
            break;
            
        case 'p':
            println("thread " + idx + " is " + theThread);
            break;
            
        }
        // Clears leftovers so the next pass prompts; the e editor has already used cmd for its own
        // lines.
        cmd = "";
	}
    }

    
    /**
     * Cache submenu with the same return convention as doThread. Besides create, list and delete,
     * it drives the cache's statistics callbacks (onPut, onModify, onRemove, onEvict, onNotify,
     * onGet) with sizes entered by hand.
     */
    boolean doCache() throws Exception {
        int idx=-1, len;
        // Maps the mode letter's position in "ls" to the mode passed to ShmCache: l gives 1, s
        // gives 2.
        int[] modes = { 1, 2 };
        for (;;) {
        if (cmd.length() < 1) { print("cache> "); cmd = in.readLine(); if (cmd.length() < 1) return true; }
        char cc = Character.toLowerCase(cmd.charAt(0));
        if (cacheKeys.indexOf(cc) < 0) {
            if (cc == '?')
                 println("\n"+cacheMenu+"Q - quit");
            else println("unknown cache command: "+cc);
            cmd = "";
            continue;
        }
        cmd = cmd.substring(1);
        switch(cc) {
        case 'q':
            cmd = "";
            return false;
            
        case 'n':
            String name, appName, dispName;
            int mode = 1;
            if (cmd.length() < 1) { print("mode ([l]ocal/[s]hared)> "); cmd = in.readLine(); if (cmd.length() < 1) continue; }
            // For example, nlfoo leaves cmd = "lfoo", takes l as the mode (1) and foo as the name,
            // then prompts for the application and display names. An unknown mode letter clears
            // cmd and creates nothing.
            cc = Character.toLowerCase(cmd.charAt(0));
            cmd = cmd.substring(1);
            if ((idx = "ls".indexOf(cc)) < 0) { println("unknown mode: "+cc); cmd = ""; continue; }
            mode = modes[idx];
            // The text after the mode letter is the name, which is why cmd is cleared only after
            // creation.
            if (cmd.length() < 1) { print("name> "); name = in.readLine(); if (name.length() < 1) continue; }
            else name = cmd;
            print("application name> "); appName = in.readLine();
            print("display name> "); dispName = in.readLine();
            ShmCache newCache = new ShmCache(name, appName, dispName, mode);
            allCaches.add(newCache);
            println("new cache created ("+allCaches.size()+" caches now)");
            cmd = "";
            continue;
            
	    case 'l':
    		if ((len = allCaches.size()) < 1) {
				println("cache array is empty.");
				cmd = "";
				continue;
			}
            for (idx = 0; idx < len; idx++) println("cache "+idx+" is "+allCaches.get(idx));
            cmd = "";
            continue;
            
	    // Calls load() on every listed cache in list order. The "updated" message is printed even
	    // when the list is empty.
	    case 'u':
    		if ((len = allCaches.size()) < 1) {
				println("cache array is empty.");
			} else {
			    for (idx = 0; idx < len; idx++) allCaches.get(idx).load();
            }
            cmd = "";
            println("caches updated.");
            continue;
            
        default:
    		if ((len = allCaches.size()) < 1) {
				println("cache array is empty.");
				continue;
			}
    		if ((idx = getIndex("cache index", len-1)) < 0) continue;
        }
        ShmCache theCache = allCaches.get(idx);
        // The cache's current sizes are read before the switch and shown as defaults; a blank
        // answer keeps the shown value. Replies are parsed as int and widened to long, so
        // non-numeric text or values beyond the int range raise NumberFormatException, which
        // mainLoop prints.
        long oldSize, oldAttrSize, attrSize, keysSize, size;
        oldSize = size = theCache.getSize();
        oldAttrSize = attrSize = theCache.getAttrSize();
        keysSize = theCache.getKeysSize();
        String val;
        switch(cc) {
        case 'd':
            allCaches.remove(idx);
            theCache.close();
            println("cache "+idx+" removed.");
            break;
            
        case 'p':
            print("Obj Size ("+size+")> "); if ((val=in.readLine()).length()>0) size = Integer.parseInt(val);
            print("AttrSize ("+attrSize+")> "); if ((val=in.readLine()).length()>0) attrSize = Integer.parseInt(val);
            print("KeysSize ("+keysSize+")> "); if ((val=in.readLine()).length()>0) keysSize = Integer.parseInt(val);
            theCache.onPut(size, attrSize, keysSize);
            break;
            
        // The old pair also defaults to the current sizes, so blank answers throughout report a
        // change from the current sizes to themselves.
        case 'm':
            print("old Obj Size ("+oldSize+")> "); if ((val=in.readLine()).length()>0) oldSize = Integer.parseInt(val);
            print("old AttrSize ("+oldAttrSize+")> "); if ((val=in.readLine()).length()>0) oldAttrSize = Integer.parseInt(val);
            print("new Size     ("+size+")> "); if ((val=in.readLine()).length()>0) size = Integer.parseInt(val);
            print("new AttrSize ("+attrSize+")> "); if ((val=in.readLine()).length()>0) attrSize = Integer.parseInt(val);
            theCache.onModify(oldSize, oldAttrSize, size, attrSize);
            break;
            
        case 'r':
            print("Obj Size ("+size+")> "); if ((val=in.readLine()).length()>0) size = Integer.parseInt(val);
            print("AttrSize ("+attrSize+")> "); if ((val=in.readLine()).length()>0) attrSize = Integer.parseInt(val);
            print("KeysSize ("+keysSize+")> "); if ((val=in.readLine()).length()>0) keysSize = Integer.parseInt(val);
            theCache.onRemove(size, attrSize, keysSize);
            break;
            
        case 'e':
            print("Obj Size ("+size+")> "); if ((val=in.readLine()).length()>0) size = Integer.parseInt(val);
            print("AttrSize ("+attrSize+")> "); if ((val=in.readLine()).length()>0) attrSize = Integer.parseInt(val);
            print("KeysSize ("+keysSize+")> "); if ((val=in.readLine()).length()>0) keysSize = Integer.parseInt(val);
            theCache.onEvict(size, attrSize, keysSize);
            break;

        case 'o':
            // Passes the cache's own mode back to onNotify.
            theCache.onNotify(theCache.getMode());
            break;

        case 'g':
            // whatever follows the boolean answer is kept as the next command
            boolean success = getBool("success");
            theCache.onGet(success);
            // continue skips the cmd reset at the end of the loop, which is how that leftover
            // survives.
            continue;
            
        }
        cmd = "";
    	}
    }

    
    /**
     * Access point submenu. New points are bound to InetAddress.getLocalHost() and a chosen port.
     * g asks ShmAccessPoint for every point of a protocol, not just the ones in the local list.
     */
    boolean doAccessPoint() throws Exception {
        int idx=-1, len, port, protoId;
        // Maps menu choices to protocol ids: 0 stays 0, 1 (HTTP) gives 16, 2 (HTTPS) 17, 3 (P4) 32
        // and 4 (P4S) 33. Choice 5, offered only by g, gives -1, which that prompt labels as all.
        int[] ids = { 0, 16, 17, 32, 33, -1 };
        for (;;) {
        if (cmd.length() < 1) { print("access point> "); cmd = in.readLine(); if (cmd.length() < 1) return true; }
        char cc = Character.toLowerCase(cmd.charAt(0));
        if (accessPointKeys.indexOf(cc) < 0) {
            if (cc == '?')
                 println("\n"+accessPointMenu+"Q - quit");
            else println("unknown access point command: "+cc);
            cmd = "";
            continue;
        }
        cmd = cmd.substring(1);
        switch(cc) {
        case 'q':
            cmd = "";
            return false;
            
        case 'n':
            if ((protoId = getIndex("protoId (0: none, 1: HTTP, 2: HTTPS, 3: P4, 4: P4S)", 4)) < 0) continue;
            protoId = ids[protoId];
            // The port prompt allows 0 to 65535; an empty reply cancels without creating anything.
            if ((port = getIndex("port", 65535)) < 0) continue;
            ShmAccessPoint newAccessPoint = new ShmAccessPoint(protoId, InetAddress.getLocalHost(), port);
            allAccessPoints.add(newAccessPoint);
            println("new access point created ("+allAccessPoints.size()+" access points now)");
            continue;
            
	    case 'g':
            if ((protoId = getIndex("protoId (0: none, 1: HTTP, 2: HTTPS, 3: P4, 4: P4S, 5: all)", 5)) < 0) continue;
            protoId = ids[protoId];
            // Results of g are only printed and are not added to allAccessPoints.
            ShmAccessPoint[] aAccessPoints = ShmAccessPoint.getAllAccessPoints(protoId);
            for (idx = 0; idx < aAccessPoints.length; idx++) println("access point "+idx+" is " + aAccessPoints[idx]);
            continue;

	    case 'l':
    		if ((len = allAccessPoints.size()) < 1) {
				println("access point array is empty.");
			} else for (idx = 0; idx < len; idx++) println("access point "+idx+" is "+allAccessPoints.get(idx));
            cmd = "";
            continue;
            
        default:
    		if ((len = allAccessPoints.size()) < 1) {
				println("access point array is empty.");
				cmd = "";
				continue;
			}
    		if ((idx = getIndex("access point index", len-1)) < 0) continue;
        }
        ShmAccessPoint theAccessPoint = allAccessPoints.get(idx);
        switch(cc) {
        case 'd':
            allAccessPoints.remove(idx);
            theAccessPoint.close();
            println("access point "+idx+" removed.");
            break;
            
        }
        cmd = "";
	}
    }

    
    /**
     * Application submenu. Besides managing listed applications, it feeds allEjbs through add-ejb.
     */
    boolean doApplication() throws Exception {
        int idx=-1, len;
        for (;;) {
        if (cmd.length() < 1) { print("application> "); cmd = in.readLine(); if (cmd.length() < 1) return true; }
        char cc = Character.toLowerCase(cmd.charAt(0));
        if (applicationKeys.indexOf(cc) < 0) {
            if (cc == '?')
                 println("\n"+applicationMenu+"Q - quit");
            else println("unknown application command: "+cc);
            cmd = "";
            continue;
        }
        cmd = cmd.substring(1);
        String name;
        switch(cc) {
        case 'q':
            cmd = "";
            return false;
            
        // The alias lookup goes through the static ShmApplication.findAlias and does not depend on
        // the listed applications. Surrounding spaces are trimmed from the URL.
        case 'f':
            if (cmd.length() < 1) { print("url> "); cmd = in.readLine(); }
            println("alias: "+ ShmApplication.findAlias(cmd.trim()));
            cmd = "";
            continue;
            
        case 'l':
    		if ((len = allApplications.size()) < 1) {
				println("application array is empty.");
			} else for (idx = 0; idx < len; idx++) println("application "+idx+" is "+allApplications.get(idx));
            cmd = "";
            continue;
            
	    case 'n':
            // The rest of the command line, if any, is the name; an empty name typed at the prompt
            // cancels.
            if (cmd.length() < 1) { print("name> "); name = in.readLine(); if (name.length() < 1) continue; }
            else name = cmd;
            ShmApplication newApplication = new ShmApplication(name);
            allApplications.add(newApplication);
            println("new application created ("+allApplications.size()+" applications now)");
            cmd = "";
            continue;
            
        default:
    		if ((len = allApplications.size()) < 1) {
				println("application array is empty.");
				cmd = "";
				continue;
			}
    		if ((idx = getIndex("application index", len-1)) < 0) continue;
        }
        ShmApplication theApplication = allApplications.get(idx);
        switch(cc) {
        case 'd':
            allApplications.remove(idx);
            theApplication.close();
            println("application "+idx+" removed.");
            break;
            
        case 's':
            theApplication.start();
            println("application "+idx+" started.");
            break;
            
        case 't':
            theApplication.stop();
            println("application "+idx+" stopped.");
            break;
            
        case 'a':
            print("alias    > "); String alias = in.readLine();
            boolean ignCookie = getBool("ignCookie");
            // The alias string's hashCode() is passed alongside it as the numeric argument, so the
            // same alias text always yields the same number.
            theApplication.addAlias(alias, alias.hashCode(), ignCookie);
            println("alias ("+alias+", "+ignCookie+") added to application "+idx+".");
            break;
            
        // addEjb returns the new ShmEjb, which is stored in allEjbs. maxIdle must parse as an int;
        // anything else raises NumberFormatException, which is caught in mainLoop before the EJB
        // is added.
        case 'e':
            print("ejb name> "); name = in.readLine(); if (name.length() < 1) continue;
            print("maxIdle > "); int maxIdle = Integer.parseInt(in.readLine());
            allEjbs.add(theApplication.addEjb(name, maxIdle));
            println("ejb ("+name+", "+maxIdle+") added to application "+idx+" ("+allEjbs.size()+" ejbs now).");
            break;
            
        }
        cmd = "";
	}
    }

    
    /**
     * EJB submenu offering only list and delete; its entries come from the application submenu.
     */
    boolean doEjb() throws Exception {
        int idx=-1, len;
        for (;;) {
        if (cmd.length() < 1) { print("ejb> "); cmd = in.readLine(); if (cmd.length() < 1) return true; }
        char cc = Character.toLowerCase(cmd.charAt(0));
        if (ejbKeys.indexOf(cc) < 0) {
            if (cc == '?')
                 println("\n"+ejbMenu+"Q - quit");
            else println("unknown ejb command: "+cc);
            cmd = "";
            continue;
        }
        cmd = cmd.substring(1);
        switch(cc) {
        case 'q':
            cmd = "";
            return false;
            
	    case 'l':
    		if ((len = allEjbs.size()) < 1) {
				println("ejb array is empty.");
			} else for (idx = 0; idx < len; idx++) println("ejb "+idx+" is "+allEjbs.get(idx));
            cmd = "";
            continue;
            
        default:
    		if ((len = allEjbs.size()) < 1) {
				println("ejb array is empty.");
				cmd = "";
				continue;
			}
    		if ((idx = getIndex("ejb index", len-1)) < 0) continue;
        }
        ShmEjb theEjb = allEjbs.get(idx);
        switch(cc) {
        case 'd':
            allEjbs.remove(idx);
            theEjb.close();
            println("ejb "+idx+" removed.");
            break;
            
        }
        cmd = "";
	}
    }

    
    boolean doEjbSession() throws Exception {
        int idx=-1, len;
        for (;;) {
        if (cmd.length() < 1) { print("ejbSession> "); cmd = in.readLine(); if (cmd.length() < 1) return true; }
        char cc = Character.toLowerCase(cmd.charAt(0));
        if (ejbSessionKeys.indexOf(cc) < 0) {
            if (cc == '?')
                 println("\n"+ejbSessionMenu+"Q - quit");
            else println("unknown ejbSession command: "+cc);
            cmd = "";
            continue;
        }
        cmd = cmd.substring(1);
        switch(cc) {
        case 'q':
            cmd = "";
            return false;
            
        // f constructs a new ShmEjbSession for an EJB from allEjbs with the entered session id.
        // The backing store and reference type choices are positions in the two enums' values()
        // arrays, so choice 2 picks each enum's third constant.
        case 'f':
    		if ((len = allEjbs.size()) < 1) {
				println("ejb array is empty.");
				cmd = "";
				continue;
			}
    		int ejbIdx = getIndex("ejb index", len-1);
    		if (ejbIdx < 0) continue;
            print("sessionId> "); String sessId = in.readLine(); if (sessId.length() < 1) continue;
            int bStore = getIndex("backing store (0: none, 1: file, 2: database, 3: shared memory, 4: shared closure)", 4);
            if (bStore < 0) continue;
            int refType = getIndex("reference type(0: none, 1: remote, 2: local)", 2);
            if (refType < 0) continue;
            // A position past the end of an enum's values() throws an
            // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException. It is
            // reported here like a ShmException, and the loop continues.
            try {
                ShmEjbSession newEjbSession = new ShmEjbSession(allEjbs.get(ejbIdx), sessId, ShmEjbSession.Backingstore.values()[bStore], ShmEjbSession.ReferenceType.values()[refType]);
                allEjbSessions.add(newEjbSession);
                println("new ejbSession created ("+allEjbSessions.size()+" ejbSessions now)");
                
            } catch (ShmException se) {
                println(se.toString());
            } catch (IndexOutOfBoundsException ioobe) {
                println(ioobe.toString());
            }
            cmd = "";
            continue;
            
	    case 'l':
    		if ((len = allEjbSessions.size()) < 1) {
				println("ejbSession array is empty.");
			} else for (idx = 0; idx < len; idx++) println("ejbSession "+idx+" is "+allEjbSessions.get(idx));
            cmd = "";
            continue;
            
	    case 'o':
            // Orphans come from a static ShmEjbSession query and are only printed, not stored.
            ShmEjbSession[] orphans = ShmEjbSession.getOrphanedSessions();
            println(orphans.length + " orphaned ejbSessions");
            for (idx = 0; idx < orphans.length; idx++) println("orphan "+idx+" is "+orphans[idx]);
            cmd = "";
            continue;
            
        default:
    		if ((len = allEjbSessions.size()) < 1) {
				println("ejbSession array is empty.");
				cmd = "";
				continue;
			}
    		if ((idx = getIndex("ejbSession index", len-1)) < 0) continue;
        }
        ShmEjbSession theEjbSession = allEjbSessions.get(idx);
        switch(cc) {
        case 'd':
            allEjbSessions.remove(idx);
            theEjbSession.close();
            println("ejbSession "+idx+" removed.");
            break;
            
        case 's':
            print("user name> "); String uName = in.readLine();
            theEjbSession.startRequest(uName);
            println("request for ejbSession "+idx+" started.");
            break;
            
        case 'e':
            // Any nonzero sticky value counts as true. All four values are read as plain lines,
            // not through the shared cmd, and a non-numeric reply aborts before endRequest is
            // called.
            print("sticky> "); int sticky = Integer.parseInt(in.readLine());
            print("size> "); int size = Integer.parseInt(in.readLine());
            print("avg. response time> "); int avgResp = Integer.parseInt(in.readLine());
            print("transId> "); String transId = in.readLine();
            theEjbSession.endRequest(sticky != 0, size, avgResp, transId);
            println("request for ejbSession "+idx+" ended.");
            break;
            
        }
        cmd = "";
	}
    }

    
    /**
     * Remote object connection submenu. New connections use the local host, and their protocol id
     * comes from the ids table.
     */
    boolean doRoConnection() throws Exception {
        int idx=-1, len, port, protoId;
        // Protocol ids for choices 0 to 6; for example, choice 3 (P4/HTTP) passes 40 and choice 5
        // (IIOP) passes 112.
        int[] ids = { 0, 32, 33, 40, 41, 112, 113 };
        for (;;) {
        if (cmd.length() < 1) { print("roConn> "); cmd = in.readLine(); if (cmd.length() < 1) return true; }
        char cc = Character.toLowerCase(cmd.charAt(0));
        if (roConnectionKeys.indexOf(cc) < 0) {
            if (cc == '?')
                 println("\n"+roConnectionMenu+"Q - quit");
            else println("unknown remote object connection command: "+cc);
            cmd = "";
            continue;
        }
        cmd = cmd.substring(1);
        switch(cc) {
        case 'q':
            cmd = "";
            return false;
            
        case 'n':
            String connId;
            if (cmd.length() < 1) { print("connId> "); connId = in.readLine(); if (connId.length() < 1) continue; }
            else connId = cmd;
            // Clearing here stops a connId typed on the command line from being decoded again as
            // the port by getIndex.
            cmd = "";
            if ((port = getIndex("port", 65535)) < 0) continue;
            if ((protoId = getIndex("protoId (0: none, 1: P4, 2: P4/SSL, 3: P4/HTTP, 4: P4/HTTPS, 5: IIOP, 6: IIOP/SSL)", 6)) < 0) continue;
            protoId = ids[protoId];
            // The direction is passed on as the chosen number 0 to 3, unmapped.
            int direction = getIndex("direction (0: none, 1: in, 2: out, 3: both)", 3);
            if (direction < 0) continue;
            // getIndex has just emptied cmd, so this always prompts.
            boolean procBound = getBool("procBound");
            ShmRemoteObjectConnection newRoConnection = new ShmRemoteObjectConnection(connId, InetAddress.getLocalHost(), port, protoId, direction, procBound);
            allRoConnections.add(newRoConnection);
            println("new remote object connection created ("+allRoConnections.size()+" roConns now)");
            cmd = "";
            continue;
            
	    case 'l':
    		if ((len = allRoConnections.size()) < 1) {
				println("remote object connection array is empty.");
			} else for (idx = 0; idx < len; idx++) println("roConn "+idx+" is "+allRoConnections.get(idx));
            cmd = "";
            continue;
            
        default:
    		if ((len = allRoConnections.size()) < 1) {
				println("remote object connection array is empty.");
				cmd = "";
				continue;
			}
    		if ((idx = getIndex("roConn index", len-1)) < 0) continue;
        }
        ShmRemoteObjectConnection theRoConnection = allRoConnections.get(idx);
        switch(cc) {
        case 'd':
            allRoConnections.remove(idx);
            theRoConnection.close();
            println("roConn "+idx+" removed.");
            break;
            
        case 'i':
            print("numImpls > "); int numImpls = Integer.parseInt(in.readLine());
            theRoConnection.setNumImplementations(numImpls);
            println("roConn "+idx+" updated.");
            break;
            
        case 's':
            print("numStubs > "); int numStubs = Integer.parseInt(in.readLine());
            theRoConnection.setNumStubs(numStubs);
            println("roConn "+idx+" updated.");
            break;
            
        }
        cmd = "";
	}
    }

    
    /**
     * Web session submenu. Sessions enter the list only through f or g, and most commands call one
     * lifecycle method on the chosen session.
     */
    boolean doWebSession() throws Exception {
        int idx=-1, len;
        char cc;
        for (;;) {
        if (cmd.length() < 1) { print("webSession> "); cmd = in.readLine(); if (cmd.length() < 1) return true; }
        cc = Character.toLowerCase(cmd.charAt(0));
        if (webSessionKeys.indexOf(cc) < 0) {
            if (cc == '?')
                 println("\n"+webSessionMenu+"Q - quit");
            else println("unknown webSession command: "+cc);
            cmd = "";
            continue;
        }
        cmd = cmd.substring(1);
        switch(cc) {
        case 'q':
            cmd = "";
            return false;
            
        case 'f':
            if (cmd.length() < 1) { print("aliasId> "); cmd = in.readLine(); if (cmd.length() < 1) continue; }
            // aliasId goes through Integer.decode without a range check. A malformed value raises
            // NumberFormatException, which leaves to mainLoop.
            int aliasId = Integer.decode(cmd).intValue();
            print("jSessionId> ");
            String jsessionId = in.readLine();
            print("debugTag> ");
            String debugTag = in.readLine();
            cmd = "";
            // A blank debug tag is passed as null.
            if (debugTag.length() < 1) debugTag = null;
            ShmWebSession theWebSession = ShmWebSession.findSession(jsessionId, debugTag, aliasId);
            // The found session is appended as returned, without checking whether the list already
            // holds it.
            allWebSessions.add(theWebSession);
            continue;
            
        case 'g':
            cmd = "";
            // Merges getAllSessions() into the list. An entry equal by equals() to one already
            // listed replaces it in place, so earlier indices stay valid; new ones are appended.
            ShmWebSession[] gotWebSessions = ShmWebSession.getAllSessions();
            if (gotWebSessions.length < 1) {
                println("no webSessions found.");
                continue;
            }
            for (idx = 0; idx < gotWebSessions.length; idx++) {
                println("WebSession "+idx+" is " + gotWebSessions[idx]);
                int idx2 = allWebSessions.indexOf(gotWebSessions[idx]);
                if (idx2 < 0)
                     allWebSessions.add(gotWebSessions[idx]);
                else allWebSessions.set(idx2, gotWebSessions[idx]);
            }
            continue;
            
	    case 'l':
    		if ((len = allWebSessions.size()) < 1) {
				println("webSession array is empty.");
				continue;
			}
            for (idx = 0; idx < len; idx++) println("webSession "+idx+" is "+allWebSessions.get(idx));
            continue;
            
        default:
    		if ((len = allWebSessions.size()) < 1) {
				println("webSession array is empty.");
				continue;
			}
    		if ((idx = getIndex("webSession index", len-1)) < 0) continue;
        }
        ShmWebSession theWebSession = allWebSessions.get(idx);
        switch(cc) {
        case 'd':
            // Only drops the list's reference; unlike the deletes in the other submenus, no
            // close() is called. The garbage collector is then requested three times, each
            // followed by a message.
            allWebSessions.remove(idx);
            println("webSession "+idx+" deleted.");
            System.gc();
            println("garbage collection done.");
            System.gc();
            println("garbage collection done.");
            System.gc();
            println("garbage collection done.");
            break;
            
        case 's':
            theWebSession.store();
            println("webSession "+idx+" stored.");
            break;
            
        case 'a':
            theWebSession.activate();
            println("webSession "+idx+" activated.");
            break;
            
        case 'c':
            theWebSession.close();
            println("webSession "+idx+" closed.");
            break;
            
        case 'o':
            theWebSession.load();
            println("webSession "+idx+" loaded.");
            break;
            
        case 'h':
            theWebSession.detach();
            println("webSession "+idx+" detached.");
            break;
            
        case 'e':
            // Arguments are passed as size, sticky, backing store. The backing store is the raw
            // menu number 0 to 4, and an empty reply there cancels before anything is changed.
            print("size> "); int size = Integer.parseInt(in.readLine());
            boolean sticky = getBool("sticky");
            int bStore = getIndex("backing store (0: none, 1: file, 2: database, 3: shared memory, 4: shared closure)", 4);
            if (bStore < 0) continue;
            theWebSession.deactivate(size, sticky, bStore);
            println("webSession "+idx+" deactivated.");
            break;
            
        case 't':
            // Field editor like the thread one: s100 sets size 100 and t30 sets timeout 30. Sticky
            // uses Boolean.valueOf, so only true in any letter case gives true, while y or 1 give
            // false, unlike getBool.
            for (;;) {
            print("field ([s]ize/stick[y]/[t]imeout)> ");
            cmd = in.readLine();
            if (cmd.length() < 1) break;
            cc = Character.toLowerCase(cmd.charAt(0));
            if ("sty".indexOf(cc) < 0) {
                println("unknown webSession field: "+cc);
                cmd = "";
                continue;
            }
            cmd = cmd.substring(1);
            switch(cc) {
            case 's':
                if (cmd.length() < 1) { print("size> ");    cmd = in.readLine(); }
                theWebSession.setSize(Integer.parseInt(cmd));
                break;
            case 'y':
                if (cmd.length() < 1) { print("sticky> ");  cmd = in.readLine(); }
                theWebSession.setSticky(Boolean.valueOf(cmd).booleanValue());
                break;
            case 't':
                if (cmd.length() < 1) { print("timeout> ");  cmd = in.readLine(); }
                theWebSession.setTimeout(Integer.parseInt(cmd));
                break;
            }
            cmd = "";
            }
            break;
            
        }
        cmd = "";
	}
    }

    
    /**
     * Marks the node RUNNING, then loops: pause 200 ms, read a non-blank line, and hand its first
     * letter to a submenu with the rest left in cmd. A submenu's return value becomes running, so
     * q inside any submenu ends the session, while an empty line just returns here. An exception
     * from a submenu is printed, and the next pass reads a fresh line, dropping that submenu's
     * leftover input.
     */
    void mainLoop() throws Exception {
        char cc;
        boolean running = true;
        JStartupFramework.setState(NodeState.RUNNING);
        while (running) {
        Thread.sleep(200);
        do {
            print("cmd> ");
            cmd = in.readLine();
        } while (cmd.length() < 1);
        cc = Character.toLowerCase(cmd.charAt(0));
        cmd = cmd.substring(1);
        try {
            switch(cc) {
            case 'q':
            	running = false;
            	// continue inside the switch moves on to the next while pass and skips the menu
            	// printout below.
            	continue;
            case 't':
				running = doThread();
            	continue;
            case 'c':
            	running = doCache();
            	continue;
            case 'p':
            	running = doAccessPoint();
            	continue;
            case 'a':
            	running = doApplication();
            	continue;
            case 'e':
            	running = doEjb();
            	continue;
            case 'j':
            	running = doEjbSession();
            	continue;
            case 'r':
            	running = doRoConnection();
            	continue;
            case 'w':
            	running = doWebSession();
            	continue;
            case '?':
                // '?' breaks out of the switch only to reach the menu printout; an unknown letter
                // also ends up there after its message.
                break;
            default:
                println("unknown command: "+cc);
            }
            // The full menu prefixes each submenu line with the letter that selects it here.
            println("\n"+
                "T - "+threadMenu+
                "C - "+cacheMenu+
                "P - "+accessPointMenu+
                "A - "+applicationMenu+
                "E - "+ejbMenu+
                "J - "+ejbSessionMenu+
                "R - "+roConnectionMenu+
                "W - "+webSessionMenu+
                "Q - quit");
        } catch(Exception ex) {
            print(ex);
        }
        }
    }
    
    
    // shutdown request: report it and end the process
    public static void shutdown() {
        println("\nshutdown() called.");
        System.exit(0);
    }
    
    
    // shutdown request: report it and end the process
    public static void shutdown(boolean soft, int scope) {
        println("\nshutdown("+soft+", "+scope+") called.");
        System.exit(0);
    }
    
    
    /**
     * Reports STARTING to JStartupFramework before construction; mainLoop later switches the state
     * to RUNNING. The exit below runs only if the constructor throws before its own exit.
     */
    public static void main(String[] args) {
        JStartupFramework.setState(NodeState.STARTING);
        try {
            new ShmTest();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        System.exit(0);
    }
    
}
