package com.sap.bc.krn.enqu;

import java.io.IOException;

/**
 * EnquServerException objects are generated in case of major enqueue server failure,
 * which can not be interpreted as a "normal" enqueue error.
 */
public class EnquServerException extends EnquSystemException implements EnquConvStreamStruct {
  private static final long serialVersionUID = 1L;

  // major enqueue server failure information
  public String ErrorText;      // description of the error code

  // version of error structure
  private static final int UNI_SRV_ERROR_STRUCT_VERSION = 1;

   /**
   * returns the error text sent by the server
   *
   * @return the error message
   */
  public String getMessage()
  {
      // Returns only the server's text, without the appended return code that EnquException puts
      // into its message.
      return ErrorText;
  }


  public String toString()
  {
    return ErrorText;
  }

  //package visibility
  EnquServerException(EnquConvInStream in)
                      throws EnquConvException
  {
    super(null); // non-visible parent-msg
    String met = "EnquServerException.constructor()";
    byte sType;
    int version;

    try
    {
      // Read order is: 4-byte length skipped, type byte, 3 reserved bytes skipped, version, then
      // the server return code, which overwrites ReturnCode, then the error text.
      in.skip(EnquConvStreamObj.OBJ_ALIGNMENT+1); //skip length

      //check type
      sType = (byte) in.read();
      if (sType != TYPE_SRV_ERROR)
      {
          StringBuffer buf = new StringBuffer(met);
          buf.append(": invalid type (");
          buf.append(sType);
          buf.append("<>");
          buf.append(TYPE_SRV_ERROR);
          buf.append(")");
          throw new EnquConvException(buf.toString());
      }

      in.skip(EnquConvStreamObj.OBJ_ALIGNMENT);  //skip reserved

      //check version
      version = in.readInt();
      if (version != UNI_SRV_ERROR_STRUCT_VERSION)
      {
        StringBuffer buf = new StringBuffer(met);
        buf.append(": invalid version (");
        buf.append(version);
        buf.append("<>");
        buf.append(UNI_SRV_ERROR_STRUCT_VERSION);
        buf.append(")");
        throw new EnquConvException(buf.toString());
      }

      //get ReturnCode from server response
      ReturnCode = in.readInt();

      //get error description
      ErrorText = in.getStringObj();
    }
    catch (IOException Ex)
    {
        // Running out of input becomes EnquConvException, so no partly filled exception is ever
        // created.
        StringBuffer buf = new StringBuffer(met);
        buf.append(": input data incomplete");
        throw new EnquConvException(buf.toString());
    }
  }

} // class EnquServerException
