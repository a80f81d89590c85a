/*
 * Stand-in for the launcher's front-end connection (FCA) layer: named queues reachable from every
 * process started with the stand-in on this machine. A queue is a loopback server socket of the
 * process that created it, found through a file of that name in the queue directory (profile
 * host/fca_dir, default <tmp>/jstartup-fca) holding "port pid". A connection is a loopback socket
 * carrying frames: 'M' the client's metadata, 'D' a data chunk as handed over, 'E' end of output.
 * A reader thread per end keeps the received chunks in memory, so no bound can block a writer.
 */
package stubs.host.proj.jstartup.fca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import com.sap.bc.proj.jstartup.fca.FCAConnection;
import com.sap.bc.proj.jstartup.fca.FCAException;

import stubs.host.Host;
import stubs.host.Jni;

public final class Fca {
  static final int API_VERSION = Host.getInt("host/fca_api_version", 2);
  public static final int BUFFER_SIZE = Host.getInt("host/fca_buffer_size", 65536);
  static final int NUM_QUEUES = Host.getInt("host/fca_num_queues", 64);
  static final int NUM_CONNS = Host.getInt("host/fca_num_conns", 1024);
  /** The client-side fields carried to the server side, in the order of the server constructor. */
  static final String[] META = {"remoteAddress", "remotePort", "localAddress", "localPort", "sessionIdx",
      "sessionId", "sessionIdFromUrl", "requestPath", "aliasId", "isSecure", "keySize", "cipherId", "certData"};
  static final Object[] NO_META = {null, 0, null, 0, 0, null, false, null, 0, false, 0, null, null};
  static final Class<?>[] SERVER_CTOR = {int.class, InetAddress.class, int.class, InetAddress.class, int.class,
      int.class, String.class, boolean.class, String.class, int.class, boolean.class, int.class, byte[].class,
      byte[][].class};
  private static final byte[] EOF = new byte[0];

  private static final AtomicInteger handles = new AtomicInteger();
  private static final Map<Integer, Object> objects = new ConcurrentHashMap<>();

  /** A queue created by this process; keySize > 0 makes it an indexed queue. */
  static final class Queue {
    final String name;
    final int keySize;
    final ServerSocket server;
    final Path file;
    final Map<String, End> postponed = new ConcurrentHashMap<>();

    Queue(String name, int keySize, ServerSocket server, Path file) {
      this.name = name;
      this.keySize = keySize;
      this.server = server;
      this.file = file;
    }
  }

  /** A client's attachment to a queue, possibly of another process. */
  static final class Attach {
    final int port;

    Attach(int port) {
      this.port = port;
    }
  }

  /** One end of a connection. */
  public static final class End {
    final int handle;
    public final Socket socket;
    private final DataOutputStream out;
    private final LinkedBlockingDeque<byte[]> in = new LinkedBlockingDeque<>();
    final CountDownLatch metaArrived = new CountDownLatch(1);
    volatile Object[] meta = NO_META;
    boolean metaSent, outputClosed, closed, peerDone;
    public boolean eof;
    public java.nio.ByteBuffer outBuf;
    public byte[] chunk;
    public int chunkPos;

    End(Socket socket, boolean client) throws IOException {
      this.socket = socket;
      socket.setTcpNoDelay(true);
      out = new DataOutputStream(socket.getOutputStream());
      metaSent = !client;
      handle = register(this);
      Thread reader = new Thread(this::receive, "fca-end-" + handle);
      reader.setDaemon(true);
      reader.start();
    }

    /** Keeps what the peer sends until its side ends; the socket closes when both sides have. */
    private void receive() {
      try {
        DataInputStream din = new DataInputStream(socket.getInputStream());
        for (int type = din.read(); type >= 0; type = din.read()) {
          byte[] data = new byte[din.readInt()];
          din.readFully(data);
          if (type == 'M') {
            try (ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(data))) {
              meta = (Object[]) o.readObject();
            }
            metaArrived.countDown();
          } else if (type == 'D') {
            in.add(data);
          } else {
            in.add(EOF);
          }
        }
      } catch (IOException | ClassNotFoundException e) {
        // the peer went away: end of stream
      }
      in.add(EOF);
      metaArrived.countDown();
      synchronized (this) {
        peerDone = true;
        if (closed) {
          closeSocket();
        }
      }
    }

    private void closeSocket() {
      try {
        socket.close();
      } catch (IOException e) {
        // closed anyway
      }
    }

    /** Sends one frame with one write; output to a peer that has gone is dropped. */
    public synchronized void send(int type, byte[] data, int off, int len) {
      try {
        byte[] frame = new byte[5 + len];
        frame[0] = (byte) type;
        java.nio.ByteBuffer.wrap(frame).putInt(1, len);
        System.arraycopy(data, off, frame, 5, len);
        out.write(frame);
        out.flush();
      } catch (IOException e) {
        // the peer has closed
      }
    }

    /** Before the first output of a client end: its metadata, taken from the client object. */
    public synchronized void sendMeta(Object client) {
      if (metaSent) {
        return;
      }
      metaSent = true;
      Object[] values = NO_META.clone();
      if (client != null && (Integer) Jni.get(client, "hConn") == handle) {
        for (int i = 0; i < META.length; i++) {
          values[i] = Jni.get(client, META[i]);
        }
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      try (ObjectOutputStream o = new ObjectOutputStream(b)) {
        o.writeObject(values);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      byte[] data = b.toByteArray();
      send('M', data, 0, data.length);
    }

    public synchronized void closeOutput(Object client) {
      sendMeta(client);
      if (!outputClosed) {
        outputClosed = true;
        send('E', EOF, 0, 0);
      }
    }

    /** The next received chunk, null at end of stream (and, when not waiting, when none is there). */
    public byte[] next(boolean wait) throws FCAException {
      if (chunk != null && chunkPos < chunk.length) {
        return chunk;
      }
      chunk = null;
      if (eof) {
        return null;
      }
      byte[] c;
      try {
        c = wait ? in.take() : in.poll();
      } catch (InterruptedException e) {
        throw new FCAException("interrupted");
      }
      if (c == EOF) {
        eof = true;
        return null;
      }
      chunk = c;
      chunkPos = 0;
      return c;
    }

    /** Bytes that can be read without waiting. */
    public int available() {
      int n = chunk == null ? 0 : chunk.length - chunkPos;
      for (byte[] c : in) {
        n += c.length;
      }
      return n;
    }

    /** Ends the output and releases the handle; the reader closes the socket once the peer's side ends. */
    public synchronized void close(Object client) {
      closeOutput(client);
      objects.remove(handle);
      closed = true;
      if (peerDone) {
        closeSocket();
      } else {
        try {
          socket.shutdownOutput();
        } catch (IOException e) {
          // the peer has gone
        }
      }
    }
  }

  private Fca() {
  }

  static int register(Object o) {
    int h = handles.incrementAndGet();
    objects.put(h, o);
    return h;
  }

  static <T> T get(int handle, Class<T> type) throws FCAException {
    Object o = objects.get(handle);
    if (!type.isInstance(o)) {
      throw new FCAException("invalid or closed FCA handle " + handle);
    }
    return type.cast(o);
  }

  public static End end(int handle) throws FCAException {
    return get(handle, End.class);
  }

  /** Files the end, unread input included, under key in an indexed queue of this process. */
  public static void postpone(End e, int hQueue, byte[] key) throws FCAException {
    Queue q = get(hQueue, Queue.class);
    if (key.length != q.keySize) {
      throw new FCAException("key of " + key.length + " bytes for a queue of key size " + q.keySize);
    }
    q.postponed.put(key(key), e);
  }

  static void unregister(int handle) {
    objects.remove(handle);
  }

  static int count(Class<?> type) {
    return (int) objects.values().stream().filter(type::isInstance).count();
  }

  static Path file(String name) throws IOException {
    Path dir = Host.file("host/fca_dir");
    if (dir == null) {
      dir = Path.of(System.getProperty("java.io.tmpdir"), "jstartup-fca");
    }
    Files.createDirectories(dir);
    return dir.resolve(URLEncoder.encode(name, StandardCharsets.UTF_8));
  }

  /** The port of a live queue of that name, -1 if there is none. */
  static int port(Path file) throws IOException {
    if (!Files.exists(file)) {
      return -1;
    }
    String[] f = Files.readString(file).trim().split(" ");
    boolean alive = ProcessHandle.of(Long.parseLong(f[1])).map(ProcessHandle::isAlive).orElse(false);
    return alive ? Integer.parseInt(f[0]) : -1;
  }

  static String key(byte[] key) {
    return HexFormat.of().formatHex(key);
  }

  /** The connection class the host builds for its API version. */
  static Class<? extends FCAConnection> connectionClass() {
    try {
      String impl = API_VERSION < 2 ? "impl1" : "impl2";
      return Class.forName("com.sap.bc.proj.jstartup.fca." + impl + ".FCAConnection").asSubclass(FCAConnection.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  static FCAConnection clientObject(End e) {
    return Jni.newObject(connectionClass(), new Class<?>[] {int.class}, e.handle);
  }

  /** The server-side object of an end, carrying the client's metadata. */
  static FCAConnection serverObject(End e) throws FCAException {
    try {
      e.metaArrived.await();
    } catch (InterruptedException ex) {
      throw new FCAException("interrupted");
    }
    Object[] args = new Object[SERVER_CTOR.length];
    args[0] = e.handle;
    System.arraycopy(e.meta, 0, args, 1, e.meta.length);
    return Jni.newObject(connectionClass(), SERVER_CTOR, args);
  }
}
