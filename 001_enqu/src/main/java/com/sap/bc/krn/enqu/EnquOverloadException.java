/*
 * EnquSystemException subtype that defaults its return code to -1 when none is given.
 */
package com.sap.bc.krn.enqu;

public class EnquOverloadException extends EnquSystemException
{
  private static final long serialVersionUID = 1L;

  //package visibility
  EnquOverloadException(String Message)
  {
    // Without an explicit code, -1 is passed to the parent.
    super(Message, -1);
  }

  //package visibility
  EnquOverloadException(String Message, int Rc)
  {
    super(Message, Rc);
  }
}
