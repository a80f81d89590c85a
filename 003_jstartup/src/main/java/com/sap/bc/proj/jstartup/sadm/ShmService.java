package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.net.InetAddress;

/**
 * Services displayed in the shared memory area.
 */
public class ShmService
{
  static {
    // Natives must be registered before nativeInit() is called, because nativeInit is itself one
    // of the native methods being bound.
    JStartupNatives.registerNatives(ShmService.class);
    nativeInit();
  }  

  /**
   * Service id defining "no service".
   */
  public final static int PID_NONE = 0;

  /**
   * Service id defining "all services".
   */
  public final static int PID_ALL = -1;

  /**
   * HTTP service id.
   */
  public final static int PID_HTTP = 16;
  /**
   * HTTPS service id.
   */
  public final static int PID_HTTPS = 17;

  /**
   * P4 service id.
   */
  public final static int PID_P4 = 32;
  /**
   * P4S service id.
   */
  public final static int PID_P4S = 33;

  /**
   * HTTP service id used by P4 service.
   */
  public final static int PID_P4HTTP = 40;
  /**
   * HTTPS service id used by P4S service.
   */
  public final static int PID_P4HTTPS = 41;

  /**
   * Telnet service id.
   */
  public final static int PID_TELNET = 48;
  /**
   * Telnets service id.
   */
  public final static int PID_TELNETS = 49;

  /**
   * SDM service id.
   */
  public final static int PID_SDM = 64;

  /**
   * Debug service id.
   */
  public final static int PID_DEBUG = 80;

  /**
   * Debug proxy service id.
   */
  public final static int PID_DEBUGPROXY = 96;

  /**
   * IIOP service id.
   */
  public final static int PID_IIOP = 112;
  /**
   * IIOPS service id.
   */
  public final static int PID_IIOPS = 113;

  /**
   * Starts true and becomes false only after every constructor step succeeds, so a failed
   * construction leaves the object closed.
   */
  protected boolean closed = true;
  private int index = -1;
  private final int protoId;
  private final InetAddress address;
  private final int port;
  private boolean active = false;
  private int actConns;
  private int maxConns;
  /**
   * A single buffer is shared by all finalizers. It is reused under its own lock rather than
   * allocated during finalization.
   */
  private static StringBuffer sb = new StringBuffer(1024);
  private Worker worker;

  private static native void nativeInit();

  private static native int nativeNew(int protoId, InetAddress address,
      int port) throws ShmException;

  private native void nativeStore(int index, boolean active, int connsDelta)
      throws ShmException;

  private native void nativeDelete(int index) throws ShmException;

  /**
   * Create new shared memory service entry.
   * 
   * @param protoId
   *          protocol id of service
   * @param address
   *          address on which the service is running
   * @param port
   *          port on which the service is running
   * 
   * @throws ShmException
   *           if shared memory problem occured
   */
  public ShmService(int protoId, InetAddress address, int port)
      throws ShmException {
    super();
    try {
      // The native entry is created first. If it throws, no Worker exists and closed stays true,
      // so there is nothing to delete.
      index = nativeNew(protoId, address, port);
      // The Worker deletes the entry from its finalizer if close() is never called. Its finalizer
      // reads the outer closed flag to decide.
      worker = ShmService.this.new Worker();
      this.protoId = protoId;
      this.address = address;
      this.port = port;
      active = true;
      closed = false;
    } catch (ShmException se) {
      JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, se);
      throw se;
    }
  }

  /**
   * Close shared memory service entry.
   * 
   * @throws ShmException
   *           if shared memory problem occured
   */
  synchronized public void close() throws ShmException {
    if (!closed) {
      // The flag is set before the native delete, so a second close() or the Worker finalizer
      // never deletes again, even if nativeDelete throws.
      closed = true;

      if (worker != null) {
        worker.close(); // calls nativeDelete()
      }
    }
  }

  public String toString() {
    if (!closed) {
      StringBuffer result = new StringBuffer();
      result.append("ShmService[idx=");
      result.append(index);
      result.append(",protoId=");
      result.append(protoId);
      result.append(",addr=");
      result.append(address);
      result.append(",port=");
      result.append(port);
      result.append(",active=");
      result.append(active);
      result.append(",actConns=");
      result.append(actConns);
      result.append(",maxConns=");
      result.append(maxConns);
      result.append("]");
      return result.toString();
    }
    return "ShmService[closed]";
  }

  /**
   * Get active flag.
   * 
   * @return active flag
   */
  public boolean isActive() {
    return active;
  }

  /**
   * Set active flag.
   * 
   * @param active
   *          new active flag
   * 
   * @throws ShmException
   *           if shared memory problem occured
   */
  public void setActive(boolean active) throws ShmException {
    // Both checks are needed. The service must be open, and a Worker must exist to reach shared
    // memory.
    if (closed) {
      throw new ShmException("ShmService is closed");
    }
    if (worker != null) {
      worker.setActive(active); // calls nativeStore()
    } else {
      throw new ShmException("ShmService is not bound");
    }
  }

  /**
   * Get active connections.
   * 
   * @return active connections
   */
  public int getActiveConns() {
    return actConns;
  }

  /**
   * Adds given number of connections to the active number.
   * 
   * @param delta
   *          connections to add
   * 
   * @throws ShmException
   *           if shared memory problem occured
   */
  public void setActiveConns(int delta) throws ShmException {
    if (closed) {
      throw new ShmException("ShmService is closed");
    }
    if (worker != null) {
      worker.setActiveConns(delta); // calls nativeStore()
    } else {
      throw new ShmException("ShmService is not bound");
    }
  }

  /**
   * Get closed flag.
   * 
   * @return closed flag
   */
  public boolean isClosed() {
    return closed;
  }

  /**
   * Get maximum connections.
   * 
   * @return maximum connections
   */
  public int getMaxConns() {
    return maxConns;
  }

  /**
   * Get address.
   * 
   * @return address
   */
  public InetAddress getAddress() {
    return address;
  }

  /**
   * Get port.
   * 
   * @return port
   */
  public int getPort() {
    return port;
  }

  /**
   * Get protocol id.
   * 
   * @return protocol id
   */
  public int getProtoId() {
    return protoId;
  }

  private class Worker {
    /**
     * Set active flag.
     * 
     * @param aActive
     *          new active flag
     * 
     * @throws ShmException
     *           if shared memory problem occured
     */
    public void setActive(boolean aActive) throws ShmException {
      try {
        nativeStore(index, aActive, 0);
        active = aActive;
      } catch (ShmException se) {
        JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
        throw se;
      }
    }

    /**
     * Adds given number of connections to the active number.
     * 
     * @param delta
     *          connections to add
     * 
     * @throws ShmException
     *           if shared memory problem occured
     */
    public void setActiveConns(int delta) throws ShmException {
      try {
        // Shared memory is updated first. The local counters change only if the native store
        // succeeds. Delta may be negative. Example: actConns 3 with maxConns 4 and delta +2 gives
        // 5 and raises maxConns to 5. A later delta -1 gives 4 and leaves maxConns at 5.
        nativeStore(index, active, delta);
        actConns += delta;
        if (actConns > maxConns) {
          maxConns = actConns;
        }
      } catch (ShmException se) {
        JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
        throw se;
      }
    }

    /**
     * Close shared memory service entry.
     * 
     * @throws ShmException
     *           if shared memory problem occured
     */
    public void close() throws ShmException {
      try {
        nativeDelete(index);
      } catch (ShmException se) {
        JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
        throw se;
      }
    }

    /**
     * Runs only when the service was never closed. It traces the last known state, then removes
     * the shared memory entry.
     */
    protected void finalize() throws ShmException {
      if (!closed) {
        // sb is static and shared by all instances, so concurrent finalizers must not interleave
        // their appends.
        synchronized (sb) {
          sb.delete(0, sb.length());
          sb.append("Finalizing ShmService[idx=");
          sb.append(index);
          sb.append(",protoId=");
          sb.append(protoId);
          sb.append(",addr=");
          sb.append(address);
          sb.append(",port=");
          sb.append(port);
          sb.append(",active=");
          sb.append(active);
          sb.append(",actConns=");
          sb.append(actConns);
          sb.append(",maxConns=");
          sb.append(maxConns);
          sb.append("]");
          JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, sb);
        }
        // Inside Worker this resolves to Worker.close(), which calls nativeDelete directly and
        // does not change the outer closed flag.
        close();
      }
    }
  }

}
