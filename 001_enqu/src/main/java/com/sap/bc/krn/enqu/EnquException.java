/*
 * Base exception carrying a numeric return code, which is also appended to the message text.
 */
package com.sap.bc.krn.enqu;

/*******************************************************************************
**
**    Class for all exceptions that are based on error codes.
**
*******************************************************************************/

public class EnquException extends java.lang.Exception
{
  private static final long serialVersionUID = 1L;

  protected int ReturnCode;


  public EnquException (String Message, int Rc)
  {
    // The code is appended after a space, so ("lock failed", 8) yields the message "lock failed
    // 8".
    super(Message+" "+Rc);
    // Protected, so subclasses such as EnquServerException can overwrite it while decoding.
    ReturnCode = Rc;
  }

  public int getReturnCode()
  {
      return ReturnCode;
  }
    
}
