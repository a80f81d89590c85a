/*
 * Stand-in for the message server that the cluster-control implementation (004_api) talks to.
 * It holds the cluster's instance table (seeded from stubs/msg/cluster.txt or the file given as
 * second argument), applies the controller's requests to it and tells every logged-on monitor
 * of each state change.
 * Start: java -cp stubs/target/stubs-1.0.jar stubs.msg.MessageServer <port> [seed file]
 *
 * Wire format: one request line, one answer line ("OK" or "ERROR <text>"); "LIST" answers
 * "LIST <n>" followed by n records of 115 bytes (name 40, host 40, address 32, NUL padded,
 * message type 1, state 1, reserved 1). "LOGON <type> <name>" answers "OK"; a monitor
 * (type 2) then gets "EVENT <name> <state>" lines. "FREE_CLUSTER" answers "OK", then the server
 * ends, which closes every connection and its port.
 */
package stubs.msg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageServer {
  static final int RECORD = 115;
  static final byte STARTING = 3, RUNNING = 5, STOPPING = 6, STOPPED = 7;
  /** Pause between two states of a walk, in ms. */
  static final int STEP = 200;

  /** name -> {host, address, type, state} */
  private final Map<String, String[]> instances = new LinkedHashMap<>();
  private final List<OutputStream> monitors = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    List<String> seed;
    if (args.length > 1) {
      seed = Files.readAllLines(Path.of(args[1]));
    } else {
      try (InputStream in = MessageServer.class.getResourceAsStream("cluster.txt")) {
        seed = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
      }
    }
    MessageServer ms = new MessageServer();
    for (String line : seed) {
      String[] f = line.trim().split("\\s+");
      if (f.length == 5 && !f[0].startsWith("#")) {
        ms.instances.put(f[0], new String[] {f[1], f[2], f[3], f[4]});
      }
    }
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("message server stand-in listening on port " + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      new Thread(() -> ms.serve(s), "ms-" + s.getPort()).start();
    }
  }

  private void serve(Socket s) {
    OutputStream out = null;
    try (s) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      out = s.getOutputStream();
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        String[] w = line.trim().split("\\s+");
        byte[] answer;
        try {
          answer = request(w, out);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
          answer = ("ERROR " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        }
        synchronized (out) {
          out.write(answer);
          out.flush();
        }
        if (w[0].equals("FREE_CLUSTER")) {
          System.exit(0);
        }
      }
    } catch (IOException e) {
      // the client went away
    } finally {
      synchronized (monitors) {
        monitors.remove(out);
      }
    }
  }

  private byte[] request(String[] w, OutputStream out) {
    switch (w[0]) {
      case "LOGON":
        if (w[1].equals("2")) {
          synchronized (monitors) {
            monitors.add(out);
          }
        }
        return ok();
      case "LIST":
        return list();
      case "RESTART_INSTANCE":
        walk(List.of(instance(w[1])), STOPPING, STOPPED, STARTING, RUNNING);
        return ok();
      case "RESTART_CLUSTER":
      case "INSTANT_RESTART_CLUSTER":
        walk(names(), STOPPING, STOPPED, STARTING, RUNNING);
        return ok();
      case "SHUTDOWN_INSTANCE":
        walk(List.of(instance(w[1])), STOPPING, STOPPED);
        return ok();
      case "SHUTDOWN_INSTANCE_ASYNC": {
        String name = instance(w[1]);
        new Thread(() -> walk(List.of(name), STOPPING, STOPPED)).start();
        return ok();
      }
      case "SHUTDOWN_CLUSTER":
      case "SHUTDOWN_CLUSTER_WITHOUT_SDM":
        walk(names(), STOPPING, STOPPED);
        return ok();
      case "SHUTDOWN_CLUSTER_ASYNC":
      case "SHUTDOWN_CLUSTER_WITHOUT_SDM_ASYNC":
        new Thread(() -> walk(names(), STOPPING, STOPPED)).start();
        return ok();
      case "SYNC_PROPERTIES":
      case "FREE_CLUSTER":
      case "DISABLE_PROCESSES":
      case "DISABLE_PROCESSES_EXCLUDE":
      case "ENABLE_PROCESSES":
      case "ENABLE_PROCESSES_EXCLUDE":
      case "BOOTSTRAP_PROCESSES":
      case "BOOTSTRAP_PROCESSES_EXCLUDE":
        return ok();
      default:
        throw new IllegalArgumentException("unknown request " + w[0]);
    }
  }

  private static byte[] ok() {
    return "OK\n".getBytes(StandardCharsets.UTF_8);
  }

  private String instance(String name) {
    synchronized (instances) {
      if (!instances.containsKey(name)) {
        throw new IllegalArgumentException("unknown instance " + name);
      }
    }
    return name;
  }

  private List<String> names() {
    synchronized (instances) {
      return new ArrayList<>(instances.keySet());
    }
  }

  private byte[] list() {
    synchronized (instances) {
      byte[] head = ("LIST " + instances.size() + "\n").getBytes(StandardCharsets.UTF_8);
      ByteBuffer b = ByteBuffer.allocate(head.length + RECORD * instances.size()).put(head);
      for (Map.Entry<String, String[]> e : instances.entrySet()) {
        int start = b.position();
        String[] v = e.getValue();
        put(b, start, e.getKey(), 40);
        put(b, start + 40, v[0], 40);
        put(b, start + 80, v[1], 32);
        b.position(start + 112);
        b.put(Byte.parseByte(v[2])).put(Byte.parseByte(v[3])).put((byte) 0);
      }
      return b.array();
    }
  }

  private static void put(ByteBuffer b, int pos, String text, int size) {
    byte[] t = text.getBytes(StandardCharsets.UTF_8);
    b.position(pos);
    b.put(t, 0, Math.min(t.length, size - 1));
  }

  /** Moves the instances through the states, telling the monitors of each change. */
  private void walk(List<String> names, byte... states) {
    for (byte state : states) {
      for (String name : names) {
        synchronized (instances) {
          instances.get(name)[3] = String.valueOf(state);
        }
        byte[] event = ("EVENT " + name + " " + state + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (monitors) {
          monitors.removeIf(m -> {
            try {
              synchronized (m) {
                m.write(event);
                m.flush();
              }
              return false;
            } catch (IOException e) {
              return true;
            }
          });
        }
      }
      try {
        Thread.sleep(STEP);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
