/*
 * Exception that defaults its return code to -1 when none is given.
 */
package com.sap.bc.krn.enqu;

public class EnquOverflowException extends EnquException
{
  private static final long serialVersionUID = 1L;

  //package visibility
  EnquOverflowException(String Message)
  {
    // Defaults the return code to -1 when the caller supplies none.
    super(Message, -1);
  }

  //package visibility
  EnquOverflowException(String Message, int Rc)
  {
    super(Message, Rc);
  }
}
