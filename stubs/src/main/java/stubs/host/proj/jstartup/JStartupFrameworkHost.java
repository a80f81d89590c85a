/*
 * Stand-in for the launcher's natives of com.sap.bc.proj.jstartup.JStartupFramework: profile
 * values, node state and the other reports to the launcher, trace, diagnostics and lookups.
 */
package stubs.host.proj.jstartup;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.management.HotSpotDiagnosticMXBean;

import stubs.host.Host;
import stubs.host.WebCache;

/**
 * Answers profile lookups from Host's profile, with the typed getters falling back to the default
 * when a name is missing; nativeGetBool reads true, yes, 1 or on, in any letter case, as true and
 * any other text as false. The port, cluster id and connect-state setters store their number as
 * text in Host.reported, which the admin channel's info command prints. JRFC handles count up from
 * 1 and are joined with commas under one key. Traces, thread dumps and heap-dump results go to
 * Host.trace.
 */
public final class JStartupFrameworkHost {

  private static volatile byte state;
  private static final AtomicLong jrfcHandles = new AtomicLong();

  private JStartupFrameworkHost() {
  }

  public static void nativeSetState(byte s) {
    state = s;
    report("state", s);
    Host.trace(1, "state " + s);
  }

  public static byte nativeGetState() {
    return state;
  }

  public static String nativeGetParam(String param) {
    return Host.param(param);
  }

  public static String nativeGetParam(String param, String defval) {
    String v = Host.param(param);
    return v == null ? defval : v;
  }

  public static boolean nativeGetBool(String param, boolean defval) {
    String v = Host.param(param);
    if (v == null) {
      return defval;
    }
    v = v.toLowerCase();
    return v.equals("true") || v.equals("yes") || v.equals("1") || v.equals("on");
  }

  public static int nativeGetInt(String param, int defval) {
    return Host.getInt(param, defval);
  }

  public static String nativeGetNodeIndex() {
    return Host.param("host/node_index");
  }

  public static String[] nativeGetJvmParams() {
    return ManagementFactory.getRuntimeMXBean().getInputArguments().toArray(new String[0]);
  }

  public static void nativeSetTelnetPort(int port) {
    report("telnetPort", port);
  }

  public static void nativeSetSDMPort(int port) {
    report("sdmPort", port);
  }

  public static void nativeSetHttpPort(int port) {
    report("httpPort", port);
  }

  public static void nativeSetHttpsPort(int port) {
    report("httpsPort", port);
  }

  public static void nativeSetP4Port(int port) {
    report("p4Port", port);
  }

  public static void nativeSetClusterId(int clusterId) {
    report("clusterId", clusterId);
  }

  public static void nativeSetMsConnectState(int s) {
    report("msConnectState", s);
  }

  public static void nativeSetEnqConnectState(int s) {
    report("enqConnectState", s);
  }

  public static long nativeGetProcessId() {
    return ProcessHandle.current().pid();
  }

  public static long nativeRegisterJRFC() {
    long handle = jrfcHandles.incrementAndGet();
    Host.reported.merge("jrfc", String.valueOf(handle), (a, b) -> a + "," + b);
    return handle;
  }

  public static void nativeInvalidateETAG(byte[] rawEtag) {
    WebCache.invalidate(WebCache.ETAG, new String(rawEtag, StandardCharsets.ISO_8859_1));
  }

  public static void nativeInvalidateURL(byte[] rawUrl) {
    WebCache.invalidate(WebCache.URL, new String(rawUrl, StandardCharsets.ISO_8859_1));
  }

  public static void nativeGetThreadDump(String message) {
    StringBuilder dump = new StringBuilder(message);
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      dump.append("\n\"").append(e.getKey().getName()).append("\" ").append(e.getKey().getState());
      for (StackTraceElement frame : e.getValue()) {
        dump.append("\n\tat ").append(frame);
      }
    }
    Host.trace(-2, dump.toString());
  }

  public static boolean nativeGetCoreDump() {
    try {
      String file = new File("core_" + ProcessHandle.current().pid() + ".hprof").getAbsolutePath();
      ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file, true);
      Host.trace(-2, "heap dump written to " + file);
      return true;
    } catch (IOException e) {
      Host.trace(-2, "heap dump failed: " + e);
      return false;
    }
  }

  public static void nativeTrace(int level, String message, int length) {
    Host.trace(level, message.substring(0, length));
  }

  public static void nativeTrace(int level, StringBuffer buffer, int length) {
    Host.trace(level, buffer.substring(0, length));
  }

  public static void nativeTrace(int level, StringBuilder buffer, int length) {
    Host.trace(level, buffer.substring(0, length));
  }

  public static String nativeGetRunMode() {
    return Host.param("host/run_mode");
  }

  public static String nativeGetRunAction() {
    return Host.param("host/run_action");
  }

  /** The port of a service name from /etc/services, a number given as text as that number. */
  public static int nativeGetServByName(String name) {
    try {
      return Integer.parseInt(name.trim());
    } catch (NumberFormatException notANumber) {
      // look the name up
    }
    try {
      List<String> lines = Files.readAllLines(Path.of("/etc/services"), StandardCharsets.ISO_8859_1);
      for (String line : lines) {
        String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
        if (f.length >= 2 && f[1].endsWith("/tcp")) {
          for (int i = 0; i < f.length; i++) {
            if ((i == 0 || i > 1) && f[i].equals(name)) {
              return Integer.parseInt(f[1].substring(0, f[1].indexOf('/')));
            }
          }
        }
      }
    } catch (IOException e) {
      Host.trace(-1, "cannot read /etc/services: " + e);
    }
    return -1;
  }

  public static String nativeGetEncodedInstName(String name) throws Exception {
    String encoding = Host.param("is/instname_encoding");
    return encoding == null ? name : URLEncoder.encode(name, encoding);
  }

  public static String nativeGetKeyString() {
    return Host.param("host/key_string");
  }

  private static void report(String what, int value) {
    Host.reported.put(what, String.valueOf(value));
  }
}
