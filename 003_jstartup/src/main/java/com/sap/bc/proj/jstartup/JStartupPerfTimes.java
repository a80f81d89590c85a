/*
 * Reports the host's MAC address and measures the cost and accuracy of the native timer calls.
 * getMacAddress picks a branch from the os.name property, runs that platform's network tool, and
 * collects its standard output as one string. It hands the string to the matching parser, which
 * walks it line by line. The Linux and Windows parsers tie a MAC to the local host's IP and return
 * it as twelve characters without separators through condenseMacAddress. The static initializer
 * hands the class to JStartupNatives when the class is first initialized, before main or any of
 * the four native timer methods runs, and main chooses a timing report, a network report or both
 * from its arguments.
 */
package com.sap.bc.proj.jstartup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class JStartupPerfTimes
{
  //******************************************************************************************
  // 
  // statics
  //
  //******************************************************************************************

  static {
      JStartupNatives.registerNatives(JStartupPerfTimes.class);
  }

  // Konstruktor
  public JStartupPerfTimes()
  {
  }

  //
  // MAC address
  //
  public String getMacAddress() throws IOException
  {
    String os = System.getProperty("os.name");

    // Parse failures are printed and rethrown as IOException with the same message, so callers
    // only ever see IOException. An os.name matching none of the prefixes also ends in
    // IOException, and OS/400 yields the literal n/a without running any tool.
    try {
      if (os.startsWith("Windows")) {
        return windowsParseMacAddress(windowsRunIpConfigCommand());
      }
      else
      if (os.startsWith("Linux")) {
        return linuxParseMacAddress(linuxRunIfConfigCommand());
      }
      else
      if (os.startsWith("HP-UX")) {
        return hpuxParseMacAddress(hpuxRunIfConfigCommand());
      }
      else
      if (os.startsWith("OS/400")) {
        return "n/a";
      }
      else {
        throw new IOException("unknown operating system: " + os);
      }
    }
    catch(ParseException ex) {
      ex.printStackTrace();
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Keeps the two characters of each of the six 3-character groups and drops the separators, so
   * "00:1A:2B:3C:4D:5E" or "00-1A-2B-3C-4D-5E" becomes "001A2B3C4D5E". The input needs at least 17
   * characters or substring throws, which the callers' 17-character checks ensure.
   */
  private String condenseMacAddress(String In)
  {
    String Out = "";

    for (int Ofs = 0; Ofs < 6; Ofs++) {
      Out = Out + In.substring(Ofs * 3, Ofs * 3 + 2);
    }

    return Out;
  }

  /**
   * Returns the HWaddr / ether value of the interface block that lists the local host's IP, in
   * either order within the block.
   */
  private String linuxParseMacAddress(String ipConfigResponse) throws ParseException
  {
    // The address to match is the textual IP from InetAddress.getLocalHost. If it cannot be
    // resolved, that becomes a ParseException at offset 0, which getMacAddress turns into
    // IOException.
    String               localHost = null;
    try {
      localHost = InetAddress.getLocalHost().getHostAddress();
    }
    catch (java.net.UnknownHostException ex) {
      ex.printStackTrace();
      throw new ParseException(ex.getMessage(), 0);
    }

    StringTokenizer      tokenizer = new StringTokenizer(ipConfigResponse, "\n");
    String               lastMacAddress = null;
    boolean              hostInBlock = false;

    while(tokenizer.hasMoreTokens()) {
      String             rawLine = tokenizer.nextToken();
      String             line = rawLine.trim();

      // a line that is not indented starts the block of the next interface
      if (!Character.isWhitespace(rawLine.charAt(0))) {
        // Both the remembered MAC and the host flag are reset, so a MAC from one interface is
        // never paired with the IP of another.
        lastMacAddress = null;
        hostInBlock = false;
      }
      // the whole address, not a prefix of a longer one (10.0.0.1 is not in 10.0.0.12)
      hostInBlock = hostInBlock || line.matches(".*\\b" + Pattern.quote(localHost) + "\\b.*");

      // see if line contains MAC address: "HWaddr <mac>" (older ifconfig) or "ether <mac> ..." (newer)
      int macAddressPosition = line.indexOf("HWaddr");
      // For "ether 00:11:22:33:44:55  txqueuelen 1000" the second whitespace-separated field is
      // taken. For "eth0 Link encap:Ethernet  HWaddr 00:11:22:33:44:55" the text after the six
      // letters of HWaddr is taken, trimmed. HWaddr at position 0 or absent gives an empty
      // candidate, which the length check rejects.
      String macAddressCandidate = line.startsWith("ether ") ? line.split("\\s+")[1]
          : macAddressPosition > 0 ? line.substring(macAddressPosition + 6).trim() : "";
      // A later 17-character candidate in the same block replaces an earlier one.
      if (linuxIsMacAddress(macAddressCandidate)) {
        lastMacAddress = macAddressCandidate;
      }

      // the MAC and the IP address may come in either order within the interface's block
      if (hostInBlock && lastMacAddress != null) {
        // Returns as soon as both are known, so the first block holding the IP decides. A block
        // with the IP but no MAC is dropped at the next unindented line, and the scan goes on.
        return condenseMacAddress(lastMacAddress);
      }
    }

    // Reached when the local IP's block has no MAC; the whole tool output goes into the message.
    ParseException ex = new ParseException("cannot read MAC address for " + localHost + " from [" + ipConfigResponse + "]", 0);
    ex.printStackTrace();
    throw ex;
  }

  /**
   * Accepts exactly 17 characters, the length of six two-character groups joined by five
   * separators, as in "00:11:22:33:44:55".
   */
  private boolean linuxIsMacAddress(String macAddressCandidate)
  {
    // Must be 17 chars in size. (12 chars + 5 separator chars).
    if (macAddressCandidate.length() != 17) {
        return false;
    }

    return true;  
  }

  private String linuxRunIfConfigCommand() throws IOException
  {
    // Runs /sbin/ifconfig without arguments and copies its standard output into the buffer byte by
    // byte until end of stream, each byte widened to one char.
    Process p = Runtime.getRuntime().exec("/sbin/ifconfig");
    InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
    StringBuffer buffer = new StringBuffer();

    for (;;) {
      int c = stdoutStream.read();
  
      if (c == -1) {
        break;
      }

      buffer.append((char)c);
    }

    String outputText = buffer.toString();

    stdoutStream.close();

    return outputText;
  }

  /**
   * Returns the first line whose text after the first "0x", trimmed, is exactly 12 characters; for
   * example "0x0123456789AB" gives "0123456789AB", returned unchanged since it has no separators.
   * No IP matching is done here, so the first qualifying line of the lanscan output wins.
   */
  private String hpuxParseMacAddress(String ipConfigResponse) throws ParseException
  {
    String               localHost = null;
    StringTokenizer      tokenizer = new StringTokenizer(ipConfigResponse, "\n");
    String               lastMacAddress = null;

    while(tokenizer.hasMoreTokens()) {
      String             line = tokenizer.nextToken().trim();

      if (lastMacAddress != null) {
        return lastMacAddress;
      }

      // see if line contains MAC address
      int macAddressPosition = line.indexOf("0x");
      String macAddressCandidate = line.substring(macAddressPosition + 2).trim();

      if (hpuxIsMacAddress(macAddressCandidate)) {
        if (hpuxIsMacAddress(macAddressCandidate)) {
          lastMacAddress = macAddressCandidate;
          return lastMacAddress;
        }
      }
    }

    ParseException ex = new ParseException("cannot read MAC address for " + localHost + " from [" + ipConfigResponse + "]", 0);
    ex.printStackTrace();
    throw ex;
  }

  private boolean hpuxIsMacAddress(String macAddressCandidate)
  {
    // Must be 12 chars in size (no separator chars).
    if (macAddressCandidate.length() != 12) {
        return false;
    }

    return true;  
  }

  private String hpuxRunIfConfigCommand() throws IOException
  {
    // Runs lanscan -a and reads its standard output the same way as the Linux runner.
    Process p = Runtime.getRuntime().exec("lanscan -a");
    InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
    StringBuffer buffer = new StringBuffer();

    for (;;) {
      int c = stdoutStream.read();
  
      if (c == -1) {
        break;
      }

      buffer.append((char)c);
    }

    String outputText = buffer.toString();
    stdoutStream.close();

    return outputText;
  }

  /**
   * Pairs a line ending in the local IP with the most recent MAC seen above it, so the MAC line
   * must come first. For example, "Physical Address. . . : 00-1A-2B-3C-4D-5E" is remembered, and a
   * later line ending in the local IP returns "001A2B3C4D5E".
   */
  private String windowsParseMacAddress(String ipConfigResponse) throws ParseException
  {
    String               localHost = null;
    try {
      localHost = InetAddress.getLocalHost().getHostAddress();
    }
    catch (java.net.UnknownHostException ex) {
      ex.printStackTrace();
      throw new ParseException(ex.getMessage(), 0);
    }

    StringTokenizer      tokenizer = new StringTokenizer(ipConfigResponse, "\n");
    String               lastMacAddress = null;

    while(tokenizer.hasMoreTokens()) {
      String             line = tokenizer.nextToken().trim();

      // see if line contains IP address
      if (line.endsWith(localHost) && lastMacAddress != null) {
        lastMacAddress = condenseMacAddress(lastMacAddress);
        return lastMacAddress;
      }

      // see if line contains MAC address
      int macAddressPosition = line.indexOf(":");
      // Lines without a colon, or starting with one, cannot hold a "label : value" pair and are
      // skipped; the value is everything after the first colon.
      if (macAddressPosition <= 0) {
        continue;
      }
    
      System.out.println("macAddressCandidate: " + line);
      String macAddressCandidate = line.substring(macAddressPosition + 1).trim();
      if (windowsIsMacAddress(macAddressCandidate)) {
        // Each new 17-character value replaces the previous one, so the MAC nearest above the IP
        // line is used.
        lastMacAddress = macAddressCandidate;
        continue;
      }
    }

    ParseException ex = new ParseException("cannot read MAC address from [" + ipConfigResponse + "]", 0);
    ex.printStackTrace();
    throw ex;
  }

  private boolean windowsIsMacAddress(String macAddressCandidate)
  {
    // Must be 17 chars in size. (12 chars + 5 separator chars).
    if (macAddressCandidate.length() != 17) {
        return false;
    }

    return true;  
  }

  private String windowsRunIpConfigCommand() throws IOException
  {
    // Runs ipconfig /all and reads its standard output like the other runners.
    Process p = Runtime.getRuntime().exec("ipconfig /all");
    InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
    StringBuffer buffer = new StringBuffer();

    for (;;) {
      int c = stdoutStream.read();
  
      if (c == -1) {
        break;
      }

      buffer.append((char)c);
    }

    String outputText = buffer.toString();
    stdoutStream.close();

    return outputText;
  }

  /**
   * Native timer entry points, implemented outside Java; main prints their results and their
   * differences labelled as microseconds.
   */
  public static native long  getStampUs();
  public static native long  getDeltaUs(long startUs);
  public static native long  getDelta2Us(long startUs, long endUs);
  public static native long  elapsed();

  //
  // main
  //

  public static void main(String[] args)
  {
    // Any argument other than -time or -mac, including -all, sets CmdAll, which like -mac enables
    // only the network report. The timing report runs only with -time, so "-time -mac" prints
    // both.
    boolean     CmdAll         = false;
    boolean     CmdMacAddress  = false;
    boolean     CmdTime        = false;

    // Without arguments nothing is printed.
    if (args.length == 0) {
      return;
    }

    for (int argc = 0; argc < args.length; argc++) {
      if (args[argc].compareTo("-time") == 0) {
        CmdTime = true;
      }
      else
      if (args[argc].compareTo("-mac") == 0) {
        CmdMacAddress = true;
      }
      else
      if (args[argc].compareTo("-all") == 0) {
        CmdAll = true;;
      }
      else {
        CmdAll = true;
      }
    }
  
    try {
      JStartupPerfTimes  perfTimes = new JStartupPerfTimes();

      if (CmdTime) {
        long  t1 = 0;
        long  t2 = 0;
        long  t3 = 0;
        long  t4 = 0;

        System.out.println();
        System.out.println("Time measurement: Overhead");
        System.out.println();
        // With nothing between the stamp and the delta, the printed value is the cost of the calls
        // themselves; each variant is measured twice in a row.
        t1 = JStartupPerfTimes.getStampUs();
        t2 = JStartupPerfTimes.getDeltaUs(t1);
        System.out.println("getStampUs, getDeltaUs     : " + t2 + "us");
        t1 = JStartupPerfTimes.getStampUs();
        t2 = JStartupPerfTimes.getDeltaUs(t1);
        System.out.println("getStampUs, getDeltaUs     : " + t2 + "us");
        t1 = JStartupPerfTimes.getStampUs();
        t2 = JStartupPerfTimes.getStampUs();
        t3 = JStartupPerfTimes.getDelta2Us(t1, t2);
        System.out.println("getStampUs 2x, getDelta2Us : " + t3 + "us");
        t1 = JStartupPerfTimes.getStampUs();
        t2 = JStartupPerfTimes.getStampUs();
        t3 = JStartupPerfTimes.getDelta2Us(t1, t2);
        System.out.println("getStampUs 2x, getDelta2Us : " + t3 + "us");

        t1 = JStartupPerfTimes.elapsed();
        t2 = JStartupPerfTimes.elapsed();
        t3 = JStartupPerfTimes.getDelta2Us(t1, t2);
        System.out.println("elapsed 2x, getDelta2Us    : " + t3 + "us");
        t1 = JStartupPerfTimes.elapsed();
        t2 = JStartupPerfTimes.elapsed();
        t3 = JStartupPerfTimes.getDelta2Us(t1, t2);
        System.out.println("elapsed 2x, getDelta2Us    : " + t3 + "us");

        t1 = JStartupPerfTimes.elapsed();
        // The currentTimeMillis result is overwritten when t3 is reused; only the time that call
        // takes between the two elapsed readings is printed.
        t3 = System.currentTimeMillis();
        t2 = JStartupPerfTimes.elapsed();
        t3 = JStartupPerfTimes.getDelta2Us(t1, t2);
        System.out.println("System.currentTimeMillis() : " + t3 + "us (elapsed())");
        t1 = JStartupPerfTimes.elapsed();
        t3 = System.currentTimeMillis();
        t2 = JStartupPerfTimes.elapsed();
        t3 = JStartupPerfTimes.getDelta2Us(t1, t2);
        System.out.println("System.currentTimeMillis() : " + t3 + "us (elapsed())");

        t1 = JStartupPerfTimes.getStampUs();
        t3 = System.currentTimeMillis();
        t2 = JStartupPerfTimes.getDeltaUs(t1);
        System.out.println("System.currentTimeMillis() : " + t2 + "us (getStampUs())");

        //*** time accuracy
        System.out.println("");
        System.out.println("Time accuracy: polling time for 100ms");
        System.out.println("");

        // poll for length of 100ms
        t3 = System.currentTimeMillis()/100;
        // Dividing by 100 gives the index of the current 100 ms slot, and spinning until it
        // changes aligns the start to a slot boundary.
        while ( (t4 = System.currentTimeMillis()/100L) == t3) {}
        for (int i = 0; i < 3; i++) {
          t3 = System.currentTimeMillis()/100;
          while ( (t4 = System.currentTimeMillis()/100L) == t3) {}
          t1 = JStartupPerfTimes.getStampUs();
          // Spins through one whole slot, so the measured span is about 100 ms by the system
          // clock. The value in parentheses is the deviation in microseconds; for example, 100250
          // us prints 250us.
          while ( System.currentTimeMillis()/100L == t4) {}
          t2 = JStartupPerfTimes.getDeltaUs(t1);
          t4 = t2 - 100000;
          System.out.println("100 milliseconds, getStampUs : " + t2 + "us" + " (" + t4 + "us)");
        }

        for (int i = 0; i < 3; i++) {
          t3 = System.currentTimeMillis()/100;
          while ( (t4 = System.currentTimeMillis()/100L) == t3) {}
          t1 = JStartupPerfTimes.elapsed();
          while ( System.currentTimeMillis()/100L == t4) {}
          t2 = JStartupPerfTimes.elapsed();
          t3 = JStartupPerfTimes.getDelta2Us(t1, t2);
          t4 = t3 - 100000;
          System.out.println("100 milliseconds, elapsed    : " + t3 + "us" + " (" + t4 + "us)");
        }



        System.out.println("");
        System.out.println("Time accuracy: sleep(100ms");
        System.out.println("");

        for (int i = 0; i < 3; i++) {
          t1 = JStartupPerfTimes.getStampUs();
          // Thread.sleep may throw InterruptedException, which is caught at the end of main and
          // ends the timing report there.
          Thread.sleep(100L);
          t2 = JStartupPerfTimes.getDeltaUs(t1);
          t3 = t2 - 100000;
          System.out.println("Thread.sleep(100), getStampUs : " + t2 + "us" + " (" + t3 + "us)");
        }

        for (int i = 0; i < 3; i++) {
          t1 = JStartupPerfTimes.elapsed();
          Thread.sleep(100L);
          t2 = JStartupPerfTimes.elapsed();
          t3 = JStartupPerfTimes.getDelta2Us(t1, t2);
          t4 = t3 - 100000;
          System.out.println("Thread.sleep(100), elapsed    : " + t3 + "us" + " (" + t4 + "us)");
        }

        System.out.println("");
        t1 = JStartupPerfTimes.getStampUs();
        t2 = JStartupPerfTimes.elapsed();
        // Multiplying milliseconds by 1000 puts the system clock on the same microsecond scale as
        // the two native readings printed beside it.
        t3 = System.currentTimeMillis()*1000;
        System.out.println("Time via perfTimes.getStampUs()     : " + t1 + "us");
        System.out.println("Time via perfTimes.elapsed()        : " + t2 + "us");
        System.out.println("Time via System.currentTimeMillis() : " + t3 + "us");
      }

      if (CmdMacAddress || CmdAll) {
        try {
          System.out.println();
          System.out.println("Network infos");
          System.out.println("  Operating System: " + System.getProperty("os.name"));
          System.out.println("  IP/Localhost: " + InetAddress.getLocalHost().getHostAddress());
          System.out.println("  MAC Address: " + perfTimes.getMacAddress());
        }
        catch(Throwable t) {
          // Any failure in the network report, including IOException for an unknown OS, is printed
          // here, so main still returns normally.
          t.printStackTrace();
        }
      }
    }

    catch(java.lang.InterruptedException ie) {
      ie.printStackTrace();
    }

    catch(Exception e) {
      // Other exceptions print only their message.
      System.out.println("Exception : " + e.getMessage());
    }
  }
}
