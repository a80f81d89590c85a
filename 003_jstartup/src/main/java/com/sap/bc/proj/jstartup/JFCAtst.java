/*
 * Runs an echo load test over FCA connections, using one thread per server and one per client,
 * with both sides of connection n using the name FCA_TEST_n. TestFCAServer threads accept one
 * connection each and echo back whatever they read. On the client side, runStreams sends random
 * blocks of each size in bytes, reads the echo back, compares the two and prints timings through
 * doReport. initialize must start this process's servers and wait before main starts the
 * TestFCAClient threads. --mode either keeps both sides in one process or splits the connections
 * between two processes. Every caught failure increments errN, which main passes to System.exit as
 * the exit status.
 */
package com.sap.bc.proj.jstartup;

import com.sap.bc.proj.jstartup.fca.FCAClient;
import com.sap.bc.proj.jstartup.fca.FCAConnection;
import com.sap.bc.proj.jstartup.fca.FCAProperties;
import com.sap.bc.proj.jstartup.fca.FCAServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class JFCAtst {
    
    /**
     * Incremented by server threads, runStreams and main without synchronization; main prints it
     * and uses it as the exit status.
     */
    int errN=0;                                     // error counter
    int connN=1;                                    // number of parallel connections
    /**
     * 0 hosts both sides of every connection here. 1 hosts servers for odd indexes and clients for
     * even ones, and 2 does the reverse, so a mode 1 process and a mode 2 process serve each
     * other.
     */
    int mode=0;                                     // initiator or acceptor or both
    /**
     * Both sizes are multiples of 1000, which matches the server, because it echoes only when its
     * byte count reaches a multiple of 1000.
     */
    int bytes[] = { 1000, 1000*1000 };             // bytes to send per call
    int repeat=1;                                   // number of calls

    /**
     * Server side of one connection: the constructor registers an FCAServer under FCA_TEST_id, and
     * run accepts a single connection and echoes until end of stream.
     */
    class TestFCAServer extends Thread {
        FCAServer server;                           // the server object
        int itsId;                                  // connection id
    
        TestFCAServer(int id)
        {
            try {
                itsId=id;
                String name = "FCA_TEST_"+id;
                server = new FCAServer(name);
                System.out.println("\nServer "+name+" started\n");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    
        public void run ()
        {
            FCAConnection conn;                         // the server side of connection
            InputStream in;                             // communication streams
            OutputStream out;
            // 16 MiB, larger than the biggest block of 1,000,000 bytes, so a whole block fits
            // before an echo.
            byte[] buff= new byte[16*1024*1024];        // data buffer
            int got=0;                                  // read counters
            
            try {
                conn=server.accept();                     
                in=conn.getInputStream();
                out=conn.getOutputStream();
                while (true) {
                    int sum=0;                          // bytes received
                    
                    // Each read appends at sum; read returns -1 at end of stream, which ends the
                    // loop.
                    while ((got=in.read(buff,sum,buff.length-sum))>=0) {
                        sum+=got;
                        // A 1,000,000-byte block can be echoed in several pieces, for example
                        // 64000 bytes and then the remaining 936000. The client keeps reading
                        // until it has the whole block.
                        if ((sum%1000)==0) {            // show status
                            System.out.println("FCAServer"+itsId
                                +" got "+sum+" Bytes, ");
                            out.write(buff,0,sum);      // echo
                            sum=0;
                            out.flush();
                        }
                    }                
                    break;                              // end of stream: the client is done
                }
                conn.close();
            }
            catch (IOException e) {
		errN++;
                e.printStackTrace();
            }
        }
    }
    
    JFCAtst() 
    {
        try {
            FCAProperties.init(4);
        }                    
        catch (Exception e) {
            errN++;
            e.printStackTrace();
        }
    }
    
    /**
     * Starts the servers this process hosts, for example servers 1 and 3 with mode 1 and four
     * connections. It then sleeps so they exist before main starts clients: 6 s in mode 0, or 5 s
     * otherwise to give the partner process time to start.
     */
    public void initialize()
    {
        int n;
        for (n=0; n<connN; n++) {
            // start server for mode both or server
            if (      mode==0  
                   || (mode==1 && n%2==1) 
                   || (mode==2 && n%2==0) ) {
                new TestFCAServer(n).start();    
            }                  
        }
        try {
            if (mode==0) {
                Thread.sleep(1000);
            }
            else {
                System.out.println("I am in mode "+mode+" and waiting 5s for the communication partner with mode "+(mode==1?"2 ...":"1 ..."));
            }
            Thread.sleep(5000);            
        }
        catch (InterruptedException e) {
            errN++;
            System.out.println(e);
        }        
    }
    
    /**
     * Right-aligns count, size, total time and time per call into columns ending at 6, 17, 30 and
     * 40 and prints the line. count must not be 0, and a value wider than its column makes the start index negative
     * and throws.
     */
    void doReport(int count,int bytes,long time1,long time2)
    {
        StringBuffer line=new StringBuffer("       |          |            |         ");
        StringBuffer temp;
        
        temp=new StringBuffer();
        temp.append(count);
        line.replace(6-temp.length(),6,temp.toString());
        
        temp=new StringBuffer();
        temp.append(bytes);
        line.replace(17-temp.length(),17,temp.toString());
        
        temp=new StringBuffer();
        temp.append(time2-time1);
        line.replace(30-temp.length(),30,temp.toString());            
        
        temp=new StringBuffer();
        // Integer division: 12345 over 10 calls reports 1234.
        temp.append((time2-time1)/count);
        line.replace(40-temp.length(),40,temp.toString());                    
        System.out.println(line.toString());
    }
    
    /**
     * Client side of connection id: connects to FCA_TEST_id and, for each size, times repeat round
     * trips of one random block as a single measurement.
     */
    public void runStreams(int id)
    {
        FCAClient client=null;                      // the client side of connection
        FCAConnection conn;                         // the connection itself
        InputStream inStream;                       // communication streams
        OutputStream outStream;
    
        try {
            String name="FCA_TEST_"+id;
            client=new FCAClient(name);
            conn=client.connect();
            inStream=conn.getInputStream();
            outStream=conn.getOutputStream();
            
            for (int m=0; m<bytes.length; m++) {
                System.out.println("FCAClient"+id+" send "+repeat+" * "+bytes[m]+" Bytes");
                byte[] bSend=new byte[bytes[m]];
                for (int i=0; i<bSend.length; i++) {        // fill up with random bytes
                    // Values lie in 0..99.
                    bSend[i]=(byte)(100*Math.random());
                }
                byte[] bRecv=new byte[bytes[m]];
                
                long time1=getTime();
                
                for (int n=0; n<repeat; n++) {
                    outStream.write(bSend);
                    outStream.flush();
                    int off=0,num;
                    // A read may return fewer bytes than asked, so reading continues at off until
                    // the whole block is back; -1 before that means the peer closed early.
                    while(off < bytes[m]) {
                        num=inStream.read(bRecv,off,bytes[m]-off);
                        if (num < 0)  
                            throw new IOException("unexpected read EOF");
                        off+=num;
                    }// while read
                    System.out.println("FCAClient"+id
                    +" got "+off+" Bytes");
                    // A mismatch counts as an error but the remaining calls still run.
                    if (!Arrays.equals(bSend,bRecv)) {
			errN++;
                        System.out.println("\nError: sent and received arrays not equal!\n");
                    }
                }//for n
                
                long time2=getTime();
                // One report line per size, covering all repeat calls.
                doReport(repeat,bytes[m],time1,time2);
            }// for m
            conn.close();
            client.close();
        }
        catch (Exception e) {
	    errN++;
            e.printStackTrace();
        }
    }
    
    public long getTime() {
        return JStartupPerfTimes.getStampUs();
    }
    
    public static void main(String[] args) 
    {
        JFCAtst fca=null;
        
        try {
            fca=new JFCAtst();
            
            // Unknown arguments are ignored. An option without a value throws
            // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException; both
            // are caught below and counted as errors.
            for (int i=0; i<args.length; i++) {
                if (args[i].equalsIgnoreCase("--connections")) 
                    fca.connN=Integer.parseInt(args[++i]);
                else if (args[i].equalsIgnoreCase("--mode")) 
                    fca.mode=Integer.parseInt(args[++i]);
                else if (args[i].equalsIgnoreCase("--repeat")) 
                    fca.repeat=Integer.parseInt(args[++i]);
            }            
            
            System.out.println("--connections "+fca.connN);
            System.out.println("--mode "+fca.mode);
            System.out.println("--repeat "+fca.repeat);
            
            // Servers must exist before clients try to connect to the same names.
            fca.initialize();
            TestFCAClient clients[];
            clients = new TestFCAClient[fca.connN];
            // This selection is the complement of initialize's: with mode 1, even n gets a client
            // here, and the partner in mode 2 hosts server n.
            for (int n=0; n<fca.connN; n++) {
                // start client for mode both or client
                if (      fca.mode==0 
                       || (fca.mode==1 && n%2==0) 
                       || (fca.mode==2 && n%2==1) ) {
                    clients[n]=new TestFCAClient(n,fca);
                    clients[n].start();
                }
                else
                    clients[n]=null;
            }
            // Skipped slots are null, so only started clients are joined.
            for (int n=0; n<fca.connN; n++) {
                if (clients[n]!=null) {
                    clients[n].join();
                }
            }
            // In split modes this process also hosts servers for the partner's clients, and
            // System.exit would end them, so it waits 5 s first.
            if (fca.mode!=0) {
                Thread.sleep(5000);
            }
        }
        catch (Exception e) {
            fca.errN++;
            e.printStackTrace();
        }
        System.out.println("\n errN="+fca.errN+(fca.errN==0 ? "" : " [FAILED]"));
        // Exit status 0 means no error was counted.
        System.exit(fca.errN);
    }
}
