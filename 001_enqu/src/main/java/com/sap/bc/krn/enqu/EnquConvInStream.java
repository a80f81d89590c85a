/*
 * Reads a received message in two ways. The DataInputStream side moves forward from a base offset,
 * while the get methods read objects at absolute indexes of the same array without moving the
 * stream. Each object starts with a 4-byte big-endian size, has a type byte at +4 and a subtype
 * byte at +5, and keeps its value at +8 for integers or +12 for strings.
 */
package com.sap.bc.krn.enqu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EnquConvInStream extends DataInputStream implements EnquConvStreamObj
{
	/**
	 * offset stays the message's base; relative offsets read from the message are added to it.
	 */
	int offset;
	byte[] data;
	
	EnquConvInStream( byte[] _data, int _offset ) throws EnquConvException {
		super( new ByteArrayInputStream( _data ) ); 

		final String methodName = "EnquConvInStream.constructor()";

		data = _data; offset = _offset;
		try {
			// Moves the stream to the message start so that sequential reads begin with the
			// header.
			skip( _offset );
		} catch ( IOException e ) {
			throw new EnquConvException( methodName + ": " + "input data to incomplete" );
		}
	}
	
	byte getByteObj( int _offset ) throws EnquConvException {
		final String methodName = "EnquConvInStream.getByteObj()";

		if ( data[_offset + 4] != TYPE_INTEGER ) throw new EnquConvException( methodName + ": " + "invalid type (" + data[_offset + 4] + "<>" + TYPE_INTEGER + ")" );
		if ( data[_offset + 5] != SUBTYPE_INT_1 ) throw new EnquConvException( methodName + ": " + "invalid sub type (" + data[_offset + 5] + "<>" + SUBTYPE_INT_1 + ")" );

		// The value sits after the size, the type and subtype bytes, and two tag bytes.
		return data[ _offset + 8];
	}

	int getIntObj( int _offset ) throws EnquConvException {
		final String methodName = "EnquConvInStream.getIntObj()";

		if ( data[_offset + 4] != TYPE_INTEGER ) throw new EnquConvException( methodName + ": " + "invalid type (" + data[_offset + 4] + "<>" + TYPE_INTEGER + ")" );
		if ( data[_offset + 5] != SUBTYPE_INT_4 ) throw new EnquConvException( methodName + ": " + "invalid sub type (" + data[_offset + 5] + "<>" + SUBTYPE_INT_4 + ")" );

		return getInt( _offset + 8 );
	}

	String getStringObj( int _offset ) throws EnquConvException {
		final String methodName = "EnquConvInStream.getStringObj()";

		if ( data[_offset + 4] != TYPE_STRING ) throw new EnquConvException( methodName + ": " + "invalid type (" + data[_offset + 4] + "<>" + TYPE_STRING + ")" );
		if ( data[_offset + 5] != SUBTYPE_STR_UTF8 ) throw new EnquConvException( methodName + ": " + "invalid sub type (" + data[_offset + 5] + "<>" + SUBTYPE_STR_UTF8 + ")" );

		try {
			// Length is the size field minus 12 header bytes minus 1 terminator; for example, a
			// size of 17 yields 4 UTF-8 bytes read from +12. The count at +8 is not read.
			return new String( data, _offset + 12, getInt( _offset ) - 12 - 1, "UTF8" );
		} catch ( UnsupportedEncodingException e ) {
			throw new EnquConvException( methodName + ": " + "failed to convert UTF8" );
		}
	}

	String getStringObj() throws EnquConvException {
		final String methodName = "EnquConvInStream.getStringObj()";

		try {
			// Reads the next 4-byte relative offset and resolves it against the base; for example,
			// base 10 and a stored 276 read the object at index 286.
			return getStringObj( offset + readInt() );
		} catch ( IOException e ) {
			throw new EnquConvException( methodName + ": " + "input data incomplete" );
		}
	}

	/**
	 * Big-endian, the same byte order that EnquConvOutStream.addInt writes.
	 */
	int getInt(int _offset) {
		return	((data[_offset + 0] & 0xFF) << 24) +
			((data[_offset + 1] & 0xFF) << 16) +
			((data[_offset + 2] & 0xFF) <<  8) +
			((data[_offset + 3] & 0xFF) <<  0);
	}
}
