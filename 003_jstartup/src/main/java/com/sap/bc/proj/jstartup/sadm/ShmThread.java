/*
 * Mirrors the status of one worker thread (pool, class, thread, task, subtask, user and state)
 * into a slot of native shared memory. The constructor gets a slot index from native code and
 * registers the instance in a static table keyed by that index. The setters only change Java
 * fields and set dirty bits in changed; store() pushes those bits and the state to the slot, then
 * clears them. clean() resets the fields and the slot, and close() unregisters the instance and
 * frees the slot, after which the getters and setters throw IllegalStateException. When the
 * monitor setting is false, no slot is taken and store() and clean() return at once.
 */
package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class ShmThread {

  /**
   * Turns false only when the constructor succeeds, so finalize() skips an instance whose
   * constructor threw.
   */
  volatile boolean closed = true;
  /**
   * Bit mask of the CHG_* flags set since the last successful store(); for example, setTaskName
   * then setUserName gives 8 | 32 = 40.
   */
  volatile int changed = 0;
  private static final int CHG_POOL = 1;
  private static final int CHG_CLASS = 2;
  private static final int CHG_THREAD = 4;
  private static final int CHG_TASK = 8;
  private static final int CHG_SUBTASK = 16;
  private static final int CHG_USER = 32;
  private static final int CHG_STATE = 64;

  public static final int TS_NONE = 0;
  public static final int TS_IDLE = 1;
  public static final int TS_WAITING_FOR_TASK = 2;
  public static final int TS_PROCESSING = 3;
  public static final int TS_WAITING_ON_IO = 4;

  /**
   * Indexed by the TS_* values; getTaskStack prints any state outside 0..4 as "state(n)".
   */
  public static final String States[] = {
    "none",                 // TS_NONE
    "idle",                 // TS_IDLE
    "waiting for a task",   // TS_WAITING_FOR_TASK
    "processing",           // TS_PROCESSING
    "waiting on I/O"        // TS_WAITING_ON_IO
  };

  /**
   * Slot index returned by nativeNew; it stays -1 when monitoring is off, and close() checks this
   * before nativeDelete.
   */
  int index = -1;
  /**
   * Id of the thread that last called the constructor, store(), clean() or setThreadName();
   * getCallStack reports nothing while it is negative.
   */
  long threadId = -1;
  final ShmThreadCallback callback;
  
  int state = TS_NONE;
  long creationTime = System.currentTimeMillis();
  long updateTime;
  long taskTime;
  long subtaskTime;
  String poolName;
  String className;
  String threadName;
  String taskName;
  String subtaskName;
  String userName;

  /**
   * Maps each slot index to its open instance; the constructor adds entries and close() removes
   * them.
   */
  private static Hashtable<Integer, ShmThread> threads =
    new Hashtable<Integer, ShmThread>();

  /**
   * SimpleDateFormat is not thread-safe, so each use below is wrapped in synchronized (sdf).
   */
  private static SimpleDateFormat sdf =
    new SimpleDateFormat("yyMMdd-HHmmss.SSS");

  /**
   * Shared buffer for finalize(); it is locked and emptied before each message.
   */
  private static StringBuffer sb =
    new StringBuffer(1024);

  private static final boolean doMonitor;

  private static final int traceLevel;
  private static final ShmThreadInfo sti; // thread info

  static {
    // Natives are registered before nativeInit is called.
    JStartupNatives.registerNatives(ShmThread.class);
    nativeInit();

    int i = 0;
    // A failed configuration read is traced and leaves the default of 0, so class initialisation
    // still completes.
    try {
      i = JStartupFramework.getInteger("jstart/ShmThread/trace", 0);
    } catch (Exception e) {
      JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, e);
    }
    traceLevel = i;

    boolean b = true;
    try {
      b = JStartupFramework.getBoolean("jstart/ShmThread/monitor", true);
    } catch (Exception e) {
      JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, e);
    }
    doMonitor = b;

    if (!b)
      JStartupFramework.dpTrace(1, "*** INFO => ShmThread monitoring is deactivated.");

    // A plain instance is built first so that sti stays non-null even if the reflective load below
    // throws.
    ShmThreadInfo lsti = new ShmThreadInfo();
    try {
      Class c = Class.forName("com.sap.bc.proj.jstartup.sadm.ShmThreadInfo");
      if (c != null)
        lsti = (ShmThreadInfo) c.newInstance();
    } catch (Throwable t) {
      JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, t);
    }

    sti = lsti;
  }

  private static native void    nativeInit();
  private static native int     nativeNew(long time) throws ShmException;
  private native void           nativeStore(int index, int changed,
                                              int state, long time)
    throws ShmException;
  private native void           nativeClean(int index, long time)
    throws ShmException;
  private native void           nativeDelete(int index)
    throws ShmException;

  /**
   * Returns an explanatory text instead of throwing when monitoring is off, the index is unknown,
   * or no thread id was recorded; otherwise it asks sti about the recorded thread.
   */
  private static String getCallStack(int index) {

    if (!doMonitor)
      return "ShmThread monitoring is deactivated (jstart/ShmThread/monitor = false)";
      
    ShmThread sth = threads.get(new Integer(index));
    if (sth == null)
      return "ShmThread[" + index + "] not found.";

    if (sth.threadId < 0)
      return "ShmThread[" + index + ", \"" + sth.threadName
	+ "\"] has no thread ID.";

    return sti.getThreadInfo(sth.threadId);
  }

  /**
   * With no callback, this builds two lines: "task | state | --- | time" and an indented "subtask
   * | time", where a time of 0 prints as "0". With a callback, it returns the callback's text.
   */
  private static String getTaskStack(int index) {

    if (!doMonitor)
      return "ShmThread monitoring is deactivated (jstart/ShmThread/monitor = false";

    ShmThread sth = threads.get(new Integer(index));
    if (sth == null)
      return "ShmThread[" + index + "] not found.";

    if (sth.callback == null) {
      // This local buffer shadows the static sb, so finalize's shared buffer is not touched.
      StringBuffer sb = new StringBuffer();

      sb.append(sth.taskName).append(" | ");
      try {
	sb.append(States[sth.state]);
      } catch (ArrayIndexOutOfBoundsException aiobe) {
	sb.append("state(").append(sth.state).append(")");
      }
      synchronized (sdf) {
        sb.append(" | --- | ")
	  .append(sth.taskTime == 0l ? "0" : sdf.format(new Date(sth.taskTime)))
	  .append("\n");

        sb.append("  ").append(sth.subtaskName).append(" | ")
	  .append(sth.subtaskTime == 0l ? "0" : sdf.format(new Date(sth.subtaskTime)))
	  .append("\n");
      }

      return sb.toString();
    }

    return sth.callback.getTaskStack();
  }

  public ShmThread() throws ShmException {
    this(null);
  }

  public ShmThread(ShmThreadCallback cb) throws ShmException {
    callback = cb;
    if (doMonitor) {
      try {
        // The slot is stamped with creationTime; the instance is registered in threads only after
        // nativeNew succeeds, and a failure is traced and rethrown.
        index = nativeNew(creationTime);
	closed = false;
	threadId = Thread.currentThread().getId();
	if (traceLevel > 0)
	  JStartupFramework.dpTrace(traceLevel,
		"ShmThread(" + index + ").threadId = " + threadId);
	threads.put(new Integer(index), this);
      } catch (ShmException se) {
        if (traceLevel > 0)
          JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, se);
        throw se;
      }
    } else
      closed = false;
  }

  /**
   * Writes nothing when no field changed, so updateTime moves only when data is pushed.
   */
  public synchronized void store() throws ShmException {
    if (!doMonitor)
      return;
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    threadId = Thread.currentThread().getId();
    if (changed != 0) {
      try {
	updateTime = System.currentTimeMillis();
	nativeStore(index, changed, state, updateTime);
	// Cleared only after nativeStore returns, so on a ShmException the dirty bits remain and the
	// next store() sends them again.
	changed = 0;
      } catch (ShmException se) {
      	JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
	throw se;
      }
    }
  }

  /**
   * Resets the fields to their idle values, with threadName set to "<unused>", and poolName is
   * kept; changed becomes 0 because nativeClean writes the reset slot itself.
   */
  public synchronized void clean() throws ShmException {
    if (!doMonitor)
      return;
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    try {
      threadId = Thread.currentThread().getId();
      changed = state = 0;
      taskTime = subtaskTime = 0l;
      className = null;
      threadName = "<unused>";
      taskName = subtaskName = userName = null;
      updateTime = System.currentTimeMillis();
      nativeClean(index, updateTime);
    } catch (ShmException se) {
      if (traceLevel > 0)
	JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
      throw se;
    }
  }

  /**
   * A second call returns at once. The instance is unregistered and marked closed before
   * nativeDelete, so it stays closed even if the delete throws.
   */
  public synchronized void close() throws ShmException {
    if (closed)
      return;
    try {
      threads.remove(new Integer(index));
      closed = true;
      if (doMonitor && index >= 0)
        nativeDelete(index);
    } catch (ShmException se) {
      if (traceLevel > 0)
	JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, se);
      throw se;
    }
  }

  /**
   * An instance still open when it is collected logs a warning with its fields, then closes to
   * free its slot.
   */
  protected void finalize() throws ShmException {
    if (closed)
      return;
    synchronized (sb) {
      sb.delete(0, sb.length());
      sb.append("Finalizing ShmThread[idx=");
      sb.append(index);
      sb.append(",state=");
      sb.append(state);
      sb.append(",pool=");
      sb.append(poolName);
      sb.append(",class=");
      sb.append(className);
      sb.append(",thread=");
      sb.append(threadName);
      sb.append(",user=");
      sb.append(userName);
      sb.append(",task=");
      sb.append(taskName);
      sb.append(",subtask=");
      sb.append(subtaskName);
      sb.append("]");
      JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, sb);
    }
    close();
  }
  public String toString() {
    // A closed instance prints only "ShmThread[closed]", because its fields may be stale.
    if (!closed) {
      StringBuffer result = new StringBuffer();
      String chg = Integer.toBinaryString(changed);
      result.append("ShmThread[idx=");
      result.append(index);
      result.append(",state=");
      result.append(state);
      result.append(",chgd=");
      // Left-pads the seven dirty bits, e.g. changed = 5 gives "0000101".
      result.append("0000000".substring(chg.length()) + chg);
      result.append(",pool=");
      result.append(poolName);
      result.append(",class=");
      result.append(className);
      result.append(",thread=");
      result.append(threadName);
      result.append(",user=");
      result.append(userName);
      result.append(",task=");
      result.append(taskName);
      result.append(":");
      synchronized (sdf) { result.append(taskTime == 0l ? "0" : sdf.format(new Date(taskTime))); }
      result.append(",subtask=");
      result.append(subtaskName);
      result.append(":");
      synchronized (sdf) { result.append(subtaskTime == 0l ? "0" : sdf.format(new Date(subtaskTime))); }
      result.append(",cre=");
      synchronized (sdf) { result.append(creationTime == 0l ? "0" : sdf.format(new Date(creationTime))); }
      result.append(",upd=");
      synchronized (sdf) { result.append(updateTime == 0l ? "0" : sdf.format(new Date(updateTime))); }
      result.append("]");
      return result.toString();
    }
    return "ShmThread[closed]";
  }

  public String getClassName() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return className;
  }

  public boolean isClosed() {
    return closed;
  }

  public long getCreationTime() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return creationTime;
  }

  public String getPoolName() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return poolName;
  }

  public int getState() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return state;
  }

  public String getSubtaskName() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return subtaskName;
  }

  public long getSubtaskTime() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return subtaskTime;
  }

  public String getTaskName() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return taskName;
  }

  public long getTaskTime() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return taskTime;
  }

  public String getThreadName() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return threadName;
  }

  public long getUpdateTime() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return updateTime;
  }

  public String getUserName() {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    return userName;
  }

  public void setClassName(String name) {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    // These setters compare references, not equals(), so an equal but distinct string still sets
    // the dirty bit.
    if (className != name) {
      className = name;
      changed |= CHG_CLASS;
    }
  }

  public void setPoolName(String name) {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    if (poolName != name) {
      poolName = name;
      changed |= CHG_POOL;
    }
  }

  /**
   * No range check is done here; out-of-range values reach nativeStore unchanged.
   */
  public void setState(int state) {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    if (this.state != state) {
      this.state = state;
      changed |= CHG_STATE;
    }
  }

  public void setSubtaskName(String name) {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    if (subtaskName != name) {
      subtaskName = name;
      // Each new subtask name restarts subtaskTime, which getTaskStack and toString print.
      subtaskTime = System.currentTimeMillis();
      changed |= CHG_SUBTASK;
    }
  }

  public void setTaskName(String name) {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    if (taskName != name) {
      taskName = name;
      // Each new task name restarts taskTime.
      taskTime = System.currentTimeMillis();
      changed |= CHG_TASK;
    }
  }

  public void setThreadName(String name) {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    if (threadName != name) {
      // This records the calling thread, so getCallStack reports whichever thread last set the
      // name.
      threadId = Thread.currentThread().getId();
      threadName = name;
      changed |= CHG_THREAD;
      if (doMonitor && traceLevel > 0)
        JStartupFramework.dpTrace(traceLevel,
                "ShmThread(" + index + ").threadName = " + threadName);
    }
  }

  public void setUserName(String name) {
    if (closed)
      throw new IllegalStateException("ShmThread is closed");
    if (userName != name) {
      userName = name;
      changed |= CHG_USER;
    }
  }
}
