package com.sap.bc.proj.jstartup.fca;

import com.sap.bc.proj.jstartup.JStartupNatives;

import java.util.Hashtable;

/**
 * 
 * {@link #accept()} -> returns a new {@link FCAConnection} object<br>
 * {@link #search(byte[] )} -> returns the {@link FCAConnection} object for a key<br>
 * <br>
 * Valid instances of this class are attached to an FCA queue.<br> 
 * <br>
 * Instances of this class are thread safe.
 * 
 */
public class FCAServer 
{
    /**
     * if close is called more than once, do nothing after the first call
     */
    private boolean closed = false;
    
    /*
     * guards the closed flag in close() and isClosed()
     */
    private Object closeLock = new Object();

    /**
     * the queue handle
     */
    private int hQueue = 0;
    
    /**
     * the unqualified name of the queue
     */
    protected final String qName;

    /**
     * is the queue indexed?
     */
    private final boolean isIndexed;
    
    /**
     * maps names of unqualified FCA queues that are in use by this process to FCAServer objects
     */
    private static Hashtable<String,FCAServer> usedNames;
    

    /**
     * the FCA API version
     */
    private static final int apiVersion;
    
    /**
     * initialize the native support
     */
    static
    {
		// Natives must be bound before init0 is called just below.
		JStartupNatives.registerNatives(FCAServer.class);
		apiVersion = FCAServer.init0();
		
		usedNames = new Hashtable<String,FCAServer>();
    }

    /**
     * Private native method to get the FCA API version
     * @return the FCA API version
     */
    private static native int init0();

    /**
     * Private native method to create a queue
     * @param fcaName the queue name
     * @param fcaNameLength the length of the queue name
     * @param keySize the key size, zero for non-indexed
     * @return the queue handle
     * @throws FCAException
     */
    private native int create3(String fcaName, int fcaNameLength, int keySize) throws FCAException;
    
    /**
     * Private native method to accept a connection
     * @param hQueue the queue handle
     * @return the accepted connection
     * @throws FCAException
     */
    private native FCAConnection accept1( int hQueue ) throws FCAException;

    /**
     * Private native method to search a connection
     * @param hQueue the queue handle
     * @param key the key
     * @return the matching connection
     * @throws FCAException
     */
    private native FCAConnection search2( int hQueue, byte[] key ) throws FCAException;

    /**
     * Private native method to perform an indexed lookup
     * @param hQueue the queue handle
     * @param key the key
     * @return true if a connection for the key exists
     * @throws FCAException
     */
    private native boolean contains2( int hQueue, byte[] key ) throws FCAException;

    /**
     * Private native method to return the keys
     * @param hQueue the queue handle
     * @return the keys
     * @throws FCAException
     */
    private native byte[][] keys1( int hQueue ) throws FCAException;

    /**
     * Private native method to close a queue
     * @param hQueue the queue handle
     * @throws FCAException
     */
    private native void close1( int hQueue ) throws FCAException;
    
    /**
     * Creates a new non-indexed FCA server queue.
     * 
     * @param name
     * The name of the queue.
     * 
     * @throws FCAException
     * - if the name is null. <br>
     * - if another queue with the same name already exists.<br>
     * - if the native FCA method returns an error. <br>
     * 
     */
    public FCAServer(String name) throws FCAException
    {
        // A key size of 0 makes the queue non-indexed.
        this(name,0);
    }
    
    /**
     * Creates a new FCA server queue. For indexed queues, this method
     * must be used with the length of the server index as the second
     * parameter.
     * 
     * @param name
     * The name of the queue.
     * 
     * @param keySize
     * Size of the key in bytes, zero means non-indexed.
     * 
     * @throws FCAException
     * - if the name is null. <br>
     * - if another queue with the same name already exists.<br>
     * - if the native FCA method returns an error. <br>
     * 
     */
    public FCAServer(String name, int keySize) throws FCAException
    {
        // Checked before locking because Hashtable rejects null keys.
        if(name==null)
            throw new FCAException("name is null");
        
        // The check and the put share one lock, so duplicate names cannot both get through.
        synchronized (usedNames)
        {
            if(usedNames.containsKey(name))
                throw new FCAException("name "+name+" already in use");
            
            qName = name;
            // If create3 throws, the name is not registered. keySize goes to create3 unchanged;
            // only a value above 0 marks the queue as indexed.
            hQueue = create3(name, name.length(), keySize);
            isIndexed=keySize>0;
            usedNames.put(qName, this);
        }

    }
    
    /**
	 * Accepts the next connection arriving on this queue.
	 * 
	 * @return The accepted communication channel.
	 * 
	 * @throws FCAException if the queue is closed, if it is indexed
	 * (FCA API version 2 and later) or if the native FCA method returns an error.
	 */
    public FCAConnection accept() throws FCAException
    {
        // NOTE: FCA versions < 2 are not thread-safe
        // and thus we synchronize the method entirely
        // for them.
        if(apiVersion<2)
            synchronized(this)
            {
                // On API versions below 2 there is no indexed check, so accept1 runs on indexed
                // queues too.
                if(isClosed())
                    throw new FCAException("FCA queue closed");
                
                return accept1(hQueue);
            }
        else
            if(isClosed())
                throw new FCAException("FCA queue closed");
            else if(isIndexed)
                throw new FCAException("FCA queue is indexed");
            
            // Only API version 2 and later reject indexed queues here.
            return accept1(hQueue);
    }

    /**
	 * Retrieves the FCAConnection object matching the key.
	 * 
	 * @return A connection object for the key
	 * 
	 * @throws FCAException
	 */
    public FCAConnection search(byte[] key) throws FCAException
    {
        // The closed check comes first, so a closed queue reports "closed" whether or not it is
        // indexed. The same order applies in contains and keys.
        if(isClosed())
            throw new FCAException("FCA queue closed");
        else if(!isIndexed)
            throw new FCAException("FCA queue is not indexed");
            
        return search2(hQueue,key);
    }

    /**
	 * Retrieves true or false depending on whether an associated
	 * FCAConnection object matching the key exists or not.
	 * 
	 * @return true or false
	 * 
	 * @throws FCAException
	 */
	public boolean contains(byte[] key) throws FCAException
	{
        if(isClosed())
            throw new FCAException("FCA queue closed");
        else if(!isIndexed)
            throw new FCAException("FCA queue is not indexed");
        
        return contains2(hQueue,key);
	}

    /**
	 * Retrieves the keys with available connections.
	 * 
	 * @return A key array.
	 * 
	 * @throws FCAException
	 */
	public byte[][] keys() throws FCAException
	{
        if(isClosed())
            throw new FCAException("FCA queue closed");
        else if(!isIndexed)
            throw new FCAException("FCA queue is not indexed");
        
        return keys1(hQueue);
	}

    /**
     * Closes this FCA queue.
     * Further calls to accept(), search(), contains() and keys() will
     * throw an exception.
     * 
     * @throws FCAException
     */
    public void close() throws FCAException
    {
    	// closeLock rather than this, so close can proceed while an accept on an older API version
    	// holds this object's monitor.
    	synchronized( closeLock )
    	{
	        // Multiple close() calls after setting
	        // the closed flag are safe
	        //
	        if(isClosed())
	            return;
	        
	        // Even if close1 fails, the handle is cleared, the flag set and the name freed before
	        // the exception propagates.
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
	                usedNames.remove(qName, this);
	            }
	        }
    	}
    }

	/**
	 * Returns true if this queue endpoint is closed.
	 * 
	 * @return Boolean: TRUE if closed, FALSE otherwise.
	 */
	public boolean isClosed()
	{
		boolean closed;
		// Called from close() while closeLock is already held; Java monitors are reentrant, so
		// this does not block.
		synchronized( closeLock ) // coordinate with close()
		{
			closed = this.closed;
		}
		return closed;
	}
    
	/**
	 * Returns true if this queue end-point is an indexed one. 
	 * 
	 * @return true if indexed
	 */
	public boolean isIndexed()
	{
	    return isIndexed;
	}
	
	/**
	 * Provide access to the handle within the package.
	 */
	int getHQueue()
	{
		// Returns 0 after close().
		return hQueue;
	}
	
    /**
     * Returns a description of this queue endpoint.
     * 
     * @return The queue name and handle, or a closed marker.
     */
    public String toString()
    {
        // Reads the flag without closeLock, so it never waits on close().
        if(!closed)
		    return "FCAServer[queue=\""+qName+"\",hQueue="+Integer.toHexString(hQueue)+"]";
        else
            return "FCAServer[closed]";
    }

    /**
     * Calls the close() method, which does nothing if this object has already been closed.
     */
    protected void finalize() throws FCAException
    {
        // A no-op after an explicit close(). An exception thrown from finalize is ignored by the
        // finalizer thread.
        close();
    }

}
