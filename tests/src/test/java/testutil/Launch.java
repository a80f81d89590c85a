package testutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts a program as README says (stubs/jlaunch) and talks to the stand-in's admin channel. */
public final class Launch {
  /**
   * Taken from the project.root property, or ".." from the working directory, and made absolute so
   * that resolve works from any run directory.
   */
  public static final Path ROOT = Path.of(System.getProperty("project.root", "..")).toAbsolutePath().normalize();

  /** Extra JVM options for the next start (JLAUNCH_JAVA_OPTS). */
  public static String javaOptions;

  public final Process process;
  public final Path out;
  public final Path err;

  private Launch(Process process, Path out, Path err) {
    this.process = process;
    this.out = out;
    this.err = err;
  }

  /** Starts stubs/jlaunch with the given profile lines (null: the shipped profile) in dir. */
  public static Launch start(Path dir, String profile, String... args) throws IOException {
    // No extra environment; the child inherits this JVM's environment.
    return start(dir, profile, Map.of(), args);
  }

  /** The same with more environment variables. */
  public static Launch start(Path dir, String profile, Map<String, String> env, String... args) throws IOException {
    List<String> cmd = new ArrayList<>(List.of(ROOT.resolve("stubs/jlaunch").toString()));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
    // Entries override inherited variables with the same name.
    pb.environment().putAll(env);
    // Used by one jlaunch start and then cleared, so later starts don't inherit it; java() never
    // applies it.
    if (javaOptions != null) {
      pb.environment().put("JLAUNCH_JAVA_OPTS", javaOptions);
      javaOptions = null;
    }
    // The profile text goes to a new temp file in dir, and its path is passed in JSTARTUP_PROFILE;
    // with null, that variable is not set here.
    if (profile != null) {
      Path p = Files.createTempFile(dir, "profile", "");
      Files.writeString(p, profile);
      pb.environment().put("JSTARTUP_PROFILE", p.toString());
    }
    Path out = Files.createTempFile(dir, "out", ".txt");
    Path err = Files.createTempFile(dir, "err", ".txt");
    // Input stays a pipe, so tests can write commands to process.getOutputStream().
    pb.redirectOutput(out.toFile()).redirectError(err.toFile()).redirectInput(ProcessBuilder.Redirect.PIPE);
    return new Launch(pb.start(), out, err);
  }

  /** Starts a plain java program with the given jars (relative to the project root) as class path. */
  public static Launch java(Path dir, String jars, String... args) throws IOException {
    StringBuilder cp = new StringBuilder();
    // jars is ':'-separated on every platform; each jar is resolved against ROOT and joined with
    // the platform's separator.
    for (String jar : jars.split(":")) {
      cp.append(ROOT.resolve(jar)).append(File.pathSeparator);
    }
    // "java" is looked up on PATH, and input is left as the default pipe, which lets the monitor
    // test write to it.
    List<String> cmd = new ArrayList<>(List.of("java", "-cp", cp.toString()));
    cmd.addAll(Arrays.asList(args));
    Path out = Files.createTempFile(dir, "out", ".txt");
    Path err = Files.createTempFile(dir, "err", ".txt");
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
    pb.redirectOutput(out.toFile()).redirectError(err.toFile());
    return new Launch(pb.start(), out, err);
  }

  /** Waits until the program's standard output contains text. */
  public void awaitOutput(String text) throws Exception {
    // Polls for up to 150 × 100 ms = 15 s, re-reading the whole output file each time.
    for (int i = 0; i < 150 && !out().contains(text); i++) {
      Thread.sleep(100);
    }
    if (!out().contains(text)) {
      throw new AssertionError("no '" + text + "' in: " + out() + err());
    }
  }

  public int waitFor(int seconds) throws Exception {
    if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
      // Kills the process on timeout so it doesn't outlive the test, and reports its output in the
      // failure message.
      process.destroyForcibly();
      throw new AssertionError("still running after " + seconds + " s: " + out() + err());
    }
    return process.exitValue();
  }

  public String out() throws IOException {
    return Files.readString(out);
  }

  public String err() throws IOException {
    return Files.readString(err);
  }

  public static int freePort() throws IOException {
    // Port 0 lets the system choose; the socket is closed before returning, so the port is only
    // likely to be free when the child binds it.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Sends one command to the admin channel on port and returns its answer. */
  public static String admin(int port, String command) throws Exception {
    // Connection failures are retried every 200 ms; the 52nd failure (tries 51) is rethrown.
    for (int tries = 0; ; tries++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        // Autoflush makes println send the command at once.
        PrintWriter w = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        w.println(command);
        StringBuilder answer = new StringBuilder();
        // The answer ends at a line that is just "." or at end of stream, and every line kept gets
        // a '\n'.
        for (String line = r.readLine(); line != null && !line.equals("."); line = r.readLine()) {
          answer.append(line).append('\n');
        }
        return answer.toString();
      } catch (IOException e) {
        if (tries > 50) {
          throw e;
        }
        Thread.sleep(200);
      }
    }
  }

  public static Path tempDir() throws IOException {
    File d = Files.createTempDirectory("jlaunch").toFile();
    d.deleteOnExit();
    return d.toPath();
  }
}
