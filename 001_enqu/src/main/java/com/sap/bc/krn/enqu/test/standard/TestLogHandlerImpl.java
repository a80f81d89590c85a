package com.sap.bc.krn.enqu.test.standard;

import com.sap.bc.krn.enqu.EnquLog;
import com.sap.bc.krn.enqu.LogHandler;

class TestLogHandlerImpl implements LogHandler
{
  protected int mTraceLevel;
  
  /**
   * A positive value also copies messages into EnquLog; zero or negative leaves console output
   * only.
   */
  protected int log;
  
  protected EnquLog enquLog;

  // ----------------------------------------------
  // LogHandler impl. for the test harness
  // ----------------------------------------------
  TestLogHandlerImpl(int initialTraceLevel, int log) 
  {
    mTraceLevel = initialTraceLevel;
    this.log = log;
    enquLog = new EnquLog();
  }

  // ----------------------------------------------
  // LogHandler implementation
  // ----------------------------------------------

  public void logTrace(int      traceLevel, 
		       String   msg) 
  {
    // A trace prints when its level is at most mTraceLevel, so level 0 silences traces and a
    // higher level lets more of them through, as it does for info and errors.
    if (traceLevel <= mTraceLevel)
    {
      System.out.println("Enqu-Trace: " + msg);
      // Only the bare message goes to EnquLog, without the console prefix.
      if (log > 0)
      {
        enquLog.writeLineInLog(msg);
      }
    }
  }
    
  public void logInfo (String msg) 
  {
    if (mTraceLevel >= 2) 
    {
      System.out.println("Enqu-Info:  " + msg);
      if (log > 0)
      {
        enquLog.writeLineInLog(msg);
      }
    }
  }

  public void logError(String msg) 
  {
    if (mTraceLevel >= 1) 
    {
      System.out.println("Enqu-Error: " + msg);
      if (log > 0)
      {
        enquLog.writeLineInLog(msg);
      } 
    }
  }
  
  public int getLogLevel() 
  {
    return mTraceLevel;
  }

}
