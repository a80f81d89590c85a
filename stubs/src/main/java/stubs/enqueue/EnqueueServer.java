/*
 * Stand-in for the lock (enqueue) server that EnquLocktableClient talks to: a small TCP server
 * with a real lock table, speaking the client's protocol (shared/notes/enqueue-protocol.md).
 * Start: java -cp stubs/target/stubs-1.0.jar stubs.enqueue.EnqueueServer <port>
 * Limits: 50 owner names, 100 lock arguments, 200 entries; a request past one is refused whole (rc 16).
 */
package stubs.enqueue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnqueueServer {

  static final int MAGIC = 0xABCDE123;
  static final int H = 28; // start of the UNI message: Encomi header (20) + ENC header (8)
  static final int MAX_USERS = 50, MAX_ARGS = 100, MAX_ENTRIES = 200;
  static final int CNT_ENQ = 15, CNT_ENQ_FAIL = 16, CNT_DEQ = 18, CNT_DEQ_ALL = 20, CNT_CLN_UP = 21, CNT_PERM = 22;

  /** One lock entry: a granule held by an owner (one or two owner names) with a use count. */
  static final class Entry {
    String name, arg, mode, owner1, owner2, client, uname, tcode, obj;
    Set<String> owners;
    int count = 1;
  }

  private final int tabCreaTime = (int) (System.currentTimeMillis() / 1000);
  private final int randomNumber = new SecureRandom().nextInt();
  private final int[] stat = new int[50];
  private List<Entry> table = new ArrayList<>();
  private final Map<Integer, List<Entry>> snapshots = new HashMap<>();
  private int snapshotIds, peakUsers, peakArgs, peakEntries, reqSecs, reqNumber;

  public static void main(String[] args) throws IOException {
    // Binds to the loopback address only, so only clients on the same host can reach this stub;
    // the real enqueue server also accepts connections from application servers on other hosts.
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("enqueue server stand-in listening on port " + server.getLocalPort());
    new EnqueueServer().serve(server);
  }

  public void serve(ServerSocket server) throws IOException {
    while (true) {
      Socket s = server.accept();
      Thread t = new Thread(() -> connection(s), "enqueue-" + s.getPort());
      t.setDaemon(true);
      t.start();
    }
  }

  private void connection(Socket s) {
    try (s) {
      s.setTcpNoDelay(true);
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      while (true) {
        byte[] f = new byte[in.readInt()];
        in.readFully(f);
        ByteBuffer b = ByteBuffer.wrap(f);
        int id = b.getInt(4), dest = f[16], op = f[17], type = f[19];
        if (b.getInt(0) != MAGIC) {
          return;
        }
        if (dest == 6) {
          if (op == 1) {
            byte[] name = "enqstub\0".getBytes(StandardCharsets.UTF_8);
            ByteBuffer p = ByteBuffer.allocate(40 + name.length);
            p.putInt(5).putInt(0).putInt(262144).putInt(1).putInt(262144).putInt(2).putInt(0)
                .putInt(5).putInt(3).putInt(3).put(name);
            send(out, 0, 6, 2, p.array());
          } else if (op >= 3 && op <= 5) {
            return;
          }
        } else if (dest == 3) {
          byte[] adm = Arrays.copyOfRange(f, H, H + 19);
          ByteBuffer.wrap(adm).putInt(5, 19).putInt(11, 0);
          send(out, id, 4, 0, concat(enc(), adm));
        } else {
          byte[] reply = handle(f);
          if (dest == 1 && type == 0) {
            send(out, id, 4, 0, concat(enc(), reply));
          }
        }
      }
    } catch (IOException e) {
      // the client went away
    }
  }

  private static byte[] enc() {
    return new byte[] {'E', 'N', 'C', 0, 1, 1, 0, 0};
  }

  private static byte[] concat(byte[] a, byte[] c) {
    byte[] r = Arrays.copyOf(a, a.length + c.length);
    System.arraycopy(c, 0, r, a.length, c.length);
    return r;
  }

  /** Writes one frame (length prefix, Encomi header, payload) with one send. */
  private static void send(OutputStream out, int id, int dest, int opcode, byte[] payload) throws IOException {
    int n = 20 + payload.length;
    ByteBuffer frame = ByteBuffer.allocate(4 + n);
    frame.putInt(n).putInt(MAGIC).putInt(id).putInt(n).putInt(n);
    frame.put((byte) dest).put((byte) opcode).put((byte) 0).put((byte) 2).put(payload);
    synchronized (out) {
      out.write(frame.array());
      out.flush();
    }
  }

  // ---- reading a UNI request: pointers are relative to H ----

  private static String str(byte[] f, int ptrPos) {
    int p = H + ByteBuffer.wrap(f).getInt(ptrPos);
    return new String(f, p + 12, ByteBuffer.wrap(f).getInt(p) - 13, StandardCharsets.UTF_8);
  }

  private static int[] array(byte[] f, int ptrPos) {
    ByteBuffer b = ByteBuffer.wrap(f);
    int p = H + b.getInt(ptrPos);
    int[] ptrPositions = new int[b.getInt(p + 8)];
    for (int i = 0; i < ptrPositions.length; i++) {
      ptrPositions[i] = p + 12 + 4 * i;
    }
    return ptrPositions;
  }

  private synchronized byte[] handle(byte[] f) {
    ByteBuffer b = ByteBuffer.wrap(f);
    int refId = b.getInt(H + 20);
    int rec = H + b.getInt(H + 28);
    if (f[H + 24] == 3) {
      return query(f, rec, refId);
    }
    char typ = (char) f[rec + 12];
    String owner1 = str(f, rec + 40), owner2 = str(f, rec + 44), scope = str(f, rec + 48);
    Set<String> owners = new HashSet<>();
    if (!scope.equals("2")) {
      owners.add(owner1);
    }
    if (scope.equals("2") || scope.equals("3")) {
      owners.add(owner2);
    }
    List<Entry> granules = new ArrayList<>();
    for (int row : array(f, rec + 68)) {
      int[] cols = array(f, row);
      Entry e = new Entry();
      e.mode = str(f, cols[0]);
      e.name = str(f, cols[1]);
      e.arg = str(f, cols[2]);
      e.owner1 = owner1;
      e.owner2 = owner2;
      e.owners = owners;
      e.client = str(f, rec + 52);
      e.uname = str(f, rec + 56);
      e.tcode = str(f, rec + 60);
      e.obj = str(f, rec + 64);
      granules.add(e);
    }
    // the list row's fields are 30 (name), 150 (argument) and 58 (owners) characters wide
    boolean tooLong = owner1.length() > 58 || owner2.length() > 58
        || granules.stream().anyMatch(g -> g.name.length() > 30 || g.arg.length() > 150);
    if (typ == '1' && tooLong) {
      return serverError(refId, 4, "field longer than the lock list's");
    }
    Response r = new Response();
    switch (typ) {
      case '1':
        enqueue(granules, owners, r);
        break;
      case '2':
        stat[CNT_DEQ]++;
        for (Entry g : granules) {
          for (Entry e : table) {
            if (same(e, g) && !Collections.disjoint(e.owners, owners)) {
              if (--e.count == 0) {
                table.remove(e);
              }
              break;
            }
          }
        }
        break;
      case '3':
        stat[CNT_DEQ_ALL]++;
        table.removeIf(e -> !Collections.disjoint(e.owners, owners));
        break;
      case '4':
        stat[CNT_CLN_UP]++;
        boolean all = !owner1.isEmpty() && owner1.chars().allMatch(c -> c == '*');
        table.removeIf(e -> all || !Collections.disjoint(e.owners, owners));
        break;
      case '-':
        Arrays.fill(stat, 0, 28, 0);
        break;
      case 'P':
        stat[CNT_PERM]++;
        break;
      case '0': case 'N': case 'G': case ' ':
        break;
      default:
        return serverError(refId, 4, "opcode '" + typ + "' not supported");
    }
    return response(refId, r, f[H + 25] != 0);
  }

  private static boolean same(Entry a, Entry b) {
    return a.name.equals(b.name) && a.arg.equals(b.arg) && a.mode.equals(b.mode);
  }

  /** All or nothing: a collision (rc 2) or a full table (rc 16) leaves the table as it was. */
  private void enqueue(List<Entry> granules, Set<String> owners, Response r) {
    stat[CNT_ENQ]++;
    for (Entry g : granules) {
      for (Entry e : table) {
        if (e.name.equals(g.name) && e.arg.equals(g.arg) && Collections.disjoint(e.owners, owners)
            && !(e.mode.equals("S") && g.mode.equals("S"))) {
          if (r.collided.isEmpty()) {
            r.holder = e;
          }
          r.collided.add(g);
          break;
        }
      }
    }
    if (!r.collided.isEmpty()) {
      r.rc = 2;
      stat[CNT_ENQ_FAIL]++;
      return;
    }
    List<Entry> next = new ArrayList<>();
    for (Entry e : table) {
      Entry copy = copy(e);
      next.add(copy);
    }
    for (Entry g : granules) {
      Entry held = null;
      for (Entry e : next) {
        if (same(e, g) && !Collections.disjoint(e.owners, owners)) {
          held = e;
          break;
        }
      }
      if (held != null) {
        held.count++;
      } else {
        next.add(copy(g));
      }
    }
    // The fixed limits of 200 entries, 100 arguments and 50 owners belong to this stub only; the
    // real enqueue server's lock table size is set by configuration.
    if (next.size() > MAX_ENTRIES || args(next) > MAX_ARGS || users(next) > MAX_USERS) {
      r.rc = 16;
      stat[CNT_ENQ_FAIL]++;
      return;
    }
    table = next;
    r.sucRequests = granules.size();
    peakEntries = Math.max(peakEntries, table.size());
    peakArgs = Math.max(peakArgs, args(table));
    peakUsers = Math.max(peakUsers, users(table));
  }

  private static Entry copy(Entry e) {
    Entry c = new Entry();
    c.name = e.name; c.arg = e.arg; c.mode = e.mode; c.owner1 = e.owner1; c.owner2 = e.owner2;
    c.client = e.client; c.uname = e.uname; c.tcode = e.tcode; c.obj = e.obj; c.owners = e.owners;
    c.count = e.count;
    return c;
  }

  private static int args(List<Entry> entries) {
    Set<String> args = new HashSet<>();
    entries.forEach(e -> args.add(e.name + '\0' + e.arg));
    return args.size();
  }

  private static int users(List<Entry> entries) {
    Set<String> users = new HashSet<>();
    entries.forEach(e -> users.addAll(e.owners));
    return users.size();
  }

  /** What a request answers besides the table identity, stamp and statistic. */
  static final class Response {
    int rc, sucRequests;
    Entry holder;
    List<Entry> collided = new ArrayList<>();
  }

  private byte[] response(int refId, Response r, boolean withStatistic) {
    Msg m = new Msg();
    m.head(refId, 2, withStatistic ? 8 : 0);
    int rec = m.reserve(76);
    Instant now = Instant.now();
    int secs = (int) now.getEpochSecond();
    reqNumber = secs == reqSecs ? reqNumber + 1 : 0;
    reqSecs = secs;
    int[] values = {76, 0x11005200, 2, r.rc, tabCreaTime, randomNumber, reqSecs, reqNumber,
        (int) (now.getEpochSecond() / 1000000000L), (int) (now.getEpochSecond() % 1000000000L), now.getNano()};
    for (int i = 0; i < values.length; i++) {
      m.putInt(rec + 4 * i, values[i]);
    }
    m.putInt(rec + 56, 0);
    m.putInt(rec + 60, r.collided.isEmpty() ? 0 : 1);
    m.putInt(rec + 64, r.sucRequests);
    if (withStatistic) {
      int st = m.reserve(20 + 4 * stat.length);
      m.putInt(32, st);
      int[] s = stat.clone();
      s[28] = MAX_USERS; s[29] = peakUsers; s[30] = users(table);
      s[31] = MAX_ARGS; s[32] = peakArgs; s[33] = args(table);
      s[34] = MAX_ENTRIES; s[35] = peakEntries; s[36] = table.size();
      int[] head = {20 + 4 * s.length, 0x14005300, 1, 0, s.length};
      for (int i = 0; i < head.length; i++) {
        m.putInt(st + 4 * i, head[i]);
      }
      for (int i = 0; i < s.length; i++) {
        m.putInt(st + 20 + 4 * i, s[i]);
      }
    }
    Entry h = r.holder;
    m.putInt(rec + 44, m.string(h == null ? "" : h.owner1));
    m.putInt(rec + 48, m.string(h == null ? "" : h.uname));
    m.putInt(rec + 52, m.string(h == null ? "" : h.obj));
    int list = m.array(r.collided.size());
    for (int i = 0; i < r.collided.size(); i++) {
      Entry g = r.collided.get(i);
      int row = m.array(4);
      m.putInt(row + 12, m.string(g.mode));
      m.putInt(row + 16, m.string(g.name));
      m.putInt(row + 20, m.string(g.arg));
      m.putInt(row + 24, m.int4(r.rc));
      m.putInt(list + 12 + 4 * i, row);
    }
    m.putInt(rec + 68, list);
    m.putInt(rec + 72, m.string(h == null ? "" : h.tcode));
    return m.bytes();
  }

  private byte[] serverError(int refId, int rc, String text) {
    Msg m = new Msg();
    m.head(refId, 5, 0);
    int rec = m.reserve(20);
    m.putInt(rec, 20);
    m.putInt(rec + 4, 0x15005300);
    m.putInt(rec + 8, 1);
    m.putInt(rec + 12, rc);
    m.putInt(rec + 16, m.string(text));
    return m.bytes();
  }

  /** The lock-table list, paged: op 1 takes a snapshot, op 2 continues at the echoed cursor. */
  private byte[] query(byte[] f, int q, int refId) {
    ByteBuffer b = ByteBuffer.wrap(f);
    int snapshot, cursor;
    if (b.getInt(q + 12) == 1) {
      snapshot = ++snapshotIds;
      // getList's region, table, user and client; a blank one selects all
      String[] selection = {str(f, q + 96), str(f, q + 100), str(f, q + 104), str(f, q + 108)};
      List<Entry> rows = new ArrayList<>();
      for (Entry e : table) {
        String[] values = {e.tcode, e.owner2, e.client, e.uname};
        boolean match = true;
        for (int i = 0; i < selection.length; i++) {
          match &= selection[i].isBlank() || selection[i].equals(values[i]);
        }
        if (match) {
          rows.add(e);
        }
      }
      snapshots.put(snapshot, rows);
      cursor = 0;
    } else {
      cursor = b.getInt(q + 20);
      snapshot = b.getInt(q + 24);
    }
    List<Entry> rows = snapshots.getOrDefault(snapshot, List.of());
    int end = Math.min(rows.size(), cursor + Math.max(1, b.getInt(q + 48)));
    if (end == rows.size()) {
      snapshots.remove(snapshot);
    }
    Msg m = new Msg();
    m.head(refId, 4, 0);
    int rec = m.reserve(72);
    int[] values = {72, 0x13005100, 1, 0, end, snapshot, 0, 0, 0, end == rows.size() ? 0 : 1,
        tabCreaTime, randomNumber};
    for (int i = 0; i < values.length; i++) {
      m.putInt(rec + 4 * i, values[i]);
    }
    int list = m.array(end - cursor);
    for (int i = cursor; i < end; i++) {
      Entry e = rows.get(i);
      int row = m.array(12);
      int[] cols = {m.int4(e.count), m.int4(0), m.int1(' '), m.string(e.name), m.string(e.mode),
          m.string(e.arg), m.string(e.owner1), m.string(e.owner2), m.string(e.obj), m.string(e.client),
          m.string(e.uname), m.string(e.tcode)};
      for (int c = 0; c < cols.length; c++) {
        m.putInt(row + 12 + 4 * c, cols[c]);
      }
      m.putInt(list + 12 + 4 * (i - cursor), row);
    }
    m.putInt(rec + 68, list);
    return m.bytes();
  }

  /** A UNI message being written; positions are relative to its start. */
  static final class Msg {
    byte[] b = new byte[512];
    int len;

    int reserve(int n) {
      if (len + n > b.length) {
        b = Arrays.copyOf(b, Math.max(2 * b.length, len + n));
      }
      len += n;
      return len - n;
    }

    void putInt(int p, int v) {
      ByteBuffer.wrap(b).putInt(p, v);
    }

    void head(int refId, int dataType, int status) {
      int p = reserve(36);
      putInt(p, 0x0102);
      System.arraycopy("enRootR\0".getBytes(StandardCharsets.US_ASCII), 0, b, p + 8, 8);
      byte[] flags = {2, 3, 2, 0x48};
      System.arraycopy(flags, 0, b, p + 16, 4);
      putInt(p + 20, refId);
      b[p + 24] = (byte) dataType;
      b[p + 25] = (byte) status;
      b[p + 26] = 0x3d;
      b[p + 27] = 0x3e;
      putInt(p + 28, 36);
    }

    private int object(int size, int type, int subtype, char tag1, char tag2) {
      int p = reserve((size + 3) & ~3);
      Arrays.fill(b, p + size, (p + size + 3) & ~3, (byte) '-');
      putInt(p, size);
      b[p + 4] = (byte) type;
      b[p + 5] = (byte) subtype;
      b[p + 6] = (byte) tag1;
      b[p + 7] = (byte) tag2;
      return p;
    }

    int string(String s) {
      byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
      int p = object(13 + bytes.length, 3, 3, 'S', '*');
      putInt(p + 8, s.length());
      System.arraycopy(bytes, 0, b, p + 12, bytes.length);
      b[p + 12 + bytes.length] = 0;
      return p;
    }

    int int4(int v) {
      int p = object(16, 2, 4, 'I', '4');
      putInt(p + 8, v);
      return p;
    }

    int int1(char v) {
      int p = object(13, 2, 1, 'I', '1');
      b[p + 8] = (byte) v;
      return p;
    }

    int array(int n) {
      int p = object(12 + 4 * n, 1, 0, 'A', '*');
      putInt(p + 8, n);
      return p;
    }

    byte[] bytes() {
      putInt(4, len);
      return Arrays.copyOf(b, len);
    }
  }
}
