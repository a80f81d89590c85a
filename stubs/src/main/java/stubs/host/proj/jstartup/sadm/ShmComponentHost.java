/*
 * Stand-in for the natives of com.sap.bc.proj.jstartup.sadm.ShmComponent: the component table
 * (services and applications, created by the launcher: seeded from the profile values
 * host/sadm_services and host/sadm_applications, comma-separated names), its web aliases and EJBs.
 */
package stubs.host.proj.jstartup.sadm;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.sap.bc.proj.jstartup.sadm.ShmComponent;
import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

import stubs.host.Host;
import stubs.host.Jni;

public final class ShmComponentHost {
  private static final int SERVICE = 1, APPLICATION = 2, STOPPED = 1, STARTED = 3;

  /** One component record. */
  static final class Record {
    String name;
    int type, localStatus, targetStatus, startMode, cause = -1;
  }

  /** One alias record of the alias table. */
  static final class Alias {
    String alias;
    int aliasId, compIdx;
    boolean ignoreCookie, active;
  }

  /** One EJB record of the EJB table. */
  static final class Ejb {
    String name;
    int compIdx;
    long maxIdleTime;
  }

  static final Table<Record> TABLE = Table.of(ShmTableInfo.APPLICATION);
  static final Table<Alias> ALIASES = Table.of(ShmTableInfo.ALIAS);
  static final Table<Ejb> EJBS = Table.of(ShmTableInfo.EJB);

  private ShmComponentHost() {
  }

  public static void nativeInit() {
  }

  static void seed() throws ShmException {
    String[][] seeds = {{"host/sadm_services", "1"}, {"host/sadm_applications", "2"}};
    for (String[] seed : seeds) {
      String names = Host.param(seed[0]);
      for (String name : names == null ? new String[0] : names.split(",")) {
        Record r = new Record();
        r.name = name.trim();
        r.type = Integer.parseInt(seed[1]);
        r.localStatus = r.targetStatus = r.type == SERVICE ? STARTED : STOPPED;
        TABLE.add(r);
      }
    }
  }

  public static int nativeFind(String name, int nameLen, int tp) throws ShmException {
    for (int i : TABLE.indexes()) {
      Record r = TABLE.get(i);
      if (r.type == tp && r.name.equals(name)) {
        return i;
      }
    }
    return -1;
  }

  public static ShmComponent nativeCreate(int idx) throws ShmException {
    Record r = TABLE.get(idx);
    return Jni.newObject(ShmComponent.class, new Class<?>[] {int.class, String.class, int.class, int.class},
        idx, r.name, r.type, r.localStatus);
  }

  public static int[] nativeGetAll(int type) throws ShmException {
    List<Integer> result = new ArrayList<>();
    for (int i : TABLE.indexes()) {
      if (TABLE.get(i).type == type) {
        result.add(i);
      }
    }
    return Table.toArray(result);
  }

  /** The longest active alias that starts the URL's path; null when none does. */
  public static String nativeFindAlias(byte[] url, int urlLen) throws ShmException {
    String path = new String(url, 0, urlLen, Charset.defaultCharset());
    path = path.replaceFirst("^[a-zA-Z]+://[^/]*", "");
    String best = null;
    for (int i : ALIASES.indexes()) {
      Alias a = ALIASES.get(i);
      String alias = a.alias.startsWith("/") ? a.alias : "/" + a.alias;
      if (a.active && (path.equals(alias) || path.startsWith(alias.endsWith("/") ? alias : alias + "/"))
          && (best == null || a.alias.length() > best.length())) {
        best = a.alias;
      }
    }
    return best;
  }

  public static void nativeAddAlias(Object self, int idx, byte[] alias, int aliasLen, int compId,
      boolean ignoreCookie) throws ShmException {
    Record r = TABLE.get(idx);
    Alias a = new Alias();
    a.alias = new String(alias, 0, aliasLen, Charset.defaultCharset());
    a.aliasId = compId;
    a.compIdx = idx;
    a.ignoreCookie = ignoreCookie;
    a.active = r.localStatus == STARTED;
    ALIASES.add(a);
  }

  public static void nativeMarkAliases(Object self, int idx, boolean active) throws ShmException {
    TABLE.get(idx);
    for (int i : ALIASES.indexes()) {
      Alias a = ALIASES.get(i);
      if (a.compIdx == idx) {
        a.active = active;
      }
    }
  }

  public static int nativeAddEjb(Object self, int idx, String name, int nameLen, long maxIdleTime)
      throws ShmException {
    TABLE.get(idx);
    Ejb e = new Ejb();
    e.compIdx = idx;
    e.name = name;
    e.maxIdleTime = maxIdleTime;
    return EJBS.add(e);
  }

  /** With removeRec the record goes, with its aliases and EJBs; else only this VM's handle. */
  public static void nativeDelete(Object self, int idx, boolean removeRec) throws ShmException {
    TABLE.get(idx);
    if (removeRec) {
      for (int i : ALIASES.indexes()) {
        if (ALIASES.get(i).compIdx == idx) {
          ALIASES.remove(i);
        }
      }
      for (int i : EJBS.indexes()) {
        if (EJBS.get(i).compIdx == idx) {
          EJBS.remove(i);
        }
      }
      TABLE.remove(idx);
    }
  }

  public static int nativeGetGlobalStatus(Object self, int idx) throws ShmException {
    return TABLE.get(idx).localStatus;
  }

  public static int nativeGetTargetStatus(Object self, int idx) throws ShmException {
    return TABLE.get(idx).targetStatus;
  }

  /** 0 in a slot leaves that status; returns the target status. */
  public static int nativeSetStatus(Object self, int idx, int locStatus, int expStatus) throws ShmException {
    Record r = TABLE.get(idx);
    if (locStatus != 0) {
      r.localStatus = locStatus;
    }
    if (expStatus != 0) {
      r.targetStatus = expStatus;
    }
    return r.targetStatus;
  }

  public static void nativeStore(Object self, int idx, int startMode, int cause) throws ShmException {
    Record r = TABLE.get(idx);
    r.startMode = startMode;
    r.cause = cause;
  }
}
