/*
 * A browser or web session record of the launcher stand-in's session tables, created by the web
 * front end: seeded from the profile value host/sadm_websessions, comma-separated
 * aliasId:jsessionId entries; a third part "foreign" marks a session owned by another process.
 */
package stubs.host.proj.jstartup.sadm;

import java.util.ArrayList;
import java.util.List;

import com.sap.bc.proj.jstartup.sadm.ShmException;
import com.sap.bc.proj.jstartup.sadm.ShmNotFoundException;
import com.sap.bc.proj.jstartup.sadm.ShmNotOwnerException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

import stubs.host.Host;
import stubs.host.Jni;

final class SessionRecord {
  static final int TEMP = 32;

  int aliasId, flags, size, timeout = -1, backingStore, activations;
  String jsessionId, userName;
  long creationTime, updateTime;
  boolean foreign, deletePending;

  static void seed(Table<SessionRecord> table) throws ShmException {
    String seeds = Host.param("host/sadm_websessions");
    for (String seed : seeds == null ? new String[0] : seeds.split(",")) {
      String[] f = seed.trim().split(":");
      SessionRecord r = new SessionRecord();
      r.aliasId = Integer.parseInt(f[0]);
      r.jsessionId = f[1];
      r.foreign = f.length > 2 && f[2].equals("foreign");
      r.creationTime = r.updateTime = System.currentTimeMillis();
      table.add(r);
    }
  }

  static int find(Table<SessionRecord> table, String jsessionId, int aliasId) throws ShmException {
    for (int i : live(table)) {
      SessionRecord r = table.get(i);
      if (r.aliasId == aliasId && r.jsessionId.equals(jsessionId)) {
        return i;
      }
    }
    return -1;
  }

  /** The indexes of the records not marked for deletion. */
  static int[] live(Table<SessionRecord> table) throws ShmException {
    List<Integer> result = new ArrayList<>();
    for (int i : table.indexes()) {
      if (!table.get(i).deletePending) {
        result.add(i);
      }
    }
    return Table.toArray(result);
  }

  /** A record marked for deletion is gone for every native but deactivate. */
  static SessionRecord get(Table<SessionRecord> table, int index) throws ShmException {
    SessionRecord r = table.get(index);
    if (r.deletePending) {
      throw new ShmNotFoundException(ShmTableInfo.getName(table.type) + ": record " + index + " is deleted");
    }
    return r;
  }

  /** Writes the record into the Java object's fields of these names (String, int, long ones). */
  void load(Object self, boolean checkOwner, String... fields) throws ShmException {
    if (checkOwner && foreign) {
      throw new ShmNotOwnerException("nativeLoad");
    }
    for (String f : fields) {
      Object v;
      switch (f) {
        case "aliasId": v = aliasId; break;
        case "flags": v = flags; break;
        case "size": v = size; break;
        case "timeout": v = timeout; break;
        case "backingStore": v = backingStore; break;
        case "activeRequests": v = activations; break;
        case "jsessionId": v = jsessionId; break;
        case "userName": v = userName; break;
        case "creationTime": v = creationTime; break;
        default: v = updateTime; break;
      }
      Jni.set(self, f, v);
    }
  }

  void store(int newFlags, int newSize, int newBackingStore, int newTimeout, long t) {
    flags = newFlags;
    size = newSize;
    backingStore = newBackingStore;
    timeout = newTimeout;
    updateTime = t;
  }

  /** One activation more; with checkOwner, another process's record is refused first. */
  static void activate(Table<SessionRecord> table, int index, long t, boolean checkOwner) throws ShmException {
    SessionRecord r = get(table, index);
    if (checkOwner && r.foreign) {
      throw new ShmNotOwnerException("nativeActivate");
    }
    r.activations++;
    r.updateTime = t;
  }

  /** One activation less; a deleted record goes with its last activation. */
  static void deactivate(Table<SessionRecord> table, int index) throws ShmException {
    SessionRecord r = table.get(index);
    r.activations = Math.max(0, r.activations - 1);
    if (r.deletePending && r.activations == 0) {
      table.remove(index);
    }
  }

  /** Deleted at once, or with the last activation while some are outstanding. */
  static void delete(Table<SessionRecord> table, int index) throws ShmException {
    SessionRecord r = get(table, index);
    r.deletePending = true;
    if (r.activations == 0) {
      table.remove(index);
    }
  }
}
