/*
 * Holds one lock-table row, built either directly from values or decoded from a server byte
 * stream. Every array object is laid out in 4-byte words (OBJ_ALIGNMENT+1): the type byte sits at
 * iPos+4, the element count at iPos+8, and element k's offset, relative to in.offset, at
 * iPos+12+4k. createLockEntries validates the lock-entries header, fills the id, time and EnquList
 * state, then calls addRowsToList. addRowsToList walks the outer array and runs the stream
 * constructor once per row.
 */
package com.sap.bc.krn.enqu;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * This object holds attribute informations of enqueue server table entries.
 */

public class EnquLocktableEntry implements Serializable, EnquConvStreamStruct, EnquConvStreamObj {
  private static final long serialVersionUID = 1L;

  private String name;        //name  of the lock object
  private String mode;        //lock mode (E=exclusive, S=shared)
  private String arg;         //lock argument
  private String owner1;      //client owner name
  private String owner2;      //server owner name
  private String obj;         //host name, nt user name, process id (OS specific)
  private String client;      //dialog client id
  private String uname;
  private String tcode;
  private int    usecount1;   //counter for current requests
  private int    usecount2;   //counter for total requests (since first request)
  private String backuptype;  //backup type of lock

  //version of struct of request and response definition
  private static final int UNI_LOCK_ENTRIES_STRUCT_VERSION = 1;

  //number of elements in one row of lock_entries struct
  private static final int ENTRY_ROW_ELEMENTS = 12;

  //help string of blanks used for padding
  private static String blankDummy = "                                                                                                                                                      ";



/*******************************************************************************
**
**  constructor
**
*******************************************************************************/

  public EnquLocktableEntry(String aName,
                          String aMode,
                          String aArg,
                          String aOwner1,
                          String aOwner2,
                          String aObj,
                          String aClient,
                          String aUname,
                          String aTcode,
                          int    aUsecount1,
                          int    aUsecount2,
                          String aBackuptype)
  {
    // Stores the arguments as given, with no padding or checks, unlike the stream constructor,
    // which pads four of the strings.
    name = aName;               //name  of the lock object
    mode = aMode;               //lock mode (E=exclusive, S=shared)
    arg = aArg;                 //lock argument

    owner1 = aOwner1;           //client owner name
    owner2 = aOwner2;           //server owner name
    obj = aObj;                 //host name, nt user name, process id (OS specific)
    client = aClient;
    uname = aUname;
    tcode = aTcode;
    usecount1 = aUsecount1;     //counter for current requests
    usecount2 = aUsecount2;     //counter for total requests (since first request)
    backuptype = aBackuptype;   //backup type of lock
  }


/*******************************************************************************
**
**  Methoden
**
*******************************************************************************/

  public String getName()       { return name; }
  public String getMode()       { return mode; }
  public String getArg()        { return arg; }
  public String getOwner1()     { return owner1; }
  public String getOwner2()     { return owner2; }
  public String getObj()        { return obj; }
  public String getClient()     { return client; }
  public String getUName()      { return uname; }
  public String getTCode()      { return tcode; }
  public int getUsecount1()     { return usecount1; }
  public int getUsecount2()     { return usecount2; }
  public String getBackupType() { return backuptype; }


  /**
   * Prints every field in brackets in declaration order, for example "[lock1_T100] [E] ...", with
   * null fields printed as "null".
   */
  public String toString()
  {  
    StringBuffer out = new StringBuffer();
    out.append("[");
    out.append(name);
    out.append("] [");
    out.append(mode);
    out.append("] [");
    out.append(arg);
    out.append("] [");
    out.append(owner1);
    out.append("] [");
    out.append(owner2);
    out.append("] [");
    out.append(obj);
    out.append("] [");
    out.append(client);
    out.append("] [");
    out.append(uname);
    out.append("] [");
    out.append(tcode);
    out.append("] [");
    out.append(usecount1);
    out.append("] [");
    out.append(usecount2);
    out.append("] [");
    out.append(backuptype);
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
    // Manual test that builds two sample entries, one exclusive and one shared, and prints them
    // through toString.
    EnquLocktableEntry entry = null;
    entry = new EnquLocktableEntry("lock1_T100",
                                 "E",
                                 "000 lock1 Arg 0",
                                 "lock1_owner1",
                                 "lock1_owner2",
                                 "lock1_object",
                                 "000",
                                 "lock1_uname",
                                 "lock1_tcode",
                                  1,
                                  1,
                                 "B");
    System.out.println(entry);
    entry = new EnquLocktableEntry("lock2_T100",
                                 "S",
                                 "000 lock2 Arg 0",
                                 "lock2_owner1",
                                 "lock2_owner2",
                                 "lock2_object",
                                 "000",
                                 "lock2_uname",
                                 "lock2_tcode",
                                  1,
                                  1,
                                 "B");
    System.out.println(entry);
  }


/*----------------------------------------------------------------------------*/
/*  new EnquLocktableEntries Konstruktor                                      */
/*----------------------------------------------------------------------------*/

  EnquLocktableEntry(EnquConvInStream in,
                     int              iPos)
                     throws EnquConvException
  {
     // iPos must point to the start of a row array object inside in.data. The type byte is checked
     // at iPos+4 and the element count at iPos+8.
     String met = "EnquLocktableEntry.constructor()";

     //check type
     if (in.data[iPos+EnquConvStreamObj.OBJ_ALIGNMENT+1] !=
         EnquConvStreamObj.TYPE_ARRAY)
     {
        throw new EnquConvException(met+": invalid type (" +
                  in.data[iPos+EnquConvStreamObj.OBJ_ALIGNMENT+1] + "<>" +
                  EnquConvStreamObj.TYPE_ARRAY+")");
     }

     //check element number
     int elemNo = in.getInt(iPos+2*EnquConvStreamObj.OBJ_ALIGNMENT+2);
     // Rows with more than 12 elements are accepted and the extra elements are ignored; fewer than
     // 12 are rejected.
     if (elemNo < ENTRY_ROW_ELEMENTS)
     {
       throw new EnquConvException(met+": invalid element number (" +
                 elemNo + "<" + ENTRY_ROW_ELEMENTS + ")");
     }

     //values
     usecount1 = in.getIntObj(in.offset +
                            in.getInt(iPos+
                            (3+0)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     usecount2 = in.getIntObj(in.offset +
                            in.getInt(iPos+
                            (3+1)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     // Backup type is stored as a single byte object at element 2 (offset word at iPos+20), unlike
     // the other text fields, which are string objects.
     byte help = in.getByteObj(in.offset +
                             in.getInt(iPos +
                             (3+2)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     // Only printable ASCII, 32 to 126, becomes a one-character string; any other byte, including
     // 0, maps to a single blank.
     if ((help >= 32) && (help < 127))
       backuptype = (new Character((char)help)).toString();
     else
       backuptype = " ";

     //strings
     name = in.getStringObj(in.offset + in.getInt(iPos + (3+3)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     // Element k's offset word is at iPos+12+4k, so mode (k=4) is at iPos+28 and tcode (k=11) is
     // at iPos+56, the last of the 12 required words.
     mode = in.getStringObj(in.offset + in.getInt(iPos + (3+4)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     arg = in.getStringObj(in.offset + in.getInt(iPos + (3+5)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     owner1 = in.getStringObj(in.offset + in.getInt(iPos + (3+6)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     owner2 = in.getStringObj(in.offset + in.getInt(iPos + (3+7)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     obj = in.getStringObj(in.offset + in.getInt(iPos + (3+8)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     client = in.getStringObj(in.offset + in.getInt(iPos + (3+9)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     uname = in.getStringObj(in.offset + in.getInt(iPos + (3+10)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));
     tcode = in.getStringObj(in.offset + in.getInt(iPos + (3+11)*(EnquConvStreamObj.OBJ_ALIGNMENT+1)));

     //fill strings with blanks
     name = name + blankDummy.substring(0, 30-name.length());
     // Pads name to 30, arg to 150 and owner1/owner2 to 58 characters. Each decoded string must be
     // no longer than its width, since a negative substring end throws
     // StringIndexOutOfBoundsException.
     arg = arg + blankDummy.substring(0, 150-arg.length());
     owner1 = owner1 + blankDummy.substring(0, 58-owner1.length());
     owner2 = owner2 + blankDummy.substring(0, 58-owner2.length());
  }


  /**
   * Decodes the outer array at iPos, whose elements are offsets to row arrays. It appends one
   * entry per row to oList, keeping any entries already there.
   */
  static int addRowsToList(EnquConvInStream in,
                           int              iPos, 
                           ArrayList        oList)
                           throws EnquConvException
  {
     int kPos;
     int rowNo = 0;
     String met = "EnquLocktableEntry.addRowsToList()";

     //check type
     if (in.data[iPos+EnquConvStreamObj.OBJ_ALIGNMENT+1] !=
         EnquConvStreamObj.TYPE_ARRAY)
     {
        throw new EnquConvException(met+": invalid type (" +
                  in.data[iPos+EnquConvStreamObj.OBJ_ALIGNMENT+1] + "<>" +
                  EnquConvStreamObj.TYPE_ARRAY+")");
     }

     //get number of locklist rows
     rowNo = in.getInt(iPos+2*EnquConvStreamObj.OBJ_ALIGNMENT+2);
     // The header's 3 words plus rowNo offset words must fit in data from iPos onward. For
     // example, 40 remaining bytes give 10 words, so at most 7 rows are allowed; a negative count
     // is also rejected.
     if ((rowNo < 0) ||
         (rowNo > (in.data.length - iPos) / (EnquConvStreamObj.OBJ_ALIGNMENT+1) - 3))
     {
        throw new EnquConvException(met + ": invalid row number (" + rowNo + ")");
     }
     // Grows the list once for all new rows rather than repeatedly during the loop.
     oList.ensureCapacity(oList.size()+rowNo);

     //create rows
     for (int i = 0; i < rowNo; i++)
     {
         // Row offsets are relative to in.offset, so they are rebased before being passed as an
         // absolute position to the row constructor.
         kPos = in.offset+in.getInt(iPos + (3+i)*(EnquConvStreamObj.OBJ_ALIGNMENT+1));
         oList.add(new EnquLocktableEntry(in, kPos));
     }

     // Returns only the number of rows added by this call, not the list's total size.
     return rowNo;
  }


  /**
   * Reads sequentially from the stream's current position. oId and oTime must have room for 4 and
   * 12 bytes, and oEntries receives the decoded rows. Field order matters because every read
   * advances the stream.
   */
  static EnquList createLockEntries(EnquConvInStream in,
                                    ArrayList        oEntries,
                                    byte[]           oId,
                                    byte[]           oTime)
                                    throws EnquConvException
  //reads structure TenquLocktableEntries from stream
  //the entries are stored in oEntries vector
  //the function returns the table identifier and completion state
  {
     int iPos;
     EnquList EntriesRefStr = new EnquList();

     try
     {
        String met = "EnquLocktableEntry.createLockEntries()";

        // The 4-byte length word is not used for parsing.
        in.skip(EnquConvStreamObj.OBJ_ALIGNMENT+1);   //skip length

        //check struct type
        byte sType = (byte) in.read();
        // A single type byte follows the length; any struct other than lock entries aborts the
        // decode.
        if (sType != EnquConvStreamStruct.TYPE_LOCK_ENTRIES)
        {
          throw new EnquConvException(met + ": invalid type (" +
                    sType + "<>" + EnquConvStreamStruct.TYPE_LOCK_ENTRIES + ")");
        }

        // Three reserved bytes pad the type byte out to a full 4-byte word.
        in.skip(EnquConvStreamObj.OBJ_ALIGNMENT);  //skip reserved

        //check version
        int version = in.readInt();
        // Only structure version 1 is understood; any other value is rejected before reading
        // further fields.
        if (version != UNI_LOCK_ENTRIES_STRUCT_VERSION)
        {
          throw new EnquConvException(met + ": invalid version (" +
                    version + "<>" + UNI_LOCK_ENTRIES_STRUCT_VERSION + ")");
        }

        //read returncode
        int rc = in.readInt();
        // A nonzero server return code means no entries follow, so decoding stops here with an
        // exception.
        if (rc != 0)
        {
          throw new EnquConvException(met + ": query failed (rc=" + rc + ")");
        }

        //read values
        in.read(oId, 0, 4);
        // Fills the caller's buffers in place; nothing is allocated for them here.
        in.read(oTime, 0, 12);
        // The duration word is read only to advance past it.
        in.readInt();	//timeDuration
        int state = in.readInt();
        EntriesRefStr.EnqId_TabCreaTime = in.readInt();
        EntriesRefStr.EnqId_RandomNumber = in.readInt();

        // A state of 0 marks the list as complete; any other value leaves completed false.
        EntriesRefStr.completed = (state == 0);

        //skip timerange of table entries and list header
        in.skip(20L);

        //create vector of enqueue table entries
        addRowsToList(in, in.offset + in.readInt(), oEntries);

     }
     catch (IOException Ex)
     {
        // A short or truncated stream surfaces as an EnquConvException instead of an IOException.
        String met = "EnquLocktableEntry.createLockEntries()";
        throw new EnquConvException(met + ": input data incomplete");
     }

     // Holds the table creation time, random number and completion flag; the rows themselves are
     // in oEntries.
     return(EntriesRefStr);
  }
}
