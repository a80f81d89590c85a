package testutil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HexFormat;

/** Points the host name at a non-loopback address (a hosts file for jlaunch's JVM) and gives its MAC. */
public final class MacAddress {
  private MacAddress() {
  }

  /** {address, mac as 12 hex digits}, with Launch.javaOptions set for the next start; null if none. */
  public static String[] hostsFileFor(Path dir) throws Exception {
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      byte[] mac = ni.getHardwareAddress();
      if (ni.isLoopback() || mac == null || mac.length != 6) {
        continue;
      }
      for (InetAddress a : Collections.list(ni.getInetAddresses())) {
        if (a instanceof Inet4Address) {
          Path hosts = dir.resolve("hosts");
          Files.writeString(hosts, a.getHostAddress() + " " + InetAddress.getLocalHost().getHostName() + "\n");
          Launch.javaOptions = "-Djdk.net.hosts.file=" + hosts;
          return new String[] {a.getHostAddress(), HexFormat.of().formatHex(mac)};
        }
      }
    }
    return null;
  }
}
