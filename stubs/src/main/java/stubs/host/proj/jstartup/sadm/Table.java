/*
 * Stand-in for one of the launcher's shared-memory administration tables, kept in process memory:
 * a fixed number of slots (profile host/sadm_size_<type>, else host/sadm_size, else 64), the
 * lowest free slot taken first, used and peak counts for ShmTableInfo.
 */
package stubs.host.proj.jstartup.sadm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sap.bc.proj.jstartup.sadm.ShmNoMemoryException;
import com.sap.bc.proj.jstartup.sadm.ShmNotFoundException;
import com.sap.bc.proj.jstartup.sadm.ShmTableInfo;

import stubs.host.Host;
import stubs.host.Jni;

final class Table<R> {
  private static final Map<Integer, Table<?>> TABLES = new HashMap<>();

  final int type;
  private final Object[] slots;
  private int used, peak;

  private Table(int type) {
    this.type = type;
    slots = new Object[Host.getInt("host/sadm_size_" + type, Host.getInt("host/sadm_size", 64))];
  }

  @SuppressWarnings("unchecked")
  static synchronized <R> Table<R> of(int type) {
    return (Table<R>) TABLES.computeIfAbsent(type, Table::new);
  }

  /** Takes the lowest free slot; ShmNoMemoryException (with the table's figures) when full. */
  synchronized int add(R record) throws ShmNoMemoryException {
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == null) {
        slots[i] = record;
        peak = Math.max(peak, ++used);
        return i;
      }
    }
    throw Jni.newObject(ShmNoMemoryException.class,
        new Class<?>[] {String.class, int.class, int.class, int.class, int.class},
        ShmTableInfo.getName(type) + " is full", type, slots.length, used, peak);
  }

  @SuppressWarnings("unchecked")
  synchronized R get(int index) throws ShmNotFoundException {
    if (index < 0 || index >= slots.length || slots[index] == null) {
      throw new ShmNotFoundException(ShmTableInfo.getName(type) + ": no record " + index);
    }
    return (R) slots[index];
  }

  synchronized void remove(int index) throws ShmNotFoundException {
    get(index);
    slots[index] = null;
    used--;
  }

  /** The indexes of the used slots. */
  synchronized List<Integer> indexes() {
    List<Integer> result = new ArrayList<>();
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null) {
        result.add(i);
      }
    }
    return result;
  }

  synchronized ShmTableInfo info() {
    return Jni.newObject(ShmTableInfo.class, new Class<?>[] {int.class, int.class, int.class, int.class},
        type, slots.length, used, peak);
  }

  static int[] toArray(List<Integer> list) {
    return list.stream().mapToInt(Integer::intValue).toArray();
  }
}
