package com.sap.bc.krn.enqu.test.testframework;

import com.sap.bc.krn.enqu.LogHandler;

class TestLogHandlerImplTestframework implements LogHandler
{
  protected int mTraceLevel;

  // ----------------------------------------------
  // LogHandler impl. for the test harness
  // ----------------------------------------------
  TestLogHandlerImplTestframework(int initialTraceLevel) 
  {
    mTraceLevel = initialTraceLevel;
  }

  // ----------------------------------------------
  // LogHandler implementation
  // ----------------------------------------------

  public void logTrace(int      traceLevel, 
		               String   msg) 
  {
    // These are the same thresholds as the standard test handler, but output is console only. A
    // trace prints up to the handler's level, info needs level 2 and errors need level 1.
    if (traceLevel <= mTraceLevel)
    {
      System.out.println("Enqu-Trace: " + msg);
    }
  }
    
  public void logInfo (String msg) 
  {
    if (mTraceLevel >= 2) 
    {
      System.out.println("Enqu-Info:  " + msg);
    }
  }

  public void logError(String msg) 
  {
    if (mTraceLevel >= 1) 
    {
      System.out.println("Enqu-Error: " + msg);
    }
  }
  
  public int getLogLevel() 
  {
    return mTraceLevel;
  }

}
