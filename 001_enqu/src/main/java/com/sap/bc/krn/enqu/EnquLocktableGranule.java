package com.sap.bc.krn.enqu;

import java.io.Serializable;

/**
 * Objects of class EnquLocktableGranule are necessary for the Enque, Dequeue and EnqueRefresh methods.
 * They define the parameter of Enque-locks.
 */
public class EnquLocktableGranule implements Serializable, EnquConvStreamObj {
  private static final long serialVersionUID = 1L;

  private String name;        //name  of the lock object
  private String mode;        //mode (E=exclusive, S=shared)
  private String arg;         //lock argument
  /**
   * Set only by the stream constructor. It is 0 after the public constructor, and set leaves it
   * unchanged.
   */
  private int returnCode;     //return code for lock request

  /**
   * This constructor creates an instance of class EnquLocktableGranule,
   * which wrapps the parameters of an enqueue lock.
   *
   * @param aName lock name
   * @param aMode lock mode: 'E' = exclusive, 'S' = shared
   * @param aArg lock argument (e.g. bookings id)
   */
  public EnquLocktableGranule(String aName,
                          char aMode,
                          String aArg)
  {
    name = aName;               //name  of the lock object
    // Stored as a one-character string. getModeChar reads that character back.
    mode = aMode+"";            //mode (E=exclusive, S=shared)
    arg = aArg;                 //argument
    returnCode = 0;             //initialise return code
  }


/*******************************************************************************
**
**  Methoden
**
*******************************************************************************/

  public void set(String aName, char aMode, String aArg)
  {
    // Does not reset returnCode.
    name = aName;
    mode = aMode+"";
    arg = aArg;
  }

  public String getName()      { return name; }
  public String getMode()      { return mode; }
  public String getArg()       { return arg; }
  public int getReturnCode()   { return returnCode; }
  public char getModeChar()    { return mode.charAt(0); }


  public String toString()
  {  
    StringBuffer out = new StringBuffer();
    out.append("[");
    out.append(name);
    out.append("] [");
    out.append(mode);
    out.append("] [");
    out.append(arg);
    out.append("]");
    return out.toString();
  }


/*******************************************************************************
**
**  Methode fuer Test
**
*******************************************************************************/

  public static void main(String[] args)
  {
    EnquLocktableGranule entry = null;
    entry = new EnquLocktableGranule("lock1_T100", 'E', "000 lock1 Arg 0");
    System.out.println(entry);
    entry = new EnquLocktableGranule("lock2_T100", 'S', "000 lock2 Arg 0");
    System.out.println(entry);
  }



/*----------------------------------------------------------------------------*/
/*  new EnquLocktableGranule Konstruktor                                      */
/*----------------------------------------------------------------------------*/

EnquLocktableGranule(EnquConvInStream in,
                   int              iPos)
                   throws EnquConvException
{
  // Element order here is mode, name, arg, then an optional int return code. This differs from
  // EnquLocktableEntry, where the name comes first.
  String met = "EnquLocktableGranule.constructor()";

  //check type
  if (in.data[iPos+EnquConvStreamObj.OBJ_ALIGNMENT+1] !=
      EnquConvStreamObj.TYPE_ARRAY)
  {
    throw new EnquConvException(met+": invalid type (" +
              in.data[iPos+EnquConvStreamObj.OBJ_ALIGNMENT+1] + "<>" +
              EnquConvStreamObj.TYPE_ARRAY +")");
  }

  //check element number
  int elemNo = in.getInt(iPos + 2 * EnquConvStreamObj.OBJ_ALIGNMENT+2);
  // Three string elements are required. A fourth element, if present, is read as the return code.
  if (elemNo < 3)
  {
    throw new EnquConvException(met + ": invalid element number (" + elemNo + "<" + 3 + ")");
  }

  //read values
  mode = in.getStringObj(in.offset + in.getInt(iPos+(3+0)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
  name = in.getStringObj(in.offset + in.getInt(iPos+(3+1)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
  arg = in.getStringObj(in.offset + in.getInt(iPos+(3+2)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));

  //optional parameter RC  
  if (elemNo >= 4)
  {
    int kRc = iPos+(3+3)*(EnquConvStreamObj.OBJ_ALIGNMENT+1);
    returnCode = in.getIntObj(in.offset + in.getInt(kRc));
  }
  else
  {
    returnCode = 0;
  }
}


/**
 * Returns null, not an empty array, when the list has no rows, so callers must check for null.
 */
static EnquLocktableGranule[] createList(EnquConvInStream in,
                                    int              iPos)
                                    throws EnquConvException
{
  int kPos;
  EnquLocktableGranule [] list;
  String met = "EnquLocktableGranule.createList()";

  //check type
  if (in.data[iPos+EnquConvStreamObj.OBJ_ALIGNMENT+1] !=
      EnquConvStreamObj.TYPE_ARRAY)
  {
    throw new EnquConvException(met+": invalid type (" +
              in.data[iPos+EnquConvStreamObj.OBJ_ALIGNMENT+1] + "<>" +
              EnquConvStreamObj.TYPE_ARRAY + ")");
  }

  //get number of locklist rows
  int rowNo = in.getInt(iPos+2*EnquConvStreamObj.OBJ_ALIGNMENT+2);
  // Same bound as in EnquLocktableEntry.addRowsToList: the row count must fit in the 4-byte words
  // after the 12-byte header.
  if ((rowNo < 0) ||
      (rowNo > (in.data.length - iPos) / (EnquConvStreamObj.OBJ_ALIGNMENT+1) - 3))
  {
    throw new EnquConvException(met + ": invalid row number (" + rowNo + ")");
  }

  //no rows, return
  if (rowNo == 0)
    return null;

  //create list
  list = new EnquLocktableGranule[rowNo];

  //create rows of list
  for (int i = 0; i < rowNo; i++)
  {
    kPos = in.offset+in.getInt(iPos+(3+i)*(EnquConvStreamObj.OBJ_ALIGNMENT+1));
    list[i] = new EnquLocktableGranule(in, kPos);
  }

  return list;
}


/**
 * Returns position of first element after this list.
 *
 * @param oStream defines in which output stream the list should be written.
 * @param bPos defines in which position (offset of output stream) the list begins.
 * @return offset of first element after list.
 * @exception EnquConvException if in the output stream is not enough place to store the list.
 */
static int addListToStream(EnquLocktableGranule[] list,
                           EnquConvOutStream      oStream,
                           int                    bPos)
                           throws EnquConvException
{
  // Each granule's strings are written before its 3-element row array, and the main array is
  // written last. Every array therefore points to objects already written. Rows hold mode, name
  // and arg in the order the stream constructor reads them, and no return code is written. A null
  // list is written as an empty array, mirroring createList returning null for zero rows.
  int pPos = bPos;

  //empty list
  if (list == null)
    return(pPos+oStream.addArrayObj(new int[0]));

  int   entryNo = list.length;
  int[] pos = new int[entryNo];
  int[] row = new int[3];

  //write elements of list to oStream
  for (int i = 0; i < entryNo; i++)
  {
      //write values of all elements
      row[0] = pPos + oStream.addStringObj(list[i].getMode());
      row[1] = pPos + oStream.addStringObj(list[i].getName());
      row[2] = pPos + oStream.addStringObj(list[i].getArg());

      //write new array of values
      pos[i] = pPos + oStream.addArrayObj(row);
  }

  //write main array
  pPos = pPos + oStream.addArrayObj(pos);

  return pPos;
}

} //class EnquLocktableGranule
