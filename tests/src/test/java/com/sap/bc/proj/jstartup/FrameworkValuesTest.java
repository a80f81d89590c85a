/*
 * Calls JStartupFramework's static methods in the test JVM: profile parameters with defaults,
 * state, process facts, service ports, instance-name encoding, thread and heap dumps, and a key
 * string that is returned only when the context class loader's name allows it.
 */
package com.sap.bc.proj.jstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Profile values, state and lookups answered by the launcher stand-in (tests/src/test/resources/profile). */
class FrameworkValuesTest {

  @Test
  void profileValuesAndDefaults() {
    assertEquals("ID0", JStartupFramework.getParam("j2ee/instance_id"));
    assertNull(JStartupFramework.getParam("no/such"));
    // The default is used only when the key is absent; host/trace_level exists, so getInteger
    // returns 1 rather than 7.
    assertEquals("d", JStartupFramework.getParam("no/such", "d"));
    assertTrue(JStartupFramework.getBoolean("icm[J2EE]/enable_icmadm", false));
    assertTrue(JStartupFramework.getBoolean("no/such", true));
    assertEquals(7, JStartupFramework.getInteger("no/such", 7));
    assertEquals(1, JStartupFramework.getInteger("host/trace_level", 7));
  }

  @Test
  void launcherValues() {
    JStartupFramework.setState((byte) 2);
    assertEquals(2, JStartupFramework.getState());
    assertEquals(ProcessHandle.current().pid(), JStartupFramework.getProcessId());
    // The JVM parameters must match this JVM's input arguments in the same order.
    assertEquals(ManagementFactory.getRuntimeMXBean().getInputArguments(),
        java.util.List.of(JStartupFramework.getJvmParams()));
    assertEquals(80, JStartupFramework.getServByName("http"));
    // An unknown service name gives -1.
    assertEquals(-1, JStartupFramework.getServByName("sapmsD70"));
    // Form-style UTF-8 encoding: the space becomes '+', '/' becomes %2F, and 'ü' becomes its two
    // bytes %C3%BC.
    assertEquals("vm+1_J2E%2F%C3%BC", JStartupFramework.getEncodedInstName("vm 1_J2E/\u00fc"));
    // Each call to registerJRFC must return a larger value than the call before it.
    assertTrue(JStartupFramework.registerJRFC() < JStartupFramework.registerJRFC());
  }

  @Test
  void diagnosticsGoToTheTraceAndTheWorkingDirectory() throws Exception {
    JStartupFramework.getThreadDump("dump for test");
    String trace = Files.readString(Path.of("target/test-trace.txt"));
    // The dump text appears in the trace with a "[-2]" prefix, and the stack includes this test
    // method.
    assertTrue(trace.contains("[-2] dump for test\n"), trace);
    assertTrue(trace.contains("FrameworkValuesTest.diagnostics"), trace);
    // The heap dump is written to core_<pid>.hprof in the working directory and deleted in
    // finally.
    Path core = Path.of("core_" + ProcessHandle.current().pid() + ".hprof");
    try {
      assertTrue(JStartupFramework.getCoreDump());
      assertTrue(Files.size(core) > 0);
    } finally {
      Files.deleteIfExists(core);
    }
  }

  @Test
  void keyStringOnlyForAllowedContexts() throws Exception {
    Thread t = Thread.currentThread();
    ClassLoader old = t.getContextClassLoader();
    try {
      // Only the loader's toString matters here: "service:tc~sec" gets the key and
      // "application:foo" gets null. The old loader is restored in finally so other tests are not
      // affected.
      t.setContextClassLoader(named("service:tc~sec"));
      assertEquals("test key", JStartupFramework.getKeyString());
      t.setContextClassLoader(named("application:foo"));
      assertNull(JStartupFramework.getKeyString());
    } finally {
      t.setContextClassLoader(old);
    }
  }

  /**
   * A loader with no URLs whose toString gives the requested name.
   */
  private static ClassLoader named(String name) {
    return new URLClassLoader(new URL[0]) {
      @Override
      public String toString() {
        return name;
      }
    };
  }
}
