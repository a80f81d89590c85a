/*
 * Stand-in for the GUID natives of com.sap.bc.proj.jstartup.JStartupGuidFactory: random
 * (version 4) GUIDs and their text form.
 */
package stubs.host.proj.jstartup;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class JStartupGuidFactoryHost {
  private JStartupGuidFactoryHost() {
  }

  public static void nativeCreateGuid(byte[] guid) {
    UUID u = UUID.randomUUID();
    ByteBuffer.wrap(guid).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
  }

  public static String nativeConvertGuid(byte[] guid) {
    ByteBuffer b = ByteBuffer.wrap(guid);
    return new UUID(b.getLong(), b.getLong()).toString();
  }
}
