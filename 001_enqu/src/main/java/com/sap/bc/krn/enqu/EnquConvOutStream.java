package com.sap.bc.krn.enqu;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds big-endian records and self-describing objects. A stream made with a size is
 * fixed-length: a write that takes it past that size throws after the bytes are in the buffer.
 * Without a size it grows freely.
 */
public class EnquConvOutStream extends ByteArrayOutputStream implements EnquConvStreamObj {

	private final int HEADERSIZE = 12;
	
	private int maxSize = 0; // maximal stream size for fix length stream (= init capacity )
	private boolean fixedLength = true;
	
	EnquConvOutStream() {
		super();
		
		// variable length stream
		fixedLength = false; 
	}
	
	EnquConvOutStream( int size) {
		super(size);
		
		// fixed length stream
		fixedLength = true;
		maxSize = size ;
	}
	
	/**
	 * Writes 16 bytes: size 13, type 2, subtype 1, two tag bytes, the value, then three filler
	 * bytes. getByteObj reads the value at +8.
	 */
	int addInt1Obj( byte b ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.addInt1Obj()";

		int offset = count;
		addInt( HEADERSIZE + 1 );
		write( TYPE_INTEGER ); // Type byte
		write( SUBTYPE_INT_1 ); // Subtype byte
		write( 73 ); // 0x49 = 'I'
		write( 49 ); // 0x31 = '1'

		write( b );
		write( 45 );
		write( 45 );
		write( 45 );

		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}
		
		return offset;
	}

	/**
	 * Writes 16 bytes: size 16, type 2, subtype 4, two tag bytes, then the value, which getIntObj
	 * reads at +8.
	 */
	int addInt4Obj( int i ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.addInt4Obj()";
		
		int offset = count;
		addInt( HEADERSIZE /*size*/ + 4 /*value size*/ );
		write( TYPE_INTEGER ); // Type byte
		write( SUBTYPE_INT_4 ); // Subtype byte
		write( 73 ); // 0x49 = 'I'
		write( 52 ); // 0x34 = '4'
		addInt( i );

		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}
		
		return offset;
	}
	
	/**
	 * Writes the char as a string object with count 1. The size field is 12 + UTF-8 length + 1 for
	 * the NUL, without padding, so '@' gives size 14 and 16 bytes written.
	 */
	int addCharObj( char c ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.addCharObj()";

		int offset = count;

		Character character = new Character( c );
		byte bytes[];
		try {
			bytes = character.toString().getBytes( "UTF8" );
		} catch ( UnsupportedEncodingException e ) {
			throw new EnquConvException( methodName + ": " + "failed to convert UTF8" );
		}

		int length = bytes.length;
		addInt( ( HEADERSIZE /*size*/ + length /*value size*/  + 1 ) );
		write( TYPE_STRING ); // Type byte
		write( SUBTYPE_STR_UTF8 ); // Subtype byte
		write( 83 ); // 0x53 = 'S'
		write( 49 ); // 0x31 = '1'

		addInt( 1 );
		write( bytes, 0, length );
		write( 0 );

		// pad to a multiple of 4 bytes
		for ( int i = size() % 4; i != 0 && i != 4; i++ )
			write( 45 );

		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}

		return offset;
	}
	
	/**
	 * null is written as an empty string (size 13, 16 bytes). The count field holds the char
	 * count, which differs from the UTF-8 byte count for non-ASCII text: "ä" has count 1 and 2
	 * bytes.
	 */
	int addStringObj( String s ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.addStringObj()";

		int offset = count;
		
		if ( s == null )
			s = new String();

		byte bytes[];
		try {
			bytes = s.getBytes( "UTF8" );
		} catch ( UnsupportedEncodingException e ) {
			throw new EnquConvException( methodName + ": " + "failed to convert UTF8" );
		}

		int length = bytes.length;
		addInt( ( HEADERSIZE /*size*/ + length /*value size*/  + 1 ) );
		write( TYPE_STRING ); // Type byte
		write( SUBTYPE_STR_UTF8 ); // Subtype byte
		write( 83 ); // 0x53 = 'S'
		write( 42 ); // 0x2a = '*'

		addInt( s.length() );
		write( bytes, 0, length );
		write( 0 );

		// pad to a multiple of 4 bytes
		for ( int i = size() % 4; i != 0 && i != 4; i++ )
			write( 45 );

		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}

		return offset;
	}

	/**
	 * The size field 12 + 4n covers size, tags, count and values, so 3 ints give 24 bytes.
	 */
	int addArrayObj( int[] i ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.addArrayObj()";

		int offset = count;
		int length = i.length;
		addInt( HEADERSIZE /*size*/ + i.length * 4 /*value size*/ );
		write( TYPE_ARRAY ); // Type byte
		write( SUBTYPE_NONE ); // Subtype byte
		write( 65 ); // 0x41 = 'A'
		write( 42 ); // 0x2a = '*'

		addInt( length );
		for ( int k = 0 ; k < length ; k++ )
			addInt( i[k] );

		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}

		return offset;
	}

	int add( byte[] b ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.add(byte[])";

		int offset = count;
		write( b, 0, b.length );

		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}

		return offset;
	}
	
	int addByte( byte b ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.addByte()";
		int offset = count;
		write( b );
		
		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}

		return offset;
	}
	
	/**
	 * Writes most significant byte first. Like every add method, it returns the position before
	 * writing, which callers store as offsets.
	 */
	int addInt( int i ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.addInt()";

		int offset = count;
		write( new byte[] { (byte) (i >> 24), (byte) (i >> 16),
				(byte) (i >> 8), (byte) (i >> 0) }, 0, 4 );

		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}

		return offset;
	}

	/**
	 * Writes the value size times (4 * size bytes); size 0 writes nothing.
	 */
	int addInt( int i, int size ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.addInt(value, size)";

		int offset = count;
		byte[] b = { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8),
				(byte) (i >> 0) };

		for ( int k = 0; k < size; k++ ) {
			write( b, 0, 4 );
		}
		
		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}

		return offset;
	}

	int addDummy( int i ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.addDummy()";
		int offset = count;
		write( new byte[i], 0, i );

		if ( fixedLength ) {
			checkStreamSize( count, methodName );
		}
		
		return offset;
	}

	/**
	 * Overwrites 4 bytes at _offset in place without moving count. _offset must lie within bytes
	 * already written, or a later write replaces the value.
	 */
	void insertInt( int i, int _offset ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.insertInt()";

		int size = count;
		System.arraycopy( new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8),
				(byte) (i >> 0) }, 0, buf, _offset, 4 );

		checkInsert( size, count, methodName );
	}

	/**
	 * Same as the instance method, but for a finished array, e.g. patching the total size at index
	 * 4 of a head.
	 */
	static void insertInt( byte[] b, int i, int _offset ) throws EnquConvException {
		final String methodName = "EnquConvOutStream.insertInt(static)";

		int size = b.length;
		System.arraycopy(
			new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) (i >> 0) }, 0, b, _offset, 4 );
		checkInsert( size, b.length, methodName );
	}

	/**
	 * Checks if actual stream size is still below initial capacity.
	 * @param streamSize the stream size
	 * @param methodName name of the calling method
	 * @throws EnquConvException
	 */
	private void checkStreamSize( int streamSize, String methodName ) throws EnquConvException {
		if ( streamSize > maxSize  ) {
			throw new EnquConvException( this.getClass().toString() + "(): Internal error " + "in method " + methodName
					+ ": " + "current stream size" + "(" + streamSize + ")" + " > "
					+ "max stream size" + "(" + maxSize + ")" );
		}
	}
	
	/**
	 * Checks if stream size before and after insert operation are equal.
	 * @param size1 the stream size before the insert
	 * @param size2 the stream size after the insert
	 * @param methodName name of the calling method
	 * @throws EnquConvException
	 */
	private static void checkInsert( int size1, int size2, String methodName ) throws EnquConvException {
		if ( size1 != size2  ) {
			throw new EnquConvException( "EnquConvOutStream." + methodName + "():" + " " + "Internal error: " + "new stream"
					+ " size" + "(" + size2 + ")" + " != " + "original stream size" + "(" + size1 +  ")" );
		}
	}
	
}
