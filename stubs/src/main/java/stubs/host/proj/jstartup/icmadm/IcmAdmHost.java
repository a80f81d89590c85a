/*
 * Stand-in for the web front end's administration natives of com.sap.bc.proj.jstartup.icmadm.IcmAdm:
 * its services (seeded from the profile values icm/server_port_<n> = PROT=HTTP,PORT=50000,...) and
 * its server cache (stubs.host.WebCache).
 */
package stubs.host.proj.jstartup.icmadm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sap.bc.proj.jstartup.icmadm.CacheEntry;
import com.sap.bc.proj.jstartup.icmadm.CacheInvalidator;
import com.sap.bc.proj.jstartup.icmadm.Service;

import stubs.host.Host;
import stubs.host.Jni;
import stubs.host.WebCache;

public final class IcmAdmHost {
  private static final String PACKAGE = "com.sap.bc.proj.jstartup.icmadm.";
  private static final Class<?>[] SERVICE_FIELDS = {int.class, String.class, String.class, int.class, int.class,
      boolean.class, boolean.class, int.class, boolean.class, String.class, String.class, String.class};
  private static final String[] FIELD_NAMES = {"protocol", "service", "hostname", "keepaliveTimeout", "procTimeout",
      "extbind", "bindToHost", "sslVerifyClient", "reverseInvoke", "riClientHost", "riClientServ", "sslConfig"};
  private static final Map<String, Integer> PROTOCOLS = Map.of("HTTP", 1, "HTTPS", 2, "SMTP", 4, "TELNET", 7,
      "P4", 9, "P4SEC", 10, "IIOP", 11, "IIOPSEC", 12, "ROUTER", 16);

  /** The services, each as the values of the native constructor. */
  private static List<Object[]> services;

  private IcmAdmHost() {
  }

  public static void nativeIcmAdmInit() {
    Host.trace(2, "icmadm: attached");
  }

  public static synchronized Service[] nativeGetAllServices() {
    if (services == null) {
      services = new ArrayList<>();
      for (String port : Host.params("icm/server_port_").values()) {
        Map<String, String> p = new HashMap<>();
        for (String item : port.split(",")) {
          String[] kv = item.split("=", 2);
          p.put(kv[0].trim().toUpperCase(), kv.length > 1 ? kv[1].trim() : "");
        }
        services.add(new Object[] {PROTOCOLS.getOrDefault(p.get("PROT"), -1), p.get("PORT"), p.get("HOST"),
            Integer.parseInt(p.getOrDefault("TIMEOUT", "-1")), Integer.parseInt(p.getOrDefault("PROCTIMEOUT", "-1")),
            "1".equals(p.get("EXTBIND")), p.containsKey("HOST"), Integer.parseInt(p.getOrDefault("VCLIENT", "0")),
            p.containsKey("RIHOST"), p.get("RIHOST"), p.get("RISERV"), p.get("SSLCONFIG")});
      }
    }
    Service[] result = new Service[services.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = Jni.newObject(Service.class, SERVICE_FIELDS, services.get(i));
    }
    return result;
  }

  /** Replaces the services; a service the front end cannot open refuses the whole list. */
  public static synchronized void nativeSetAllServices(Service[] arrInfo) {
    List<Object[]> next = new ArrayList<>();
    for (Service s : arrInfo) {
      Object[] v = new Object[FIELD_NAMES.length];
      for (int i = 0; i < v.length; i++) {
        v[i] = Jni.get(s, FIELD_NAMES[i]);
      }
      if (!PROTOCOLS.containsValue((Integer) v[0]) || v[1] == null || ((String) v[1]).isEmpty()) {
        throw Jni.throwNew(PACKAGE + "IcmAdmWrongParam", "invalid protocol or service: " + v[0] + " " + v[1]);
      }
      next.add(v);
    }
    services = next;
  }

  public static CacheEntry[] nativeGetCacheAllInfo() {
    List<WebCache.Entry> entries = WebCache.entries();
    CacheEntry[] result = new CacheEntry[entries.size()];
    Class<?>[] types = {String.class, String.class, int.class, Date.class, Date.class, Date.class, int.class};
    for (int i = 0; i < result.length; i++) {
      WebCache.Entry e = entries.get(i);
      result[i] = Jni.newObject(CacheEntry.class, types, e.url, e.cacheKey, e.size, e.created, e.validUntil,
          e.lastAccessed, e.id);
    }
    return result;
  }

  public static void nativeInvalidateCache(CacheInvalidator[] listInval) {
    for (CacheInvalidator inval : listInval) {
      int kind = (Integer) Jni.get(inval, "invalInt");
      if (kind < WebCache.CACHE_KEY || kind > WebCache.ETAG || inval.getInvalString() == null) {
        throw Jni.throwNew(PACKAGE + "IcmAdmWrongParam", "invalid cache invalidator " + kind);
      }
      WebCache.invalidate(kind, inval.getInvalString());
    }
  }

  public static void nativeInvalidateAllCache() {
    WebCache.clear();
  }
}
