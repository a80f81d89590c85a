/*
 * Builds a plain-text stack report for one thread id. When the com.sap.jvm.Capabilities probe
 * reports VM monitoring, it first tries the static VmTrace.getStackTrace(long) through reflection.
 * If that method is absent or throws, it builds the report from a VmInfo snapshot, which adds
 * thread state, CPU and memory figures, application context, monitors and frames. Without that
 * capability it formats the JMX ThreadInfo instead. The vendor classes are reached only through
 * reflection, and the static fields are resolved once, in declaration order, when the class
 * initializes.
 */
package com.sap.bc.proj.jstartup.sadm;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utility class, providing stack trace information of a given thread.
 * The SAP JVM monitoring APIs from com.sap.jvm are used when they are
 * available; otherwise the JMX thread bean is used.
 */
class ShmThreadInfo
{
  /**
   * Any exception during the probe yields false, which sends every call to the JMX formatter.
   */
  private final static boolean capHasVmMonitoring = getHasVmMonitoring();
  /**
   * This must stay below capHasVmMonitoring because static initializers run in textual order. The
   * ThreadState lookup only happens when monitoring exists. getThreadInfoSAPJVM compares against
   * this value with ==, so a thread counts as running only when the snapshot returns this very
   * object.
   */
  private final static Object RUNNING = capHasVmMonitoring ? getThreadState("RUNNING") : null;
  /**
   * Null when the class cannot be found; getVmSnapshot then fails inside its own catch and returns
   * null.
   */
  private final static Class vmInfoClass = getVmInfoClass();
  /**
   * Null when either the class or the method is missing, which skips straight to the
   * snapshot-based report.
   */
  private final static Method getStackTraceMeth = getStackTraceMethod();

  ShmThreadInfo()
  {
  }

  /**
   * Tries the sources in a fixed order of preference: the ready-made VmTrace text, then the
   * snapshot-based report, then the JMX report.
   */
  String getThreadInfo(long threadId)
  {
    if (capHasVmMonitoring)
    {
      try
      {
        if (getStackTraceMeth != null)
        {
          // The id is autoboxed to Long, and reflection unwraps it for the long parameter. Any
          // exception from the lookup or from the traced call is swallowed, so control falls
          // through to getThreadInfoSAPJVM.
          Object[] params = { threadId };
          return (String)getStackTraceMeth.invoke(null, params);
        }
      }
      catch (Exception e)
      {
      }
      return getThreadInfoSAPJVM(threadId);
    }
    return getThreadInfoOther(threadId);
  }

  String getThreadInfoOther(long threadId)
  {
    // Integer.MAX_VALUE as the depth requests the whole stack. JMX returns null when no live
    // thread has this id.
    ThreadInfo ti = ManagementFactory.getThreadMXBean().getThreadInfo(threadId,
      Integer.MAX_VALUE);
    if (ti == null)
    {
      return "Unknown threadId: " + threadId;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("\"").append(ti.getThreadName()).append("\"");
    sb.append(" Id=").append(ti.getThreadId());
    sb.append(" is ").append(ti.getThreadState());

    // A lock name is reported only while the thread is blocked on, or waiting on, some object.
    if (ti.getLockName() != null)
    {
      sb.append(" on ").append(ti.getLockName());
    }
    if (ti.isSuspended())
    {
      sb.append(" (suspended)");
    }
    if (ti.isInNative())
    {
      sb.append(" (running in native)");
    }
    sb.append("\n");
    // The first line reads, for example, "main" Id=1 is BLOCKED on a lock. The owner line follows
    // only when another thread holds that lock.
    if (ti.getLockOwnerName() != null)
    {
      sb.append("  owned by \"").append(ti.getLockOwnerName());
      sb.append("\" Id=").append(ti.getLockOwnerId()).append("\n");
    }
    for (StackTraceElement ste : ti.getStackTrace())
    {
      sb.append("  at ").append(ste.toString()).append("\n");
    }
    return sb.toString();
  }

  String getThreadInfoSAPJVM(long threadId)
  {
    // Takes one whole-VM snapshot, so the thread data and the monitor list come from the same
    // moment. The thread is then found by scanning that snapshot.
    Object vmSnapshot = getVmSnapshot();
    if (vmSnapshot == null)
    {
      return "Unable to get VM snapshot!";
    }
    Object threadSnapshot = getThreadSnapshot(threadId, vmSnapshot);
    if (threadSnapshot == null)
    {
      return "Unknown threadId: " + threadId;
    }
    Object[] monitorInfos =
      (Object[])invokeMethodNoArg(vmSnapshot, "getMonitorInfo");
    Object threadStateInfo = invokeMethodNoArg(threadSnapshot,
      "getThreadStateInfo");
    String threadName = invokeStringMethodNoArg(threadStateInfo,
      "getThreadName");
    Object threadState = invokeMethodNoArg(threadStateInfo, "getThreadState");
    String threadStateDescr = invokeStringMethodNoArg(threadState,
      "getDescription");
    boolean isSuspended = (Boolean)invokeMethodNoArg(threadStateInfo,
      "isSuspended");

    // Monitor lines are only examined for a thread that is not running, because a running thread
    // cannot be waiting on a monitor.
    boolean isRunning = threadState == RUNNING;

    StringBuilder sb = new StringBuilder();
    sb.append("\"").append(threadName).append("\"");
    sb.append(" Id=").append(threadId);
    sb.append(" ").append(threadState);
    if (threadSnapshot != null)
    {
      sb.append("\n  ");
      appendResourcesInfo(sb, threadSnapshot);
      sb.append("\n");
      appendAppInfo(sb, threadSnapshot);
    }
    if (isSuspended)
    {
      sb.append(" (suspended)");
    }
    // The state description ends with a colon, and the first monitor line, if any, continues on
    // the same line.
    sb.append("  ").append(threadStateDescr).append(":");
    // Stays true only if no monitor line was written. Each monitor line ends with its own newline,
    // so exactly one line break separates the header from the frames.
    boolean newLine = true;
    ArrayList<Monitor> monitorsHeldByThisThread = new ArrayList<Monitor>();
    // Walks every monitor in the VM. Monitors this thread owns are collected whether or not it
    // runs. For a non-running thread, each monitor is also checked for this id in its waiting list
    // and its blocked list. Each monitorInfo is wrapped in a Monitor at most once.
    for (Object monitorInfo : monitorInfos)
    {
      Monitor monitor = null;
      long ownerID = (Long)invokeMethodNoArg(monitorInfo, "getOwner");
      if (ownerID == threadId)
      {
        monitor = new Monitor(monitorInfo);
        monitorsHeldByThisThread.add(monitor);
      }
      if (!isRunning)
      {
        if (monitor == null)
        {
          monitor = new Monitor(monitorInfo);
        }
        if (monitor.waitingThreadIds.contains(threadId))
        {
          sb.append(" waiting on object monitor ");
          sb.append(monitor).append("\n");
          newLine = false;
        }
        if (monitor.lockingThreadIds.contains(threadId))
        {
          sb.append(" waiting for monitor lock ");
          sb.append(monitor).append("\n");
          sb.append("      held by \"");
          String owner =
            invokeStringMethodNoArg(monitorInfo, "getOwnerAsString");
          sb.append(owner).append("\" Id=").append(ownerID);
          sb.append("\n");
          newLine = false;
        }
      }
    }
    if (newLine) // thread is not waiting on any monitor
    {
      sb.append("\n");
    }
    Object[] stackTraceElements =
      (Object[])invokeMethodNoArg(threadStateInfo, "getStackTrace");
    for (Object ste : stackTraceElements)
    {
      sb.append("  at ");
      sb.append(stackTraceElementToString(ste));
      sb.append("\n");
    }
    // Held monitors are printed after the frames, merged by address in appendCondensedMonitorInfo.
    if (monitorsHeldByThisThread.size() > 0)
    {
      sb.append("\n  Monitors held by this thread:\n");
      appendCondensedMonitorInfo(sb, monitorsHeldByThisThread);
    }
    return sb.toString();
  }

  /**
   * Writes up to two optional lines. The first holds user, session and request, the second
   * application, component and thread tag. Each line appears only when at least one of its fields
   * is non-empty, or when the tag is not -1. For example, a user "u1" alone produces `  user="u1"`
   * followed by a newline.
   */
  private void appendAppInfo(StringBuilder sb, Object threadSnapshot)
  {
    Object threadAppInfo = invokeMethodNoArg(threadSnapshot, 
      "getThreadAppInfo");
    if (threadAppInfo == null)
    {
      return;
    }
    String user = invokeStringMethodNoArg(threadAppInfo, "getUser");
    String sessionId = invokeStringMethodNoArg(threadAppInfo, "getSessionId");
    String requestId = invokeStringMethodNoArg(threadAppInfo, "getRequestId");
    String applicationName = invokeStringMethodNoArg(threadAppInfo,
      "getApplicationName");
    String componentName = invokeStringMethodNoArg(threadAppInfo, 
      "getComponentName");
    // Unboxing needs a non-null result, so a failed lookup here throws NullPointerException out of
    // the report.
    short threadTag = (Short)invokeMethodNoArg(threadAppInfo, "getThreadTag");

    if ((user != null && user.length() > 0) ||
        (sessionId != null && sessionId.length() > 0) ||
        (requestId != null && requestId.length() > 0))
    {
      if (user != null && user.length() > 0)
      {
        sb.append("  user=\"").append(user).append("\"");
      }
      if (sessionId != null && sessionId.length() > 0)
      {
        sb.append("  sessionId=\"").append(sessionId).append("\"");
      }
      if (requestId != null && requestId.length() > 0)
      {
        sb.append("  requestId=\"").append(requestId).append("\"");
      }
      sb.append("\n");
    }

    if ((applicationName != null && applicationName.length() > 0) ||
        (componentName != null && componentName.length() > 0) ||
        (threadTag != -1))
    {
      if (applicationName != null && applicationName.length() > 0)
      {
        sb.append("  application=\"").append(applicationName).append("\"");
      }
      if (componentName != null && componentName.length() > 0)
      {
        sb.append("  component=\"").append(componentName).append("\"");
      }
      if (threadTag != -1)
      {
        sb.append("  thread tag=\"").append(threadTag).append("\"");
      }
      sb.append("\n");
    }

  }

  /**
   * Monitors owned by the thread can repeat an address, so entries with the same address are
   * merged into the first one seen. That merge mutates the first Monitor's lists. HashMap
   * iteration order decides the output order, not the input order.
   */
  private void appendCondensedMonitorInfo(StringBuilder sb,
    ArrayList<Monitor> monitors)
  {
    HashMap<Long,Monitor> condensedMonitors = new HashMap<Long,Monitor>();
    for (Monitor mon : monitors)
    {
      Monitor existingMon = condensedMonitors.get(mon.monAddress);
      if (existingMon == null)
      {
        condensedMonitors.put(mon.monAddress, mon);
      }
      else
      {
        // Names and ids are appended in the same order, so index i still pairs a thread name with
        // its id in the printing loops below.
        existingMon.lockingThreadIds.addAll(mon.lockingThreadIds);
        existingMon.lockingThreads.addAll(mon.lockingThreads);
        existingMon.waitingThreadIds.addAll(mon.waitingThreadIds);
        existingMon.waitingThreads.addAll(mon.waitingThreads);
      }
    }
    for (Monitor mon : condensedMonitors.values())
    {
      sb.append("    Monitor ").append(mon);
      if (mon.lockingThreadIds.size() > 0)
      {
        // When both lists are non-empty, ", waiting threads:" is printed directly after the last
        // blocking-thread line.
        sb.append(", blocking threads:\n");
        for (int i = 0; i < mon.lockingThreadIds.size(); i++)
        {
          sb.append("        \"");
          sb.append(mon.lockingThreads.get(i));
          sb.append("\" Id=");
          sb.append(mon.lockingThreadIds.get(i));
          sb.append("\n");
        }
      }
      if (mon.waitingThreadIds.size() > 0)
      {
        sb.append(", waiting threads:\n");
        for (int i = 0; i < mon.waitingThreadIds.size(); i++)
        {
          sb.append("        \"");
          sb.append(mon.waitingThreads.get(i));
          sb.append("\" Id=");
          sb.append(mon.waitingThreadIds.get(i));
          sb.append("\n");
        }
      }
    }
  }

  /**
   * Appends CPU times and then allocation on the current line. A missing time info skips the
   * memory part as well, because of the early return.
   */
  private void appendResourcesInfo(StringBuilder sb, Object threadSnapshot)
  {
    Object threadTimeInfo = invokeMethodNoArg(threadSnapshot, 
      "getThreadTimeInfo");
    if (threadTimeInfo == null)
    {
      return;
    }
    long cpuTime = (Long)invokeMethodNoArg(threadTimeInfo, "getCpuTime");
    long systemTime = (Long)invokeMethodNoArg(threadTimeInfo, "getSystemTime");
    long userTime = (Long)invokeMethodNoArg(threadTimeInfo, "getUserTime");
    // The long division drops the last digit before dividing by 100. For example, 123456 becomes
    // 12345, then 123.45, printed with the label " ms".
    double cpu = cpuTime / 10L / 100d;
    double system = systemTime / 10L / 100d;
    double user = userTime / 10L / 100d;
    sb.append("cpu=").append(cpu).append(" ms (");
    sb.append("system=").append(system);
    sb.append(" / user=").append(user);
    sb.append(")");

    Object threadMemoryInfo = invokeMethodNoArg(threadSnapshot, 
      "getThreadMemoryInfo");
    if (threadMemoryInfo == null)
    {
      return;
    }
    long memConsumption = (Long)invokeMethodNoArg(threadMemoryInfo,
      "getMemoryConsumption");
    // -1 marks an unavailable allocation figure, and the allocated field is then omitted.
    if (memConsumption != -1)
    {
      sb.append("  allocated=").append(memConsumption);
      sb.append(" B");
    }
  }

  /**
   * Calls the static no-argument VmInfo.getVmSnapshot. On any failure, including a null
   * vmInfoClass, it prints the stack trace and returns null.
   */
  private Object getVmSnapshot()
  {
    Object threadSnapshot = null;
    
    try
    {
      Method getVmSnapshotMeth = vmInfoClass.getMethod("getVmSnapshot",
        (Class[])null);
      threadSnapshot = getVmSnapshotMeth.invoke(null, (Object[])null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return threadSnapshot;
  }

  /**
   * Linear scan of the snapshot's thread list. Returns null when no snapshot carries the id, which
   * the caller reports as an unknown threadId.
   */
  private Object getThreadSnapshot(long threadId, Object vmSnapshot)
  {
    Object[] snapshots =
      (Object[])invokeMethodNoArg(vmSnapshot, "getAllThreadSnapshots");
    for (Object snapshot : snapshots)
    {
      long id = (Long)invokeMethodNoArg(snapshot, "getThreadId");
      if (id == threadId)
      {
        return snapshot;
      }
    }
    return null;
  }

  /**
   * Asks VmInfo directly for one thread's snapshot via the static getThreadSnapshot(long). It
   * prints and returns null on any failure.
   */
  private Object getThreadSnapshot(long threadId)
  {
    Object threadSnapshot = null;
    
    try
    {
      Class[] parameterTypes = new Class[1];
      parameterTypes[0] = Long.TYPE;
      Method getThreadSnapshotMeth = vmInfoClass.getMethod("getThreadSnapshot",
        parameterTypes);
      Object[] parameters = new Object[1];
      parameters[0] = threadId;
      threadSnapshot = getThreadSnapshotMeth.invoke(null, parameters);
   }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return threadSnapshot;
  }

  /**
   * Fetches the VM-wide monitor list from the static VmInfo.getMonitorInfo, with the same
   * print-and-return-null handling on failure.
   */
  private Object[] getMonitorInfoSnapshot()
  {
    Object[] monitorInfo = null;

    try
    {
      Method getMonitorInfoMeth = vmInfoClass.getMethod("getMonitorInfo",
        (Class[])null);
      monitorInfo = (Object[])getMonitorInfoMeth.invoke(null, (Object[])null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return monitorInfo;
  }

  /**
   * A non-String result makes this cast throw ClassCastException.
   */
  String invokeStringMethodNoArg(Object obj, String methodName)
  {
    return (String)invokeMethodNoArg(obj, methodName);
  }

  /**
   * Looks up a public no-argument method on the runtime class of obj. Any failure, including a
   * null obj, is printed and yields null. Callers that cast the result to Long, Boolean, Short or
   * Integer and unbox it therefore throw NullPointerException on that null.
   */
  Object invokeMethodNoArg(Object obj, String methodName)
  {
    Object result = null;
    try
    {
      Method theMethod = obj.getClass().getMethod(methodName, (Class[])null);
      result = theMethod.invoke(obj, (Object[])null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Follows the shape of StackTraceElement.toString. The signature string is placed directly after
   * the method name, followed by either "(Native Method)" or "(file:line)".
   */
  private String stackTraceElementToString(Object ste)
  {
    String className = invokeStringMethodNoArg(ste, "getClassName");
    String methodName = invokeStringMethodNoArg(ste, "getMethodName");
    String methodSig = invokeStringMethodNoArg(ste, "getMethodSignature");
    String fileName = invokeStringMethodNoArg(ste, "getFileName");
    int lineNumber = (Integer)invokeMethodNoArg(ste, "getLineNumber");
    boolean isNative = (Boolean)invokeMethodNoArg(ste, "isNative");

    StringBuilder result = new StringBuilder(className);
    result.append('.').append(methodName);
    result.append(methodSig);
    if (isNative)
    {
      result.append("(Native Method)");
    }
    else
    {
      result.append('(').append(fileName);
      result.append(':').append(lineNumber).append(')');
    }
    return result.toString();
  }

  /**
   * Any failure, such as the class missing, the method missing or the invocation failing, means no
   * monitoring, so the JMX path is used.
   */
  private static boolean getHasVmMonitoring()
  {
    try
    {
      Class capabilitiesClass = 
        Class.forName("com.sap.jvm.Capabilities");
      Method hasVmMonitoringMeth =
        capabilitiesClass.getMethod("hasVmMonitoring",(Class[])null);
      boolean result = (Boolean)hasVmMonitoringMeth.invoke(
        null, (Object[])null);
      return result;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  private static Class getVmInfoClass()
  {
    try
    {
      return Class.forName("com.sap.jvm.monitor.vm.VmInfo");
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Only the lookup can fail here. Nothing is invoked until getThreadInfo, which catches
   * invocation errors itself.
   */
  private static Method getStackTraceMethod()
  {
    try
    {
      Class vmTraceClass = 
        Class.forName("com.sap.jvm.monitor.vm.VmTrace");
      Class[] params = { Long.TYPE };
      return vmTraceClass.getMethod("getStackTrace",params);
    }
    catch (ClassNotFoundException e)
    {
    }
    catch (NoSuchMethodException e)
    {
    }
    return null;
  }

  /**
   * Resolves a constant through the class's static valueOf(String). Any failure returns null, and
   * then no snapshot state can equal RUNNING.
   */
  private static Object getThreadState(String stateName)
  {
    try
    {
      Class threadStateClass = 
        Class.forName("com.sap.jvm.monitor.vm.ThreadState");
      Class[] params = { String.class };
      Method valueOfMeth = threadStateClass.getMethod("valueOf",params);
      Object result = valueOfMeth.invoke(null, stateName);
      return result;
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Non-static so the constructor can use the outer reflection helpers. It holds parallel lists in
   * which index i pairs a thread name with its id, for both blocked and waiting threads.
   */
  private final class Monitor
  {
    String monitorName = null;
    long monAddress = -1;
    ArrayList<String> lockingThreads;
    ArrayList<String> waitingThreads;
    ArrayList<Long> lockingThreadIds;
    ArrayList<Long> waitingThreadIds;

    /**
     * The string arrays set the loop bounds, so each id array must be at least as long as its
     * matching name array. A null from a failed getter makes the constructor throw.
     */
    Monitor(Object mi)
    {
      monitorName = invokeStringMethodNoArg(mi, "getMonitorName");
      monAddress = (Long)invokeMethodNoArg(mi, "getAddress");
      String[] locking =
        (String[])invokeMethodNoArg(mi, "getLockingThreadsAsString");
      long[] lockingIds =
        (long[])invokeMethodNoArg(mi, "getLockingThreads");
      lockingThreadIds = new ArrayList<Long>(locking.length);
      lockingThreads = new ArrayList<String>(locking.length);
      for(int i = 0; i < locking.length; i++)
      {
        lockingThreads.add(locking[i]);
        lockingThreadIds.add(lockingIds[i]);
      }
      String[] waiting =
        (String[])invokeMethodNoArg(mi, "getWaitingThreadsAsString");
      long[] waitingIds =
        (long[])invokeMethodNoArg(mi, "getWaitingThreads");
      waitingThreadIds = new ArrayList<Long>(waiting.length);
      waitingThreads = new ArrayList<String>(waiting.length);
      for(int i = 0; i < waiting.length; i++)
      {
        waitingThreads.add(waiting[i]);
        waitingThreadIds.add(waitingIds[i]);
      }
    }
    
    /**
     * Prints the name followed by a zero-padded 16-digit hex address. For example, address 0x1f
     * prints as (addr=0x000000000000001f). A negative address already has 16 hex digits, so the
     * padding is 0.
     */
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      String address = Long.toHexString(monAddress);
      int padding = Math.max(0, 16 - address.length());
      sb.append(monitorName).append(" (addr=0x");
      for (int i = 0; i < padding; i++)
      {
        sb.append('0');
      }
      sb.append(address).append(")");
      return sb.toString();
    }
  }

}
