package com.sap.bc.proj.jstartup.fca;

import com.sap.bc.proj.jstartup.JStartupNatives;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * 'Client' endpoint of an inter-session communication channel. 
 * 
 * <br>Valid instances of this class are attached to an FCA queue.
 * 
 * <br>Instances of this class are thread safe.
 *
 */
public class FCAClient 
{

    /**
     * if close is called more than once, do nothing after the first call
     */
    private boolean closed = false;
    
    /**
     * the queue handle
     */
    private int hQueue = 0;
    
    /**
     * the unqualified name of the queue
     */
    protected String qName;
    
    /**
     * maps names of unqualified FCA queues in use to FCAClient objects
     */
    private static Hashtable<String, FCAClient> usedNames;
    
    /**
     * the FCA API version
     */
    private static final int apiVersion;
    
    /**
     * initialize the native support
     */
    static
    {
        // Natives must be bound before init0 is called just below; both must run before anything
        // else in the class touches a native method.
        JStartupNatives.registerNatives(FCAClient.class);
        // apiVersion is fixed once per class load; connect() uses it to pick its locking path.
        apiVersion = FCAClient.init0();
        
        usedNames = new Hashtable<String, FCAClient>();
        // This assignment survives only because the later field declaration of cipherSuiteIds has
        // no initializer. Static initializers run in textual order, so adding "= null" there would
        // overwrite this map. The map may be empty if no provider classes were found.
        cipherSuiteIds = Collections.unmodifiableMap(getCipherSuiteKeys());
    }

    /**
     * Private native method to get the FCA API version
     * @return the FCA API version
     */
    private static native int init0();
    
    /**
     * Private native method to attach to a queue
     * @param fcaName the queue name
     * @param fcaNameLength the length of the queue name
     * @return the queue handle
     * @throws FCAException
     */
    private native int attach2(String fcaName, int fcaNameLength) throws FCAException;
    
    /**
     * Private native method to connect to a queue
     * @param hQueue the queue handle
     * @return the new connection
     * @throws FCAException
     */
    private native FCAConnection connect1(int hQueue) throws FCAException;

    /**
     * Private native method to close a queue
     * @param hQueue the queue handle
     * @throws FCAException
     */
    private native void close1(int hQueue) throws FCAException;
    
    /**
     * Creates a new client connection endpoint.
     * 
     * @param name
     * Name of the endpoint.
     * 
     * @throws FCAException
     * - if the name is null. <br>
     * - if another endpoint with the same name already exists. <br>
     * - if the native FCA method returns an error. <br>
     * 
     */
    public FCAClient(String name) throws FCAException
    {
        // Checked before locking because Hashtable.containsKey throws NullPointerException on a
        // null key.
        if(name==null)
            throw new FCAException("name is null");
        
        // The check and the put share one lock, so two threads creating the same name cannot both
        // pass the check.
        synchronized (usedNames)
        {
            if(usedNames.containsKey(name))
                throw new FCAException("name "+name+" already in use");
            
            qName = name;
            // If attach2 throws, the name is never put into usedNames and stays free for another
            // attempt.
            hQueue = attach2(name, name.length());
            usedNames.put(qName, this);
        }
    }

    /**
     * Connects this endpoint of the queue to the related
     * inter-session communication channel.
     * 
     * @return A connection object.
     * 
     * @throws FCAException if this endpoint has been closed.
     * 
     * @throws FCAException if the native FCA method returns an error. 
     */
    public synchronized FCAConnection connect() throws FCAException
    {
        // NOTE: FCA versions < 2 are not thread-safe
        // and thus we synchronize the method entirely
        // for them. After this test we have an
        // implicit method synchronization on this
        // anyway. Re-synchronizing it does no harm
        if(apiVersion<2)
            synchronized(this)
            {
                if(isClosed())
                    throw new FCAException("FCA queue closed");
                
                return connect1(hQueue);
            }
        else
            if(isClosed())
                throw new FCAException("FCA queue closed");
            
            // The whole method holds the monitor, so close() cannot reset hQueue between the
            // closed check and this call.
            return connect1(hQueue);
    }

    /**
     * Connects this endpoint and copies the addresses, ports and, for an
     * <code>SSLSocket</code>, the cipher suite and peer certificates of the
     * passed <code>java.net.Socket</code> into the new connection.
     * 
     * @param socket the socket whose data are copied into the connection
     * 
     * @return A connection object for the passed socket.
     * 
     * @throws FCAException if this endpoint has been closed.
     * 
     * @throws FCAException if the native FCA method returns an error. 
     */
    public synchronized FCAConnection connect(Socket socket) throws FCAException
    {
    	// Assigned on both branches before it is first read below.
    	FCAConnection con;
        
    	// NOTE: FCA versions < 2 are not thread-safe
        // and thus we synchronize the method entirely
        // for them
        if(apiVersion<2)
            synchronized(this)
            {
                if(isClosed())
                    throw new FCAException("FCA queue closed");
                
                con =  connect1(hQueue);
            }
        else
        {
            if(isClosed())
                throw new FCAException("FCA queue closed");
            
            con =  connect1(hQueue);
        }

        // The native connection already exists here. A null socket throws NullPointerException
        // from this point on, and the connection is not closed by this method.
        con.setRemoteAddress(socket.getInetAddress());
        con.setRemotePort(socket.getPort());
        con.setLocalAddress(socket.getLocalAddress());
        con.setLocalPort(socket.getLocalPort());
        if(socket instanceof SSLSocket)
        {
            con.setSecure(true);
            // For an SSLSocket, getSession can start the handshake if it has not happened yet.
            SSLSession ss = ((SSLSocket)socket).getSession();
            String cipherSuite = ss.getCipherSuite();
            // A suite name missing from the map, including the case of an empty map, leaves
            // cipherBytes null.
            Integer cipherId = cipherSuiteIds.get(cipherSuite);
            byte[] cipherBytes = null;
            if(cipherId!=null)
            {
	            // little-endian bytes of the cipher suite id
	            int id = cipherId.intValue();
	            // Little-endian with zero padding, for example id 0xC02F gives {0x2F, 0xC0, 0x00,
	            // 0x00}. The loop stops once the remaining bits are zero, and i<4 bounds it for
	            // negative ids.
	            cipherBytes = new byte[4];
	            for(int i=0; i<4 && id!=0; id>>=8,i++)
	            	cipherBytes[i] = (byte)(id&0xff);
            }
            byte[][] certData = null;
            try
            {
            	// Throws if the peer is not authenticated, and getEncoded can throw too. The catch
            	// resets certData, so a partly filled array is never passed on.
            	Certificate[] certs = ss.getPeerCertificates();
            	certData = new byte[certs.length][];
            	for(int i=0; i<certs.length; ++i)
            		certData[i] = certs[i].getEncoded();
            }
            catch(Exception e)
            {
            	// ignore
            	certData = null;
            }
	        // The socket gives no key size, so the value is always -1 ("unknown") on this path.
	        con.setKeySize(-1);
	        con.setCipherId(cipherBytes);
	        con.setCertData(certData);
        }
        return con;
    }

    /**
     * Disconnects this endpoint from the FCA queue on which it was attached.
     * Further calls to connect() will throw an exception.
     * 
     * @throws FCAException
     */
    public synchronized void close() throws FCAException
    {
        // Multiple close() calls after setting
        // the closed flag are safe
        //
        if(isClosed())
            return;
        
        // Even if close1 fails, finally marks this closed and frees the name before the exception
        // propagates.
        try
        {
            close1(hQueue);
        }
        finally
        {
            // Set the handle to avoid further usage
            hQueue = 0;
            
            // Set the flag to indicate closure
            closed = true;
            
            // Remove the entry from the table
            synchronized (usedNames)
            {
                // Frees the name so a new FCAClient can attach to the same queue.
                usedNames.remove(qName);
            }
        }
    }

    /**
     * Returns true if the object has been closed.
     * 
     * @return Boolean: TRUE if closed, FALSE otherwise.
     */
    public synchronized boolean isClosed()
    {
        // Synchronized so that a close() in another thread is seen here.
        return closed;
    }

    /**
     * Returns a description of this endpoint.
     * 
     * @return The queue name and handle, or a closed marker.
     */
    public String toString()
    {
        // Not synchronized, so it does not wait while connect or close hold the monitor.
        if(!closed)
            return "FCAClient[queue=\""+qName+"\",hQueue="+Integer.toHexString(hQueue)+"]";
        else
            return "FCAClient[closed]";
    }

    /**
     * Calls the close() method, which does nothing if this object has
     * already been closed.
     */
    protected void finalize() throws FCAException
    {
        // A no-op after an explicit close(). An exception thrown from finalize is ignored by the
        // finalizer thread.
        close();
    }
    
    
    /*
     *  Cipher-Suite-ID stuff
     */
	private static Map<String,Integer> cipherSuiteIds;
	
	/**
	 * @return A map of (cipherSuite-name), (cipherSuite-id) pairs.
	 * Since this method is called at class initialization time it
	 * shouldn't contain any code requiring class FCAClient itself.
	 * In particular NO debugging!!!
	 * Return the pairs collected so far in case of an exception.
	 */
    @SuppressWarnings({"unchecked","deprecation"})
    private static Map<String,Integer> getCipherSuiteKeys()
    {
      String packagePath = "com.sun.net.ssl.internal.ssl.";
      HashMap<String,Integer> result = new HashMap<String,Integer>();
      try
      {
        // This only checks whether the class exists, to pick the package prefix used below.
        Class.forName(packagePath + "CipherSuiteList");
      }
      catch(ClassNotFoundException cnfe)
      {
        // If this package is missing as well, the lookups below throw and the IAIK branch is
        // tried.
        packagePath = "sun.security.ssl.";
      }
      try
      {
        Class cipherSuiteListCls = Class.forName(packagePath + "CipherSuiteList");
        Method getSupportedMtd = cipherSuiteListCls.getDeclaredMethod("getSupported");
        // setAccessible allows calls to non-public members. Where that is refused
        // (InaccessibleObjectException is a RuntimeException), the catch falls back to IAIK.
        getSupportedMtd.setAccessible(true);
        Method iteratorMtd = cipherSuiteListCls.getDeclaredMethod("iterator");
        iteratorMtd.setAccessible(true);
        Class cipherSuiteCls = Class.forName(packagePath + "CipherSuite");
        Field nameFld = cipherSuiteCls.getDeclaredField("name");
        nameFld.setAccessible(true);
        Field idFld = cipherSuiteCls.getDeclaredField("id");
        idFld.setAccessible(true);
    	// A null receiver calls getSupported as a static method.
    	Object csList = getSupportedMtd.invoke(null);
    	Iterator it = (Iterator)iteratorMtd.invoke(csList);
        while(it.hasNext())
        {
          Object cs = it.next();
          // A duplicate suite name keeps the id seen last.
          result.put((String)nameFld.get(cs), idFld.getInt(cs));
        }
        return result;
      }
      catch (Exception e)
      {
        // fall back to the IAIK classes
    	try 
	    {
		  // Entries already collected by the first attempt stay in result, and IAIK entries are
		  // added on top.
		  Class cipherSuiteListCls = Class.forName("iaik.security.ssl.CipherSuiteList");
		  Field allFld = cipherSuiteListCls.getField("L_ALL");
		  int all = allFld.getInt(null);
		  // getConstructor matches exact parameter types, so this finds a constructor declared
		  // with Integer, not int.
		  Constructor cslCon = cipherSuiteListCls.getConstructor(Integer.class);
		  Object csl = cslCon.newInstance(all);
		  Method toArrayMtd = cipherSuiteListCls.getMethod("toArray");
          Class cipherSuiteCls = Class.forName("iaik.security.ssl.CipherSuite");
		  Method getIdMtd = cipherSuiteCls.getMethod("getID");
		  Method getNameMtd = cipherSuiteCls.getMethod("getName");
		  Object [] csa = (Object[])toArrayMtd.invoke(csl);
		  for(int i=0; i<csa.length; ++i)
		  {
		  	Integer id = (Integer)getIdMtd.invoke(csa[i]);
		  	String name = (String)getNameMtd.invoke(csa[i]);
		  	result.put(name, id);
		  }
		  return result;
	    }
		catch(Exception ee)
		{
        	// Any failure returns what was gathered so far, possibly nothing, so class
        	// initialization still succeeds.
        	return result;
		}
      }
    }
   

}
