package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;

/**
 * Represents a deployed EJB.
 */
public class ShmEjb{
		
 	/**
 	 * Unlike ShmComponent, an EJB is open from construction on.
 	 */
 	volatile boolean closed = false;
 	 
	int index = -1;
	
	String name;
	
	long maxIdleTime;

	/**
	 * One buffer is shared by all finalizers and guarded by its own lock.
	 */
	private static StringBuffer sb = new StringBuffer(1024);

	ShmEjb(int idx, String name, long maxIdleTime) {
		this.index = idx;
		this.name = name;
		this.maxIdleTime = maxIdleTime;
	}

	/**
	 * Closes this instance. After an EJB is closed, subsequent calls to
	 * service methods (except for {@link #isClosed()}) will throw a
	 * {@link java.lang.IllegalStateException}.
	 */
	synchronized public void close() {		
		// Closing again is allowed and only repeats these assignments.
		index = -1;
		closed = true;
	}

	/**
	 * Only EJBs never closed are traced here. Closing a ShmComponent closes all of its EJBs first.
	 */
	protected void finalize() {

		if(closed){
			return;
		}
		
		synchronized (sb) {
			sb.delete(0, sb.length());
			sb.append("Finalizing ShmEjb[idx=");
			sb.append(index);
			sb.append(",name=");
			sb.append(name);
			sb.append(",to=");
			sb.append(maxIdleTime);
			sb.append("]");
			JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, sb);
		}
		close();
	}
	
	/**
	 * A convenient trace representation of this ShmEjb object.
	 */
	public String toString(){
		
		if(!closed){
			StringBuffer result = new StringBuffer();
			result.append("ShmEjb[idx=");
			result.append(index);
			result.append(",name=");
			result.append(name);
			result.append(",to=");
			result.append(maxIdleTime);
			result.append("]");
			return result.toString();
		}
		return "ShmEjb[closed]";
	}
	
	/**
	 * Checks whether this instance is closed (e.g. by {@link #close()}).
	 * @return <code>true</code> if this instance is closed.
	 */
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Returns the shared-memory handle. It throws once the EJB is closed.
	 */
	int getHandle() {
		if(closed){
			throw new IllegalStateException("ShmEjb is closed");
		}
		return index;
	}

	/**
	 * Gets the EJB's idle timeout.
	 * @return idle timeout.
	 */
	public long getMaxIdleTime() {
		if(closed){
			throw new IllegalStateException("ShmEjb is closed");
		}
		return maxIdleTime;
	}

	/**
	 * Gets the EJB's name.
	 * @return the name
	 */
	public String getName() {
		if(closed){
			throw new IllegalStateException("ShmEjb is closed");
		}
		return name;
	}
}
