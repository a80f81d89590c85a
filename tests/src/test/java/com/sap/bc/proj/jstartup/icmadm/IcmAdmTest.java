/*
 * Tests IcmAdm's service and cache administration in this JVM, where the test profile enables it.
 * It also runs main in a jlaunch child under the shipped profile, where getInstance refuses. The
 * first test changes one shared cache step by step, so its checks depend on their order: services
 * are replaced, then entries are invalidated by key, URL, ETag through JStartupFramework and URL
 * prefix. Only the first class to call getInstance may use it.
 */
package com.sap.bc.proj.jstartup.icmadm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.bc.proj.jstartup.JStartupFramework;

import testutil.Launch;

/** The web front end's administration through IcmAdm, enabled by the test profile. */
class IcmAdmTest {

  /** Run under the shipped profile: prints what getInstance answers. */
  public static void main(String[] args) {
    try {
      // When the interface is disabled, getInstance throws and main prints the message;
      // disabledByDefault expects "interface disabled".
      IcmAdm.getInstance();
      System.out.println("enabled");
    } catch (IcmAdmException e) {
      System.out.println(e.getMessage());
    }
  }

  /**
   * Keys are returned in the order getAllCacheEntries gives them, so the list comparisons below
   * also check that order.
   */
  static List<String> keys(IcmAdm adm) throws IcmAdmException {
    List<String> keys = new ArrayList<>();
    for (CacheEntry e : adm.getAllCacheEntries()) {
      keys.add(e.getCacheKey());
    }
    return keys;
  }

  static ArrayList<CacheInvalidator> inval(String s, CacheInvalidator.Type t) {
    // invalidateCacheEntries takes an ArrayList, so the single invalidator is wrapped in a mutable
    // one.
    return new ArrayList<>(List.of(new CacheInvalidator(s, t)));
  }

  @Test
  void servicesCacheAndFirstCallerOnly() throws Exception {
    IcmAdm adm = IcmAdm.getInstance();
    ArrayList<Service> services = adm.getAllServices();
    assertEquals(2, services.size());
    assertEquals(Service.ProtocolType.HTTP, services.get(0).getProtocol());
    assertEquals("50004", services.get(1).getService());
    services.get(0).setService("51000");
    services.remove(1);
    // setAllServices replaces the whole list: after the second service is removed, one remains.
    adm.setAllServices(services);
    assertEquals("51000", adm.getAllServices().get(0).getService());
    assertEquals(1, adm.getAllServices().size());
    services.get(0).setService("");
    // An empty service string is refused with IcmAdmWrongParam.
    assertThrows(IcmAdmWrongParam.class, () -> adm.setAllServices(services));

    assertEquals(List.of("K1", "K2", "K3", "K4"), keys(adm));
    assertEquals("/index.html", adm.getAllCacheEntries().get(0).getUrl());
    adm.invalidateCacheEntries(inval("K1", CacheInvalidator.Type.CACHE_KEY));
    adm.invalidateCacheEntries(inval("/app/main.js", CacheInvalidator.Type.URL));
    // The refused ETag-prefix invalidation removes nothing: K3 and K4 still remain.
    assertThrows(IcmAdmWrongParam.class, () -> adm.invalidateCacheEntries(inval("\"e", CacheInvalidator.Type.ETAG_PREFIX)));
    assertEquals(List.of("K3", "K4"), keys(adm));
    // The framework call removes K4, the entry whose ETag is "e-logo" including its quotes.
    JStartupFramework.invalidateETAG("\"e-logo\"".getBytes());
    assertEquals(List.of("K3"), keys(adm));
    // The "/app/" prefix removes K3, the last entry, which leaves the cache empty.
    adm.invalidateCacheEntries(inval("/app/", CacheInvalidator.Type.URL_PREFIX));
    assertEquals(List.of(), keys(adm));

    assertEquals(adm, IcmAdm.getInstance());
    // Other is a different calling class, so it is refused with "Permission denied" while this
    // class keeps getting the same instance.
    IcmAdmException denied = assertThrows(IcmAdmException.class, Other::get);
    assertTrue(denied.getMessage().startsWith("Permission denied"));
  }

  static class Other {
    static IcmAdm get() throws IcmAdmException {
      return IcmAdm.getInstance();
    }
  }

  @Test
  void disabledByDefault() throws Exception {
    // A null profile starts jlaunch with the shipped profile.
    Launch run = Launch.start(Launch.tempDir(), null, Map.of("CLASSPATH", System.getProperty("java.class.path")),
        IcmAdmTest.class.getName());
    assertEquals(0, run.waitFor(30));
    assertEquals("interface disabled\n", run.out());
  }
}
