/*
 * Decodes one statistics record from an EnquConvInStream into a flat int array and formats it as
 * text. The constructor checks a fixed header (a type byte, then a version that must be 1), reads
 * a value count, and reads that many ints. The public index constants name positions in that
 * array. getValue and getNoOfValues expose it raw. getCommonPart prints only the first fifteen
 * slots, and toString prints the extended view when at least 45 values are present.
 */
package com.sap.bc.krn.enqu;

import java.io.IOException;
import java.util.Arrays;

public class EnquStatistic implements EnquConvStreamStruct
{
	/**
	 * Indices into m_valueArray; slots 0 to 14 form the common part, of which getCommonPart prints
	 * all but T_EnqueOp and T_EnquePerm.
	 */
	public final static int T_Request = 0;
	public final static int T_Enque = 1;
	public final static int T_EnqueOp = 2;
	public final static int T_Deque = 3;
	public final static int T_DequeAll = 4;
	public final static int T_EnqueInfo = 5;
	public final static int T_EnquePerm = 6;
	public final static int T_Convert = 7;
	public final static int T_Check = 8;
	public final static int T_CheckScan = 9;
	public final static int T_Set = 10;
	public final static int T_Remove = 11;
	public final static int T_Backup = 12;
	public final static int T_Report = 13;
	public final static int T_Insert = 14;

	/**
	 * Request counters printed by toString; CntPerm is labelled as backup requests and CntInfo as
	 * reporting requests.
	 */
	public final static int CntEnq = 15;
	public final static int CntEnqFail = 16;
	public final static int CntEnqError = 17;
	public final static int CntDeq = 18;
	public final static int CntDeqError = 19;
	public final static int CntDeqAll = 20;
	public final static int CntClnUp = 21;
	public final static int CntPerm = 22;
	public final static int CntInfo = 23;
	public final static int CntComp = 24;
	public final static int CntVefy = 25;
	public final static int CntWrite = 26;
	public final static int CntBckWr = 27;

	/**
	 * Capacity, peak and current values, printed in triples for owner names, granule arguments and
	 * granule entries; 37 and 38 are the update queue peak and current value.
	 */
	public final static int MaxUsers = 28;
	public final static int PeakUser = 29;
	public final static int ActUser = 30;
	public final static int MaxArgs = 31;
	public final static int PeakArg = 32;			 
	public final static int ActArg = 33;			 
	public final static int MaxEntries = 34;			 
	public final static int PeakEntry = 35;			 
	public final static int ActEntry = 36;
	public final static int PeakUsVB = 37;
	public final static int ActUsVB = 38;

	/**
	 * Each time total spans two slots, a low part and a count of thousands of seconds, combined in
	 * toString; FetchOp to DeleteRec are decoded but never printed.
	 */
	public final static int T_Lock_Sum = 39;
	public final static int T_Lock_Sum_1000s = 40;
	public final static int T_WaitLock_Sum = 41;
	public final static int T_WaitLock_Sum_1000s = 42;
	public final static int T_Total_Sum = 43;
	public final static int T_Total_Sum_1000s = 44;
	public final static int FetchOp    = 45;
	public final static int FetchRec   = 46;
	public final static int InsertRec  = 47;
	public final static int UpdateRec  = 48;
	public final static int DeleteRec  = 49;

	/**
	 * Values in stream order, assigned once by the constructor; its length is the count read, so
	 * an index constant may lie past its end.
	 */
	public int[] m_valueArray;
	private static final int UNI_STATISTIC_STRUCT_VERSION = 1;

	/**
	 * No bounds check beyond the array's own, so an index at or past getNoOfValues() throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getValue(int index)
	{
		return m_valueArray[index];
	}

	public int getNoOfValues()
	{
		return m_valueArray.length;
	}

	public String getCommonPart()
	{
		StringBuffer res;

		// Index 14 must exist, so fewer than 15 values give an error text instead of an exception.
		if(m_valueArray.length <= T_Insert)
		{
			// shouldn't happen
			res = new StringBuffer("ERROR: EnquStatistic.getCommonPart(): "
				+"invalid array size (");
			res.append(m_valueArray.length).append("<=").append(T_Insert);
			res.append(")");
			return res.toString();
		}
		res = new StringBuffer("Statistic (common part):\n");

		res.append("\tT_Request............: ");
		res.append(m_valueArray[T_Request]).append("\n");
		res.append("\tT_Enque..............: ");
		res.append(m_valueArray[T_Enque]).append("\n");
		res.append("\tT_Deque..............: ");
		res.append(m_valueArray[T_Deque]).append("\n");
		res.append("\tT_DequeAll...........: ");
		res.append(m_valueArray[T_DequeAll]).append("\n");
		res.append("\tT_EnqueInfo..........: ");
		res.append(m_valueArray[T_EnqueInfo]).append("\n");

		res.append("\n");
		res.append("\tT_Convert............: ");
		res.append(m_valueArray[T_Convert]).append("\n");
		res.append("\tT_Check..............: ");
		res.append(m_valueArray[T_Check]).append("\n");
		res.append("\tT_CheckScan..........: ");
		res.append(m_valueArray[T_CheckScan]).append("\n");
		res.append("\tT_Set................: ");
		res.append(m_valueArray[T_Set]).append("\n");
		res.append("\tT_Remove.............: ");
		res.append(m_valueArray[T_Remove]).append("\n");
		res.append("\tT_Backup.............: ");
		res.append(m_valueArray[T_Backup]).append("\n");
		res.append("\tT_Insert.............: ");
		res.append(m_valueArray[T_Insert]).append("\n");

		return res.toString();
	}

	public String toString()
	{
		StringBuffer res;

		// The extended view reads up to index 44, so fewer than 45 values fall back to the common
		// part.
		if(m_valueArray.length <= T_Total_Sum_1000s)
		{
			return getCommonPart();
		}
		res = new StringBuffer("Statistic (extended):\n");

		res.append("\tEnqueue Requests.....: ");
		res.append(m_valueArray[CntEnq]).append("\n");
		res.append("\t   Rejects...........: ");
		res.append(m_valueArray[CntEnqFail]).append("\n");
		res.append("\t   Errors............: ");
		res.append(m_valueArray[CntEnqError]).append("\n");
		res.append("\tDequeue Requests.....: ");
		res.append(m_valueArray[CntDeq]).append("\n");
		res.append("\t   Errors............: ");
		res.append(m_valueArray[CntDeqError]).append("\n");
		res.append("\tDequeueAll Requests..: ");
		res.append(m_valueArray[CntDeqAll]).append("\n");
		res.append("\tCleanUp Requests.....: ");
		res.append(m_valueArray[CntClnUp]).append("\n");
		res.append("\tBackup Requests......: ");
		res.append(m_valueArray[CntPerm]).append("\n");
		res.append("\tReporting Requests...: ");
		res.append(m_valueArray[CntInfo]).append("\n");
		res.append("\tCompress Requests....: ");
		res.append(m_valueArray[CntComp]).append("\n");
		res.append("\tVerify Requests......: ");
		res.append(m_valueArray[CntVefy]).append("\n");
		res.append("\tWrites to File.......: ");
		res.append(m_valueArray[CntWrite]).append("\n");
		res.append("\t   Backup............: ");
		res.append(m_valueArray[CntBckWr]).append("\n");

		res.append("\tOwner Names..........: ");
		res.append(m_valueArray[MaxUsers]).append("\n");
		res.append("\t   Peak Util.........: ");
		res.append(m_valueArray[PeakUser]).append("\n");
		res.append("\t   Actual Util.......: ");
		res.append(m_valueArray[ActUser]).append("\n");
		res.append("\tGranule Arguments....: ");
		res.append(m_valueArray[MaxArgs]).append("\n");
		res.append("\t   Peak Util.........: ");
		res.append(m_valueArray[PeakArg]).append("\n");
		res.append("\t   Actual Util.......: ");
		res.append(m_valueArray[ActArg]).append("\n");
		res.append("\tGranule Entries......: ");
		res.append(m_valueArray[MaxEntries]).append("\n");
		res.append("\t   Peak Util.........: ");
		res.append(m_valueArray[PeakEntry]).append("\n");
		res.append("\t   Actual Util.......: ");
		res.append(m_valueArray[ActEntry]).append("\n");
		res.append("\tUpdate Queue Peak....: ");
		res.append(m_valueArray[PeakUsVB]).append("\n");
		res.append("\t   Actual ...........: ");
		res.append(m_valueArray[ActUsVB]).append("\n");

		res.append("\n");
		res.append("\tTotal Lock Time......: ");
		// Seconds are the low part divided by 1,000,000 (integer division) plus the thousands
		// counter times 1000, e.g. 2,500,000 and 3 give 2 + 3000 = 3002 s.
		res.append(m_valueArray[T_Lock_Sum]/1000000 
					+ m_valueArray[T_Lock_Sum_1000s]*1000).append("s total\n");
		res.append("\tTotal Lock Wait Time.: ");
		res.append(m_valueArray[T_WaitLock_Sum]/1000000 
					+ m_valueArray[T_WaitLock_Sum_1000s]*1000).append("s total\n");
		res.append("\tTotal Server Time....: ");
		res.append(m_valueArray[T_Total_Sum]/1000000 
					+ m_valueArray[T_Total_Sum_1000s]*1000).append("s total\n");

		return res.toString();
	}
	
	/**
	 * Expected layout: 4 skipped bytes, a type byte, 3 skipped bytes, the version int, 4 skipped
	 * bytes, the count int, then count value ints; each failed check throws EnquConvException
	 * naming the found and expected value.
	 */
	EnquStatistic(EnquConvInStream convStream) throws EnquConvException
	{
		int i;
		int type;
		int statVersion;
		int count;
		String where = "EnquStatistic.constructor()";
		
		try
		{
			convStream.skip(4);
			// The cast keeps the low 8 bits as a signed value, so the type is compared as a signed
			// byte.
			type = (byte) convStream.read();
			if(type != TYPE_STATISTIC)
			{
				throw new EnquConvException(where+": invalid type ("
					+type+"<>"+TYPE_STATISTIC+")");
			}
			convStream.skip(3);
			statVersion = convStream.readInt();
			if(statVersion != UNI_STATISTIC_STRUCT_VERSION)
			{
				throw new EnquConvException(where+": invalid version ("
					+statVersion+"<>"+UNI_STATISTIC_STRUCT_VERSION+")");
			}
			convStream.skip(4);
			count = convStream.readInt();
			if(count < 0)
			{
				throw new EnquConvException(where+": invalid value count ("
					+count+")");
			}
			// Capacity starts at min(count, 64) and grows only as values are actually read, so the
			// declared count alone never sizes the array.
			int[] values = new int[Math.min(count, 64)];
			for(i = 0; i < count; i++)
			{
				// Doubling is capped at count and done in long to avoid int overflow; for count
				// 100 the array goes 64 then 100.
				if(i == values.length)
				{
					values = Arrays.copyOf(values,
						(int) Math.min(count, 2L * values.length));
				}
				values[i] = convStream.readInt();
			}
			m_valueArray = values;
		}
		catch(IOException e)
		{
			// Any IOException from the stream is reported as incomplete input, losing the original
			// exception.
			throw new EnquConvException(where+": input data incomplete");
		}
	}
}
