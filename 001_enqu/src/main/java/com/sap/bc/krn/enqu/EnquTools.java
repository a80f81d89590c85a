/*
 * Static helpers that convert between ints or strings and a byte buffer at a given offset. Ints
 * are 4 bytes, most significant first, and strings are UTF-8, optionally preceded by a 4-byte
 * length and optionally followed by a zero byte. The get and put sides use the same layout, so a
 * string written with given flags can be read back with the same flags.
 */
package com.sap.bc.krn.enqu;

public class EnquTools
{
	/**
	 * Big-endian read of 4 bytes; masking with 0xff stops sign extension of each byte.
	 */
	static int getInt(byte[] ptr, int baseOffset)
	{
		int res = (ptr[baseOffset  ] & 0xff) << 24;
		res += (ptr[baseOffset+1] & 0xff) << 16;
		res += (ptr[baseOffset+2] & 0xff) <<  8;
		res += (ptr[baseOffset+3] & 0xff)      ;
		return res;
	}
	
	/**
	 * numUsedBytesOut[0], if given, receives the bytes consumed: length-prefixed "abc" gives 4+3 =
	 * 7, null-terminated "abc" gives 3+1 = 4, and both flags give 8.
	 */
	static String getString(byte[] ptr, int baseOffset, boolean dataLenY, 
		boolean null_terminate_yn, int[] numUsedBytesOut) throws EnquException
	{
		String res;
		int len = 0;
		int prefix = 0;

		// Without a length prefix the string ends at the first zero byte; reaching the buffer end
		// first throws.
		if(!dataLenY)
		{
			if(!null_terminate_yn)
			{
				throw new EnquException("EnquTools.getString(): need either datalen or null termination", -1);
			}
			int index = 0;
			while((index+baseOffset+prefix) < ptr.length)
			{
				if(ptr[index+baseOffset+prefix] == 0)
				{
					len = index;
					break;
				}
				index++;
			}
			if((index+baseOffset+prefix) >= ptr.length)
			{
				throw new EnquException("EnquTools.getString(): no null terminator found", -1);
			}
		}
		else
		{
			len = getInt(ptr, baseOffset);
			prefix = 4;
		}
		try
		{
			res = new String(ptr, baseOffset+prefix, len, "UTF8");
		}
		catch(Exception e)
		{
			StringBuffer errBuf = new StringBuffer("EnquTools.getString(): cannot create string (");
			errBuf.append(e.getMessage()).append(")");
			throw new EnquException(errBuf.toString(), -1);
		}
		// With a length prefix this only counts a terminator byte; it does not check that byte.
		if(null_terminate_yn)
		{
			prefix += 1;
		}
		if(numUsedBytesOut != null && numUsedBytesOut.length > 0)
		{
			numUsedBytesOut[0] = (prefix+len);
		}
		return res;
	}

	/**
	 * Returns 4 so callers can advance their offset by the result.
	 */
	static int putInt(byte[] ptr, int baseOffset, int data)
	{
		ptr[baseOffset  ] = (byte)((data >> 24) & 0xff);
		ptr[baseOffset+1] = (byte)((data >> 16) & 0xff);
		ptr[baseOffset+2] = (byte)((data >> 8 ) & 0xff);
		ptr[baseOffset+3] = (byte)((data >> 0 ) & 0xff);
		return 4;
	}

	/**
	 * Returns bytes written: 4 for the length if dataLenY, the UTF-8 bytes, and 1 for the zero if
	 * null_terminate_yn; ptr must have room for all of them.
	 */
	public static int putString(byte[] ptr, int baseOffset, String data, 
		boolean dataLenY, boolean null_terminate_yn) throws EnquException
	{
		int res = 0;
		byte[] tmp;
		try
		{
			tmp = data.getBytes("UTF8");
		}
		catch(Exception e)
		{
			StringBuffer msgBuf = new StringBuffer("EnquTools.putString(): failed to convert <");
			msgBuf.append(data).append("> to UTF8");
			throw new EnquException(msgBuf.toString(), -1);
		}
		if(dataLenY)
		{
			putInt(ptr, baseOffset, tmp.length);
			res += 4;
		}
		System.arraycopy(tmp, 0, ptr, (baseOffset+res), tmp.length);
		if(null_terminate_yn)
		{
			ptr[baseOffset+res+tmp.length] = 0;
			res += 1;
		}
		res += (tmp.length);
		return res;
	}
}
