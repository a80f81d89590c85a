/*
 * Builds and parses the fixed 20-byte header of Enque network messages, for messages to send and
 * for messages received from the network. The send constructor takes an array of data chunks, puts
 * an empty header buffer in the first null slot after the data, and fixes the id, destination and
 * lengths. putMessageToNet later fills that buffer from the fields. The receive constructor keeps
 * the whole buffer, and getMessageFromNet decodes and checks the header at its start. Ids come
 * from a static counter shared by all instances, and all instances share one lazily set static log
 * handler.
 */
package com.sap.bc.krn.enqu;

import java.io.Serializable;

/**
 * Encoding and decoding Enque Network messages.
 */

public class EncomiMessage implements Serializable
{
    private static final long  serialVersionUID = 1 ;

    /**
     * Expected value of the first four header bytes; a received buffer with any other value is
     * rejected.
     */
    public static final int    MAGIC         = 0xABCDE123 ;
    /**
     * 20 bytes: magic, id, len and fraglen as 4-byte ints at offsets 0, 4, 8 and 12, then single
     * bytes destination, opcode, more_frag and type at offsets 16 to 19.
     */
    public static final int    NET_HDR_LEN   = (4 + (4 * 4)) ; /* hdr fields */
    public static final byte   TYPE_SYNC_REQ = 0 ;
    public static final byte   TYPE_ASYN_REQ = 1 ;
    public static final byte   TYPE_RESPONSE = 2 ;
    /**
     * Valid types are 0 to 2; setType and getMessageFromNet reject anything outside that range.
     */
    private static final byte  TYPE_MAX      = TYPE_RESPONSE ;

    public static final byte   DEST_NONE          = 0 ;
    public static final byte   DEST_ENQUE_SYNC    = 1 ;
    public static final byte   DEST_ENQUE_ASYN    = 2 ;
    public static final byte   DEST_SERVER_ADM    = 3 ;
    public static final byte   DEST_ENQUE_RESP    = 4 ;
    public static final byte   DEST_STATUS        = 5 ;
    public static final byte   DEST_OAM           = 6 ;
    public static final byte   DEST_ENQ_TO_REP    = 7 ;
    public static final byte   DEST_REP_TO_ENQ    = 8 ;
    public static final byte   DEST_ABORT         = 9 ;
    /**
     * Valid destinations are 0 to 9; both the send constructor and getMessageFromNet check against
     * this bound.
     */
    private static final byte  DEST_MAX           = DEST_ABORT ;

    /**
     * Maps a destination byte to readable text for log lines; any value outside 0..9 gives
     * "unknown (n)", e.g. 12 gives "unknown (12)" and byte 0xFF gives "unknown (-1)" because Java
     * bytes are signed.
     */
    public static String getDestinationText(byte destination)
    {
        String value ;

        switch ( destination ) {
            case DEST_NONE:
                value = "none" ;
                break ;
            case DEST_ENQUE_SYNC:
                value = "synchronous enque" ;
                break ;
            case DEST_ENQUE_ASYN:
                value = "asynchronous enque" ;
                break ;
            case DEST_SERVER_ADM:
                value = "server administration" ;
                break ;
            case DEST_ENQUE_RESP:
                value = "enque response" ;
                break ;
            case DEST_STATUS:
                value = "status" ;
                break ;
            case DEST_OAM:
                value = "OAM" ;
                break ;
            case DEST_ENQ_TO_REP:
                value = "enque to replication" ;
                break ;
            case DEST_REP_TO_ENQ:
                value = "replication to enque" ;
                break ;
            case DEST_ABORT:
                value = "abort message" ;
                break ;
            default:
                value = new String("unknown (") ;
                value += destination ;
                value += ")" ;
                break ;
        }
        return value ;
    }

    /**
     * Same scheme as getDestinationText for the three message types; e.g. 5 gives "unknown (5)".
     */
    public static String getTypeText(byte type)
    {
        String value ;

        switch ( type ) {
            case TYPE_SYNC_REQ:
                value = "synchronous request" ;
                break ;
            case TYPE_ASYN_REQ:
                value = "asynchronous request" ;
                break ;
            case TYPE_RESPONSE:
                value = "response" ;
                break ;
            default:
                value = new String("unknown (") ;
                value += type ;
                value += ")" ;
                break ;
        }
        return value ;
    }

    private int     magic ;        /* message magic */
    private byte    destination ;  /* destination of message */
    private byte    type ;         /* message type */
    private byte    opcode ;
    private int     id ;           /* unique message id */
    /**
     * For a send message len and fraglen are both the chunk total plus the header; on receive, len
     * comes from the header unchecked, while fraglen is the buffer length.
     */
    private int     len ;          /* total message len */
    private int     fraglen ;      /* this fragment's message len */
    /**
     * Counts the header bytes too: on send it is the data chunk sizes plus NET_HDR_LEN, on receive
     * the whole buffer length.
     */
    private int     datasize ;     /* length of data */
    private byte    more_frag ;    /* more fragments follow message */

    /**
     * Only the receive constructor sets recvdata and only the send constructor sets senddata, so
     * logInfo tells the two kinds apart by which one is non-null.
     */
    private byte[]  recvdata ;     /* receive data and len */
    /**
     * Layout after the send constructor: the data chunks, then the header chunk, then either a
     * null slot or the end of the array. putMessageToNet depends on that layout.
     */
    private byte[][]  senddata ;     /* send data and len */
    /**
     * Only set on receive, to NET_HDR_LEN, so the payload is read after the header; send messages
     * keep 0.
     */
    private int     offset ;       /* offset for header */

    private int     timeout ;
    private boolean force_connection ;

    /**
     * Shared by all instances and only touched inside the synchronized GetNextId.
     */
    private static int glob_id ;    /* global messsage id */
    /**
     * Set by the first constructor that finds it null; instance methods call it without a null
     * check because a constructor has always run by then.
     */
    private static LogHandler loghandler = null ;

    public byte[][] getSendData()       { return senddata ; }
    public byte[]   getReceiveData()    { return recvdata ; }
    public int      getOffset()         { return offset ; }
    public byte     getDestination()    { return destination ; }
    public byte     getType()           { return type ; }
    public int      getTimeout()        { return timeout ; }
    public boolean  getForceConnection(){ return force_connection ; }
    public byte     getOpcode()         { return opcode ; }
    public int      getLen()            { return len ; }
    public int      getFragLen()        { return fraglen ; }
    public int      getDataSize()       { return datasize ; }
    /**
     * Any nonzero byte from the header counts as true.
     */
    public boolean  getMoreFrags()      { return (0 != more_frag) ; }
    public int      getId()             { return id ; }

    /**
     * Accepts 0 to 2; otherwise it logs and throws EnquCommException and leaves type unchanged,
     * e.g. setType((byte)3) fails.
     */
    public void     setType(byte t) throws EnquException
    {
        if ( t >= 0 && t <= TYPE_MAX )
            type = t ;
        else {
            String msg = new String ( "EncomiMessage.setType: invalid type " ) ;
            msg += t ;
            loghandler.logError ( msg ) ;
            throw new EnquCommException ( msg ) ;
        }
    }
    public void     setTimeout(int t)    { timeout = t ; }
    public void     setForceConnection(boolean fc) { force_connection = fc ; }
    /**
     * On a rejected value it logs and throws EnquCommException, and the earlier opcode stays in
     * place.
     */
    public void     setOpcode(byte o) throws EnquException
    {
        // Same range that getMessageFromNet enforces for received OAM opcodes.
        if ( o >= 0 && o <= EncomiHandle.OAM_OPCODE_MAX )
            opcode = o ;
        else {
            String msg = new String ( "EncomiMessage.setOpcode: invalid opcode " ) ;
            msg += o ;
            loghandler.logError ( msg ) ;
            throw new EnquCommException ( msg ) ;
        }
    }

    /**
     * Reports the send chunks, the receive buffer size, or that there is no data. Unlike the
     * constructor, the loop goes past null chunks and reports every slot.
     */
    public void logInfo()
    {
        int ii;
        // Returns at once below level 2, so calls cost nothing at lower log levels.
        if ( loghandler.getLogLevel()<2 ) return;
        StringBuffer sb = new StringBuffer(60);
        if ( senddata != null )
        {
            sb.append("EncomiMessage.logInfo(): to send with ").append(senddata.length).append(" data chunks");
            loghandler.logInfo(sb.toString());
            sb.setLength(0);
            for ( ii=0; ii<senddata.length; ii++ )
            {
                if ( senddata[ii] != null )
                {
                    sb.append(" Chunk ").append(ii).append(": ").append(senddata[ii].length).append(" bytes");
                    loghandler.logInfo(sb.toString());
                    sb.setLength(0);
                }
                else
                {
                    sb.append(" Chunk ").append(ii).append(" is null");
                    loghandler.logInfo(sb.toString());
                    sb.setLength(0);
                }
            }
        }
        else if ( recvdata != null )
        {
            sb.append("EncomiMessage.logInfo(): with receive data of ").append(recvdata.length).append(" bytes");
            loghandler.logInfo(sb.toString());
            sb.setLength(0);
        }
        else
        {
            loghandler.logInfo("EncomiMessage.logInfo(): no data at all");
        }
    }

    /**
     * Post-increment returns the old value, so the first message gets id 0. After
     * Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE by Java int arithmetic.
     * Synchronization keeps concurrent constructors from getting the same id.
     */
    private static synchronized int GetNextId()
    {
        return ( glob_id++ ) ;
    }


    /* ------------------------------------------------------------------------
     *  EncomiMessage(). Constructors to create a message either for send or
     *                   receive.
     * ----------------------------------------------------------------------*/

    /*
     * Construct an Enqueue Network Message to send.
     */
    public EncomiMessage ( byte[][] data, byte dest ) throws EnquException
    {
        if ( loghandler==null )
            loghandler = EncomiHandle.getLogHandler();
        int loglevel = loghandler.getLogLevel();
        /*
         * set magic and get unique id
         */
        magic      = MAGIC ;
        // The id is taken before the destination check, so a constructor that throws still uses up
        // a counter value.
        id         = GetNextId() ;

        // Bytes are signed, so 0x80 to 0xFF arrive as negative values and fail the lower bound
        // just as values above 9 fail the upper one.
        if ( dest < 0 || dest > DEST_MAX ) {
            String msg = new String ( "EncomiMessage.constructor(): invalid destination " ) ;
            msg += dest ;
            msg += " for message" ;
            loghandler.logError ( msg ) ;
            throw new EnquCommException ( msg ) ;
        }

        destination = dest ;
        // Every send message starts as a synchronous request with opcode 0 and no further
        // fragments; setType and setOpcode can change this before putMessageToNet writes the
        // header.
        type        = TYPE_SYNC_REQ ;
        opcode      = 0 ;
        more_frag   = 0 ;

        /*
         * The header buffer goes into the first free slot after the data.
         * If no slot is free, the chunk array is enlarged.
         */
        int ii ;
        datasize = 0 ;
        if ( loglevel > 1 )
        {
            StringBuffer sb = new StringBuffer("EncomiMessage.constructor(): get data with ");
            sb.append(data.length).append(" chunks");
            loghandler.logInfo(sb.toString());
        }
        // Sums chunk sizes up to the first null slot only; ii ends as that slot's index, or as
        // data.length if no slot is null.
        for ( ii=0; ii<data.length; ii++ )
        {
            if ( data[ii] == null )
            {
                if ( loglevel > 1 )
                {
                    StringBuffer sb = new StringBuffer(" Chunk ");
                    sb.append(ii).append(" is null");
                    loghandler.logInfo(sb.toString());
                }
                break;
            }
            else
            {
                datasize += data[ii].length;
                if ( loglevel > 1 )
                {
                    StringBuffer sb = new StringBuffer(" Chunk ");
                    sb.append(ii).append(" has ").append(data[ii].length);
                    sb.append(" bytes (total = ").append(datasize);
                    sb.append(")");
                    loghandler.logInfo(sb.toString());
                }
            }
        }
        // Example: {a(100), b(50), null} puts the header in slot 2, giving len = fraglen = 170.
        // {a(100), b(50)} has no free slot, so it is copied into a 5-slot array with the header at
        // index 2. A chunk after the first null slot would follow the header, so then the chunks
        // before that slot are copied as well: {a, null, b} gives {a, header, null, null}.
        byte[] hdr = new byte[NET_HDR_LEN] ;
        // The enlarged array has data.length+3 slots, so slot ii+1 after the header is always
        // null, which is the marker putMessageToNet looks for. In this case the caller's array is
        // left as it was.
        if ( ii >= data.length || ( ii + 1 < data.length && data[ii+1] != null ) )
        {
            if ( loglevel > 1 )
            {
                StringBuffer sb = new StringBuffer("EncomiMessage.constructor(): need more than ");
                sb.append(ii).append(" data chunks to hold all data");
                loghandler.logInfo(sb.toString());
            }
            byte[][] tmp = new byte[data.length+3][];
            System.arraycopy(data, 0, tmp, 0, ii);
            data = tmp;
        }
        // Without enlargement this writes into the caller's own array, which then becomes
        // senddata.
        data[ii] = hdr;
        datasize += NET_HDR_LEN;

        this.senddata = data;
        // Before any fragmenting the total length and this fragment's length are the same.
        len           = datasize ;
        fraglen       = datasize ;
        if ( loglevel > 1 )
        {
            StringBuffer sb = new StringBuffer("EncomiMessage.constructor(): Message with ");
            // ii is the header slot, so it also equals the number of data chunks ahead of it.
            sb.append(len).append(" bytes in ").append(ii);
            sb.append(" packages created");
            loghandler.logInfo(sb.toString());
        }

        if ( loglevel > 1 )
            logInfo();
    }


    /*
     * Construct an Enqueue Network Message from data read from the network.
     */
    public EncomiMessage ( byte[] data ) throws EnquException
    {
        if ( loghandler==null )
            loghandler = EncomiHandle.getLogHandler();
        /*
         * set magic
         */
        magic      = MAGIC ;

        /*
         * read the header
         */
        fraglen   = data.length ;
        datasize  = data.length ;
        recvdata      = data ;
        // -1 marks a received message; send messages keep the default 0 until setTimeout is
        // called.
        timeout   = -1 ;
        if ( loghandler.getLogLevel()>1 )
        {
            StringBuffer sb = new StringBuffer("EncomiMessage.constructor(): read message with ");
            sb.append(fraglen).append(" bytes");
            loghandler.logInfo(sb.toString());
        }
        // Runs before offset is set, so a header that fails a check throws out of the constructor
        // and no message is created.
        getMessageFromNet() ;
        offset = NET_HDR_LEN ;
     }


    /* ------------------------------------------------------------------------
     *  putMessageToNet(). Place the header at the right place into the
     *                     buffer to be sent to the network.
     * ----------------------------------------------------------------------*/
    public void putMessageToNet() throws EnquException
    {
          // Finds the header chunk again by the layout the constructor made: the last slot before
          // the first null, or the last slot if none is null. E.g. {a, b, hdr, null} gives ii = 3
          // and the header is slot 2.
          int ii, loglevel = loghandler.getLogLevel();

          if ( loglevel >1 ) logInfo();
          // the header buffer is the last non-null data chunk
          byte[] data = null;
          for ( ii=0; ii<senddata.length; ii++ )
          {
              if ( senddata[ii] == null ) break;
          }
          if ( ii != senddata.length )
          {
              // A null first slot leaves no chunk before it to hold the header, so the header
              // cannot be written.
              if ( ii==0 )
              {
                  String msg = "EncomiMessage.putMessageToNet(): Internal error: not enough data to send";
                  loghandler.logError(msg);
                  throw new EnquCommException(msg);
              }
              data = senddata[ii-1];
              if ( loglevel >1 )
              {
                 StringBuffer sb = new StringBuffer("EncomiMessage.putMessageToNet(): my data in slot ");
                 sb.append(ii);
                 loghandler.logInfo(sb.toString());
              }
          }
          // Without a null slot the header must be the last element, as when the caller's array
          // had exactly one free slot at its end.
          if ( ii == senddata.length )
          {
              data = senddata[senddata.length-1];
            if ( loglevel >1 )
              {
                 StringBuffer sb = new StringBuffer("EncomiMessage.putMessageToNet(): (2) my data in slot ");
                 sb.append(senddata.length-1);
                 loghandler.logInfo(sb.toString());
              }
          }
          /*
         * create the header
         */
        EnquTools.putInt (   data, 0, magic ) ;
        EnquTools.putInt (   data, 4, id ) ;
        EnquTools.putInt (   data, 8, len ) ;
        EnquTools.putInt (   data, 12, fraglen ) ;

        // The four single-byte fields fill offsets 16 to 19, right after the four ints.
        data[NET_HDR_LEN-4] = destination ;
        data[NET_HDR_LEN-3] = opcode ;
        data[NET_HDR_LEN-2] = more_frag ;
        data[NET_HDR_LEN-1] = type ;
    }


    /* ------------------------------------------------------------------------
     *  getMessageFromNet(). Read the message header from the network
     * ----------------------------------------------------------------------*/

    private void getMessageFromNet() throws EnquException
    {
        // The header value is kept apart from fraglen so the two can be compared; fraglen already
        // holds the buffer length.
        int headerFraglen ;

        /*
         * verify Message Magic
         */
        magic = EnquTools.getInt ( recvdata, 0 ) ;
        // Checked first so that a buffer without the magic value is rejected before any other
        // field is trusted.
        if ( magic != MAGIC ) {
            String msg = new String ( "EncomiMessage.getMessageFromNet(): invalid magic " ) ;
            msg += magic +  " (" + MAGIC + ")";
            loghandler.logError ( msg ) ;
            throw new EnquCommException ( msg ) ;
        }

        /*
         * more header fields and verify values
         */
        this.id   = EnquTools.getInt ( recvdata, 4 ) ;
        this.len  = EnquTools.getInt ( recvdata, 8 ) ;
        headerFraglen = EnquTools.getInt ( recvdata, 12 ) ;

        // The header's fragment length must equal the bytes actually received; e.g. a 120-byte
        // buffer must carry 120 at offset 12.
        if ( headerFraglen != fraglen ) {
            String msg = new String ( "EncomiMessage.getMessageFromNet(): invalid len in data (" ) ;
            msg += headerFraglen +  "/" + fraglen;
            loghandler.logError ( msg ) ;
            throw new EnquCommException ( msg ) ;
        }

        /*
         * last 4 header bytes
         */
        destination = recvdata [ NET_HDR_LEN-4 ] ;
        opcode  = recvdata [ NET_HDR_LEN-3 ] ;
        more_frag   = recvdata [ NET_HDR_LEN-2 ] ;
        type        = recvdata [ NET_HDR_LEN-1 ] ;

        /* and verify them */
        if ( destination < 0 || destination > DEST_MAX ) {
            String msg = new String ( "EncomiMessage.getMessageFromNet(): invalid destination " ) ;
            msg += destination;
            loghandler.logError ( msg ) ;
            throw new EnquCommException ( msg ) ;
        }
        // OAM messages are checked on the opcode instead of the type, so their type byte is not
        // range-checked.
        if ( destination == DEST_OAM )
        {
            if ( opcode < 0 || opcode > EncomiHandle.OAM_OPCODE_MAX ) {
                String msg = new String ( "EncomiMessage.getMessageFromNet(): invalid OAM opcode " ) ;
                msg += opcode;
                loghandler.logError ( msg ) ;
                throw new EnquCommException ( msg ) ;
            }
        }
        else
        {
            // For other destinations the opcode byte is taken as it is, without a range check.
            if ( type < 0 || type > TYPE_MAX ) {
                String msg = new String ( "EncomiMessage.getMessageFromNet(): invalid message type " ) ;
                msg += type;
                loghandler.logError ( msg ) ;
                throw new EnquCommException ( msg ) ;
            }
        }

        // Detailed header trace, only at log level 2 or higher.
        if ( loghandler.getLogLevel()>1 )
        {
            StringBuffer sb = new StringBuffer("EncomiMessage.getMessageFromNet(): fraglen= ");
            sb.append(fraglen).append(" total=").append(this.len);
            sb.append(" dest:").append(getDestinationText(destination));
            sb.append(" type:").append(getTypeText(type));
            sb.append(" (opcode:");
            sb.append(EncomiHandle.getOAMOpcodeText(opcode)).append(")");
            loghandler.logInfo(sb.toString());
        }
    }

}
