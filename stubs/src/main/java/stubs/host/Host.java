/*
 * Stand-in for the native launcher's own state: the profile, the developer trace, what Java
 * reported to the launcher, and the admin channel through which the launcher calls Java back.
 *
 * Profile: a plain "name = value" file, named by the system property jstartup.profile or the
 * environment variable JSTARTUP_PROFILE (stubs/jlaunch passes stubs/profile by default).
 * Admin channel: a loopback TCP port (profile host/admin_port, 0 = any free port); one command a
 * line, each answer ends with a line holding a single ".":
 *   jmx <operation>   the text of JStartupFramework.callJmxOperation
 *   shutdown          calls the main class's static shutdown()
 *   thread <index>    ShmThread.getCallStack(index) and getTaskStack(index)
 *   info              what Java reported (state, ports, cluster id, connect states, JRFC handles)
 */
package stubs.host;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.bc.proj.jstartup.sadm.ShmException;

import stubs.host.proj.jstartup.sadm.ShmTableInfoHost;

public final class Host {

  private static final TreeMap<String, String> profile = new TreeMap<>();
  /** What Java reported to the launcher, shown by "info". */
  public static final Map<String, String> reported = new ConcurrentHashMap<>();
  private static Path profileDir = Path.of(".");
  private static PrintStream traceOut = System.err;
  private static int traceLevel = 1;

  private Host() {
  }

  static void start() {
    String name = System.getProperty("jstartup.profile", System.getenv("JSTARTUP_PROFILE"));
    if (name != null) {
      profileDir = Path.of(name).toAbsolutePath().getParent();
      try {
        for (String line : Files.readAllLines(Path.of(name), StandardCharsets.UTF_8)) {
          int eq = line.indexOf('=');
          if (!line.trim().startsWith("#") && eq > 0) {
            profile.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
          }
        }
      } catch (IOException e) {
        trace(-2, "host: cannot read profile " + name + ": " + e);
      }
    }
    traceLevel = getInt("host/trace_level", 1);
    String file = param("host/trace_file");
    if (file != null) {
      try {
        traceOut = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
      } catch (IOException e) {
        trace(-2, "host: cannot open trace file " + file + ": " + e);
      }
    }
    try {
      ShmTableInfoHost.seed();
    } catch (ShmException e) {
      trace(-2, "host: cannot create the sadm records: " + e);
    }
    String port = param("host/admin_port");
    if (port != null) {
      startAdminChannel(Integer.parseInt(port));
    }
  }

  /** A profile value, null when the profile lacks it. */
  public static String param(String name) {
    return profile.get(name);
  }

  /** The profile values whose names start with prefix, sorted by name. */
  public static Map<String, String> params(String prefix) {
    return profile.subMap(prefix, prefix + Character.MAX_VALUE);
  }

  /** A file named by a profile value, relative to the profile's folder; null when not set. */
  public static Path file(String name) {
    String v = param(name);
    return v == null ? null : profileDir.resolve(v);
  }

  public static int getInt(String name, int def) {
    String v = param(name);
    try {
      return v == null ? def : Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /** Writes a developer-trace line when its level passes the profile's trace level. */
  public static synchronized void trace(int level, String text) {
    if (level <= traceLevel) {
      traceOut.println("[" + level + "] " + text);
    }
  }

  private static void startAdminChannel(int port) {
    try {
      ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
      trace(1, "host: admin channel on port " + server.getLocalPort());
      Thread t = new Thread(() -> {
        while (true) {
          try {
            Socket s = server.accept();
            Thread c = new Thread(() -> serve(s), "host-admin-client");
            c.setDaemon(true);
            c.start();
          } catch (IOException e) {
            return;
          }
        }
      }, "host-admin");
      t.setDaemon(true);
      t.start();
    } catch (IOException e) {
      trace(-1, "host: no admin channel on port " + port + ": " + e);
    }
  }

  private static void serve(Socket s) {
    try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
         PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
      String line;
      while ((line = in.readLine()) != null) {
        String answer;
        try {
          answer = command(line.trim());
        } catch (Throwable e) {
          answer = "*** ERROR: " + e;
        }
        out.print(answer.endsWith("\n") || answer.isEmpty() ? answer : answer + "\n");
        out.print(".\n");
        out.flush();
      }
    } catch (IOException e) {
      trace(-1, "host: admin connection: " + e);
    }
  }

  private static String command(String line) throws Exception {
    String[] words = line.split("\\s+", 2);
    String arg = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "jmx":
        return (String) call("com.sap.bc.proj.jstartup.JStartupFramework", "callJmxOperation",
            new Class<?>[] {String.class}, arg);
      case "shutdown":
        String main = System.getProperty("sun.java.command", "").split(" ")[0];
        call(main, "shutdown", new Class<?>[0]);
        return "ok";
      case "thread":
        Class<?>[] intArg = {int.class};
        int index = Integer.parseInt(arg.trim());
        return call("com.sap.bc.proj.jstartup.sadm.ShmThread", "getCallStack", intArg, index) + "\n"
            + call("com.sap.bc.proj.jstartup.sadm.ShmThread", "getTaskStack", intArg, index);
      case "info":
        return new TreeMap<>(reported).toString();
      default:
        return "*** ERROR: unknown command " + words[0];
    }
  }

  private static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
    Method m = Class.forName(cls, true, ClassLoader.getSystemClassLoader()).getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(null, args);
  }
}
