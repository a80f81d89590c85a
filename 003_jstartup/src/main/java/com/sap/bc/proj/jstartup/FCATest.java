/*
 * Runs an interactive or batch-scripted exercise of the FCA classes: server threads accept FCA
 * connections and echo each length-prefixed message back with every byte inverted. A client made
 * in the main loop attaches to a named queue, connects and sends messages; a DataReader thread
 * reads and hex-dumps each reply. Messages are a 4-byte little-endian length from pack/unpack,
 * then that many bytes, and a negative length tells a server to stop. All threads share printLock
 * for console output, fcaServerName for the default queue name and errN, which main returns as the
 * exit code. SocketConnector must create srvSock before mainLoop connects clientSock to it.
 */
package com.sap.bc.proj.jstartup;

import com.sap.bc.proj.jstartup.fca.FCAClient;
import com.sap.bc.proj.jstartup.fca.FCAConnection;
import com.sap.bc.proj.jstartup.fca.FCAException;
import com.sap.bc.proj.jstartup.fca.FCAProperties;
import com.sap.bc.proj.jstartup.fca.FCAServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

/**
 * Drives the test from its constructor: parses the batch argument, prints the menu and runs
 * mainLoop until 'Q' or an exception.
 */
public class FCATest {
    /**
     * Console reader for commands and prompts; used whenever the batch string is empty or used up.
     */
    BufferedReader in;
    /**
     * Client end of a local socket pair made in mainLoop, offered to client.connect by the 'c'
     * then 'c' choice.
     */
    Socket clientSock = null;
    /**
     * Server end of the local socket pair; it is set by the SocketConnector thread when accept
     * returns.
     */
    Socket serverSock = null;
    /**
     * Listening socket on an ephemeral port, created in the SocketConnector constructor so
     * mainLoop can read its port right away.
     */
    ServerSocket srvSock = null;
    /**
     * Shared monitor held around console output from all threads so a prefix and its stack trace
     * stay together.
     */
    Object printLock;
    /**
     * Name of the server most recently started; each server thread overwrites it, and the 'A'
     * command uses it when no name is entered.
     */
    String fcaServerName;
    /**
     * Command script from "-batch <chars>"; each character is one command or answer, and it is
     * cleared once fully consumed.
     */
    String batch="";
    /**
     * Error counter raised by every caught exception in every thread; main passes it to
     * System.exit.
     */
    int errN=0;

    /**
     * Server thread that handles one message per accepted connection and then accepts the next
     * one, until it reads a negative length.
     */
    class SingleServer extends Thread {
        private int num;
        File tf;
        PrintWriter writer;

        SingleServer(int num) {
            setName(new StringBuffer("SingleServer-").append(num).toString());
            this.num = num;
        }

        public void run() {
            FCAServer server = null;
            FCAConnection conn = null;

            byte[] lbuf = new byte[4] ;
            byte [] dbuf;
            
            try {
                // Each server number gets its own trace file in the working directory, for example
                // fcaSingleServer0.trace.
                tf = new File("fcaSingleServer"+num+".trace");
                writer = new PrintWriter(new FileOutputStream(tf));
                writer.println((new Date()).toString());
                writer.flush();                
            } catch (FileNotFoundException e) {
                print(e);
                errN++;
            }
 
           
            try {
                // Writes the shared default queue name, so a later 'A' with an empty answer
                // attaches to this server.
                fcaServerName = new StringBuffer("FCA_SINGLE_").append(num).toString();
                server = new FCAServer(fcaServerName);
                print(new StringBuffer("got server: ").append(server).toString());

                int len,sum,got;
                InputStream in;
                OutputStream out;
                while (true) {
                    print("waiting for incoming connections");
                    conn = server.accept();
                    print(new StringBuffer("got connection: ").append(conn).toString());

                    sum = 0;
                    in = conn.getInputStream();
                    // The length prefix is read in a loop as well, so a prefix split across reads
                    // is still assembled into all 4 bytes.
                    for(sum = 0; sum < 4;) {
                        got = in.read(lbuf, sum, 4-sum);
                        if(got < 0)
                            throw new IOException("unexpected read EOF");
                        sum += got;
                    }
                    // The prefix is little-endian; a negative value such as pack(-1) ends the
                    // accept loop without a reply.
                    len = unpack(lbuf);
                    if(len < 0) {
                        print(new StringBuffer("got message with ").append(len).append(" length.").toString());
                        break;
                    }
                    dbuf = new byte[len];
                    for(sum = 0; sum < len;) {
                        got = in.read(dbuf,sum,len-sum);
                        if(got < 0)
                            throw new IOException("unexpected read EOF");
                        sum += got;
                    }
                    print(new StringBuffer("received message - length: ").
                            append(len).append(", got ").append(sum).append(" bytes.").toString());
                    // The input stream is closed once the whole message is read, before the reply
                    // is written on the output stream.
                    in.close();
                    // Inverts each byte, so a sent 0x01 comes back as 0xfe; this matches
                    // processMessage.
                    for(int i=0; i < dbuf.length;i++)
                        dbuf[i] = (byte)(dbuf[i] ^ 0xff);                    
                    out = conn.getOutputStream();
                    // The reply reuses the received prefix unchanged, because the inverted payload
                    // has the same length.
                    out.write(lbuf);
                    out.write(dbuf,0,sum);
                    out.close();
                    // Closing here ends this exchange; the loop then blocks in accept for the next
                    // client connection.
                    conn.close();
                } 
            } catch (Exception e) {
                print(e);
                errN++;
            } finally {
                try {
                    if(conn != null)
                        conn.close();
                } catch (IOException e) {
                    print(e);
                    errN++;
                }
                try {
                    if(server != null)
                        server.close();
                } catch (FCAException e) {
                    print(e);
                    errN++;
                }
            }
            print("terminating.");
            writer.flush();
            writer.close();
        }

        /**
         * Writes the message to the console under printLock and to this thread's trace file,
         * flushing so the trace survives an abrupt end.
         */
        private void print(String msg) {
            synchronized (printLock) {
                System.out.println(new StringBuffer("SingleServer ").append(num).append(": ").append(msg).toString());
            }
            writer.println(new StringBuffer("SingleServer ").append(num).append(": ").append(msg).toString());
            writer.flush();        }

        private void print(Exception e) {
            synchronized (printLock) {
                System.out.print(new StringBuffer("SingleServer ").append(num).append(": ").toString());
                e.printStackTrace();
            }
            e.printStackTrace(writer);
            writer.flush();
        }
    }

    /**
     * Server thread that accepts a single connection and answers any number of messages on it
     * until it reads a negative length.
     */
    class MultiServer extends Thread {
        private int num;
        File tf;
        PrintWriter writer;

        MultiServer (int num) {
            setName(new StringBuffer("MultiServer-").append(num).toString());
            this.num = num;
        }

        public void run() {
            FCAServer server = null;
            FCAConnection conn = null;

            byte[] lbuf = new byte[4];
            byte[] dbuf;
            
            int msg = 0;
            try {
                tf = new File("fcaMultiServer"+num+".trace");
                writer = new PrintWriter(new FileOutputStream(tf));
                writer.println((new Date()).toString());
                writer.flush();
            } catch (FileNotFoundException e) {
                print(e);
                errN++;
            }

            
            try {
                fcaServerName = new StringBuffer("FCA_MULTI_").append(num).toString();
                server = new FCAServer(fcaServerName);
                print(new StringBuffer("got server: ").append(server).toString());

                print("waiting for incoming connections");
                // Only one connection is accepted; all later messages must arrive on this same
                // connection.
                conn = server.accept();
                print(new StringBuffer("got connection: ").append(conn).toString());
                InputStream in = conn.getInputStream();
                OutputStream out = conn.getOutputStream();
                int len,sum,got;

                // msg counts the messages answered and is reported when the thread ends, including
                // after an exception.
                for (msg = 0; true; msg++) {
                    print("waiting for incoming messages");
                    sum = 0;
                    len = 4;
                    for(sum = 0; sum < len;) {
                        got = in.read(lbuf, sum, len-sum);
                        if(got < 0)
                            throw new IOException("unexpected read EOF");
                        sum += got;
                    }
                    len = unpack(lbuf);
                    print(new StringBuffer("got message with ").append(len).append(" length.").toString());
                    // A negative length closes both streams and stops without a reply; conn and
                    // server are then closed in the finally block.
                    if(len < 0) {
                        out.close();
                        in.close();
                        break;
                    }
                    dbuf = new byte[len];
                    for(sum = 0; sum < len;) {
                        got = in.read(dbuf,sum,len-sum);
                        if(got < 0)
                            throw new IOException("unexpected read EOF");
                        sum += got;
                    }
                    print(new StringBuffer("received message - length: ").append(len).
                            append(", got ").append(sum).append(" bytes.").toString());
                    for(int i=0; i < dbuf.length;i++)
                        dbuf[i] = (byte)(dbuf[i] ^ 0xff);

                    out.write(lbuf);
                    out.write(dbuf,0,sum);
                    // Flushes rather than closes, so the connection stays open for the next
                    // message.
                    out.flush();
                }
            } catch(IOException e1) {
                print(e1);
                errN++;
            } finally {
                try {
                    if(conn != null)
                        conn.close();
                } catch (IOException e) {
                    print(e);
                    errN++;
                }
                try {
                    if(server != null)
                        server.close();
                } catch (FCAException e) {
                    print(e);
                    errN++;
                }
            }

            print(new StringBuffer("terminating after ").append(msg).append(" messages.").toString());
            writer.flush();
            writer.close();
        }
        private void print(String msg) {
            synchronized (printLock) {
                System.out.println(new StringBuffer("MultiServer ").append(num).append(": ").append(msg).toString());
            }
            writer.println(new StringBuffer("MultiServer ").append(num).append(": ").append(msg).toString());
            writer.flush();
        }

        private void print(Exception e) {
            synchronized (printLock) {
                System.out.print(new StringBuffer("MultiServer ").append(num).append(": ").toString());
                e.printStackTrace();
            }
            e.printStackTrace(writer);
            writer.flush();
        }
    }


    /**
     * Creates a listening socket and, when started, accepts exactly one connection into
     * serverSock.
     */
    class SocketConnector extends Thread {
        ServerSocket ss;

        SocketConnector () {
            try {
                // Port 0 lets the system choose a free port, which mainLoop reads through
                // getLocalPort.
                srvSock = new ServerSocket(0);
            } catch (IOException e) {
                print(e);
                errN++;
            }
        }

        public void run() {
            try {
                // Blocks until mainLoop connects clientSock, then stores the accepted end in the
                // shared field.
                serverSock = srvSock.accept();
            } catch (IOException e) {
                print(e);
                errN++;
            }
        }
    }

    /**
     * Reads one reply from a connection's input stream and prints it with dumpData.
     */
    class DataReader extends Thread {
        InputStream is;       

        DataReader(InputStream is) {
            String name = getName();
            // Reuses the number from the default thread name, so "Thread-3" becomes
            // "DataReader-3".
            setName(new StringBuffer("DataReader").append(name.substring(name.indexOf('-'))).toString());
            print(new StringBuffer().append(this).append(" started.").toString());
            this.is = is;
        }

        public void run() {
            try {
                int len,sum,got;
                byte[] lbuf = new byte[4];
                byte[] dbuf;

                // Locking the stream makes readers started on the same connection take whole
                // messages one after another instead of splitting their bytes.
                synchronized(is) {
                    sum = 0;
                    len = 4;
                    for(sum = 0; sum < len;) {
                        got = is.read(lbuf,sum,len-sum);
                        if(got < 0)
                            throw new IOException("unexpected read EOF");
                        sum += got;
                    }
                    len = unpack(lbuf);
                    print(new StringBuffer("got message with ").append(len).append(" length.").toString());
                    // A negative length produces no payload read and no dump.
                    if(len >= 0) {
                        dbuf = new byte[len];
                        for(sum = 0; sum < len;) {
                            got = is.read(dbuf,sum,len-sum);
                            if(got < 0)
                                throw new IOException("unexpected read EOF");
                            sum += got;
                        }                    
                        dumpData(dbuf);
                    }
                }
            } catch (IOException e) {
                print(e);
                errN++;
            }
            print(new StringBuffer().append(this).append(" done.").toString());
        }        

        private void print(String msg) {
            synchronized (printLock) {
                System.out.println(new StringBuffer("DataReader: ").append(msg).toString());
            }
        }

        private void print(Exception e) {
            synchronized (printLock) {
                System.out.print("DataReader: ");
                e.printStackTrace();
            }
        }
    }

    /**
     * Console helpers for the main thread; unlike the server threads, they write nothing to a
     * trace file.
     */
    private void print(String msg) {
        synchronized (printLock) {
            System.out.print(msg);
        }
    }

    private void println(String msg) {
        synchronized (printLock) {
            System.out.println(msg);
        }
    }
    
    private void print(Exception e) {
        synchronized (printLock) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns exactly len hex digits: shorter values are zero-padded on the left and longer ones
     * keep their low digits.
     */
    public String toHex(int val, int len) {
        String hex = Integer.toHexString(val);
        int l = hex.length();
        if (l <= len)
            return "00000000".substring(8-(len-l))+hex;
        // Sign-extended bytes are cut here: toHex((byte)0xfe, 2) turns "fffffffe" into "fe".
        return hex.substring(l-len);
    }

    /**
     * Prints the bytes as a hex dump of 16 per row, with the offset, the hex bytes and a character
     * column.
     */
    public void dumpData(byte[] data) {
        StringBuffer line;
        int lpos = 0, pos;
        char ch;

        StringBuffer text = new StringBuffer();
        text.append("          | 00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f |\n");
        text.append("----------+-------------------------------------------------+-------------------\n");

        // For example, 20 bytes give two rows at offsets 00000000 and 00000010; empty data prints
        // only the header and the footer.
        for (pos = 0; pos < data.length; pos += 16) {

            line = new StringBuffer(" ");

            line.append(toHex(pos, 8)); /* position */
            line.append(" | ");

            for (lpos = 0; lpos < 16; lpos++) { /* data */
                // Missing bytes in the last row are padded with three spaces so the second column
                // stays aligned.
                if (pos + lpos < data.length) {
                    line.append(toHex(data[pos + lpos], 2));
                    line.append(' ');
                }
                else {
                    line.append("   ");
                }
            }

            line.append("| ");

            for (lpos = 0; lpos < 16; lpos++) {
                /* ascii */
                if (pos + lpos < data.length) {
                    ch = (char) (0xFF & data[pos + lpos]);
                    // Each byte is read as a character from 0 to 255, and control characters are
                    // shown as '.'.
                    line.append((Character.isISOControl(ch)) ? '.' : ch);
                }
            }

            text.append(line);
            text.append('\n');
        }

        text.append("----------+-------------------------------------------------+-------------------");
        println(text.toString());
    }



    /**
     * Runs the whole test session; mainLoop returns on 'Q', and any exception ends it early and is
     * counted.
     */
    FCATest(String args[]) {
        printLock = new Object();
        // The script is only used when "-batch" comes first and is followed by a value; the option
        // name is matched ignoring case.
        if(args.length > 1 && args[0].equalsIgnoreCase("-batch"))
            batch = args[1];
        
        try {
            in = new BufferedReader(new InputStreamReader(System.in));
            FCAProperties.init(4);
            if(batch.length() == 0)
                println("FCA manual tests\n========================================");
            else
                println("FCA batch tests\n========================================");
            printMenu();
            mainLoop();
        } catch (Exception e) {
            print(e);
            errN++;
            // In batch mode the stack trace is also saved to fcaMainloop.err; if that fails, the
            // process exits with -10.
            if(batch.length() != 0) {
                try {
                    File tf = new File("fcaMainloop.err");
                    PrintWriter writer = new PrintWriter(new FileOutputStream(tf));
                    e.printStackTrace(writer);            
                    writer.flush();                
                } catch (Exception ex) {
                    print(ex);
                    System.exit(-10);
                }                    
            }
        }
    }    

    public long getTime() { // get stamp in microseconds
       return JStartupPerfTimes.getStampUs();
    }

    /**
     * Encodes the int little-endian: pack(300) gives {0x2c, 0x01, 0x00, 0x00}.
     */
    public byte[] pack(int i) {
        byte[] res = new byte[4];
        res[0] = (byte)((i >>  0) & 0xff);
        res[1] = (byte)((i >>  8) & 0xff);
        res[2] = (byte)((i >> 16) & 0xff);
        res[3] = (byte)((i >> 24) & 0xff);
        return res;
    }

    /**
     * Inverse of pack; masking each byte with 0xff stops sign extension, so {0xff, 0xff, 0xff,
     * 0xff} gives -1.
     */
    public int unpack(byte[] b) {
        return  ((b[0] & 0xff) << 0) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
    }

    /**
     * Inverts the first len bytes in place with the same XOR the server threads apply.
     */
    public void processMessage(byte[] buffer, int len) {
        for(int i=0; i < len; i++)
            buffer[i] ^= (byte)0xFF;
    }

    void printMenu() {
        println("\nS - start SingleServer              M - start MultiServer\nN - set server number\nA - attach to Server Queue          D - detach from Server Queue\nc - connect to Server Queue         d - disconnect from Server Queue\ni - info\ns - send message...\nQ - quit");
    }

    /**
     * Reads one command at a time from the batch string or the console and acts on the client and
     * connection held in local variables.
     */
    void mainLoop() throws Exception {
        int servers = 0;
	FCAClient client = null;
	FCAConnection conn = null;

        // The constructor has already created srvSock, so its port is valid before the thread
        // accepts.
        new SocketConnector().start();
        InetAddress addr = InetAddress.getLocalHost();
        int port = srvSock.getLocalPort();
        // Completes the local socket pair; serverSock is filled in on the connector thread.
        clientSock = new Socket(addr,port);

        int batchN=0;
	while(true) {
            // Every command is preceded by a 200 ms pause.
            Thread.sleep(200);
            if(batch.length() == 0)
                print("cmd> ");
            // Once every batch character is used, the loop falls back to console input.
            if(batch.length() > 0 && batchN >= batch.length())
                batch = "";
            String name;
            String cmd;            
            if(batch.length() == 0)
                cmd = in.readLine();
            else {
                // Each batch character is one command; 'c' and 's' consume the following character
                // as their answer.
                cmd = batch.substring(batchN,batchN+1);
                batchN++;
            }
            if(cmd.length() < 1)
                continue;

	    switch (cmd.charAt(0)) {
            // Server numbers come from a counter, so the first 'S' creates FCA_SINGLE_0 and a
            // following 'M' creates FCA_MULTI_1.
            case 'S' : new SingleServer(servers++).start();
                if(batch.length() != 0)
                    Thread.sleep(2000);
                continue;
            case 'M' : new MultiServer(servers++).start();
                if(batch.length() != 0)
                    Thread.sleep(2000);
                continue;
            case 'N' :
                print(new StringBuffer("servers [").append(servers).append("]: ").toString());
                // Always read from the console, even in batch mode; Integer.decode also accepts
                // forms such as "0x10".
                String val = in.readLine();
                if(val.length() > 0)
                    servers = Integer.decode(val).intValue();
                continue;
            case 'A' :
                if(client != null)
                    client.close();
                // An empty answer, and always in batch mode, falls back to the name of the last
                // server started.
                print(new StringBuffer("queue name [").append(fcaServerName).append("]: ").toString());
                name = "";
                if(batch.length() == 0)
                    name = in.readLine();
                if (name.length() < 1)
                    name = fcaServerName;
                try {
                    client = new FCAClient(name);
                    println(new StringBuffer("client: ").append(client).toString());
                } catch(FCAException e) {
                    print(e);
                    errN++;
                }
                continue;
	    // Breaks out of the switch only to reach printMenu; the other commands use continue and
	    // skip it.
	    case '?' : 
                break;
	    case 'c' : 
                if(client == null) {
                    println("not attached.");
                    continue;
                }
                if(conn != null)
                    conn.close();
                String csn;
                // Asks again until the answer starts with c, s or n: the local client socket, the
                // local server socket, or neither.
                do {
                    print("socket (c/s/n): ");
                    if(batch.length() == 0)
                        csn =  in.readLine();
                    else {
                        csn = batch.substring(batchN,batchN+1);
                        batchN++;
                    }
                } while(csn.length() < 1 || "csn".indexOf(csn.charAt(0)) < 0);
                try {
                    switch (csn.charAt(0)) {
                    case 'c' : conn = client.connect(clientSock); break;
                    case 's' : conn = client.connect(serverSock); break;
                    default  : conn = client.connect(); break;
                    }
                } catch(IOException e) {
                    print(e);
                    errN++;
                }
                println(new StringBuffer("conn: ").append(conn).toString());
                continue;
	    case 'd' :
                if(conn != null) {
                    conn.close();
                    conn = null;
                } else
                    println("not connected.");
                continue;
	    case 'D' :
                if(client != null) {
                    client.close();
                    client = null;
                } else
                    println("not attached.");
                continue;
	    case 'i' :
                println(new StringBuffer("client:  ").append(client).append("\n").
                        append("conn:    ").append(conn).append("\n").
                        append("srvSock: ").append(serverSock).append("\n").
                        append("cliSock: ").append(clientSock).toString());
                continue;
	    case 's' :
                if(conn == null) {
                    println("not connected.");
                    continue;
                }
                print("len: ");
                int len = 0;
                if(batch.length() == 0)
                    len = Integer.parseInt(in.readLine());
                else {
                    // In batch mode the length is one digit, so at most 9 bytes can be sent.
                    len = Integer.parseInt(batch.substring(batchN,batchN+1));
                    batchN++;
                }
                byte[] blen = pack(len);
                byte[] data = null;
                try {
                    OutputStream os = conn.getOutputStream();
                    InputStream is = conn.getInputStream();
                    os.write(blen);
                    // A negative length sends only the prefix, which stops the server without
                    // producing a reply.
                    if(len < 0) {
                        os.flush();
                        continue;
                    }
                    data = new byte[len];
                    // The payload counts up from zero, so the echoed dump shows 0xff, 0xfe and so
                    // on.
                    for(int i=0; i < data.length; i++)
                        data[i] = (byte)(i % 256);
                    os.write(data);
                    os.flush();
                    // Closes the output when attached to a single server, whose loop then closes
                    // the connection after replying.
                    if(client.toString().indexOf("FCA_SINGLE_") != -1)
                        os.close();
                    // The reply is read on a separate thread, so the command loop goes on without
                    // waiting for it.
                    new DataReader(is).start();
                } catch(FCAException e) {
                    print(e);
                    errN++;
                }
                continue;
	    // Returns to the constructor, after which main exits with the error count.
	    case 'Q' : return;
            
            default : println(new StringBuffer("unknown command: ").append(cmd).toString()); break;
	    }
            // Reached only through '?' and unknown commands.
            printMenu();
        }
    }
    
    /**
     * The process exit status is the number of errors counted in all threads, 0 when none
     * occurred.
     */
    public static void main (String args[]) throws Exception {
        FCATest tst = new FCATest(args);
        System.exit(tst.errN);
    }    
}
