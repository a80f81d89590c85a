/*
 * Builds and parses the binary messages exchanged with a lock server. A message is a 36-byte
 * big-endian header, then a fixed-size packet, then an area of self-describing objects that the
 * packet points to by their offset from the message start. convToUniStream builds either a lock
 * request or a lock query and returns the parts in reverse wire order. convToResponse and
 * convToLockList check a received header field by field, then hand the stream, positioned at the
 * packet, to ServerResponse, EnquServerException or EnquLocktableEntry. convToLockList also
 * rewrites the caller's query parts in place when more lock entries remain, and the reference id
 * passed to a parser must match the one written by the builder.
 */
package com.sap.bc.krn.enqu;

import java.io.IOException;
import java.util.ArrayList;

class EnquConv implements EnquConvStreamStruct, EnquConvStreamObj {
	/**
	 * The header's first word is the sum 0x0100 + 0x02 = 0x0102; the parsers reject any received
	 * value above it.
	 */
	private static final int UNI_ROOT_REC_VERSION = 0x0100;
	private static final int UNI_SUB_ROOT_REC_VERSION = 0x02;
	private static final int UNI_REQUEST_STRUCT_VERSION = 1;
	private static final int UNI_QUERY_STRUCT_VERSION = 1;

	/**
	 * Eight bytes, including the trailing zero; written at header bytes 8–15 and compared byte by
	 * byte on receipt.
	 */
	private static final byte[] ROOT_EYECATCHER = { 'e', 'n', 'R', 'o', 'o',
			't', 'R', 0 };
	private static final int ROOT_EYECATCHER_LEN = EnquConv.ROOT_EYECATCHER.length;

	private static final byte LITTLE_ENDIAN = 0x01;
	private static final byte BIG_ENDIAN = 0x02;

	private static final byte MSGTYPE_REQUEST = 0x01;
	private static final byte MSGTYPE_RESPONSE = 0x02;

	private static final byte DATA_NONE = 0x00;
	private static final byte DATA_REQUEST = 0x01;
	private static final byte DATA_RESPONSE = 0x02;
	private static final byte DATA_QUERY = 0x03;
	private static final byte DATA_LOCK_ENTRIES = 0x04;
	private static final byte DATA_SRV_ERROR = 0x05;

	private static final byte STAT_DEFAULT = 0x00;
	private static final byte STAT_REQUEST_H = 0x01;
	private static final byte STAT_REQUEST_F = 0x02;
	private static final byte STAT_ATTACHED = 0x08;

	private static final int NO_WAIT_ANSWER = 0x00;
	private static final int WAIT_ANSWER = 0x01;

	private static final int QUERY_OP_INIT = 0x01;
	private static final int QUERY_OP_TX_REQ = 0x02;
	private static final int QUERY_OP_TX_RSP = 0x03;
	private static final int QUERY_OP_ABORT = 0x03;

	private static final int QUERY_SUBOP_ALL = 0x01;

	/**
	 * Builders throw if the bytes written differ from these sizes, and each object offset is its
	 * position in the object area plus headSize plus the packet size.
	 */
	private static final int headSize = 36;
	private static final int requestSize = 72;
	private static final int querySize = 112;
	private static final int maxInfoRows = 76;

	/**
	 * Positions inside the query packet that convToLockList patches: the operation int at 12, the
	 * 4-byte fill4 slot at 20, the three zero ints at 24–35, and the single byte at 7, which is
	 * the last of the four type-id bytes.
	 */
	private static final int queryOpPos = 12;
	private static final int queryServHdl1Pos = 20, queryServHdl2Pos = 24;
	private static final int queryFillByte2Pos = 7;

	/**
	 * Assembles a lock request from a header, a 72-byte request packet and an object area holding
	 * the characters, strings and granule list. The result has six slots, of which only 0–2 are
	 * filled.
	 */
	public static byte[][] convToUniStream(char typ, int timeout,
			boolean wait_answer, int reference_id, String guiclient,
			String mandt, char mode, String kunnr, String guihost,
			String guiuser, String owner, EnquLocktableGranule[] list,
			boolean active) throws EnquConvException {
		final String methodName = "EnquConv.convToUniStream()";

		// The header and packet streams are fixed length, so a write past 36 or 72 bytes throws at
		// once; the object area has no limit.
		EnquConvOutStream headData = new EnquConvOutStream(headSize), requestData = new EnquConvOutStream(
				requestSize), requestListData = new EnquConvOutStream();

		headData.addInt(UNI_ROOT_REC_VERSION
				+ UNI_SUB_ROOT_REC_VERSION);
		headData.addInt(0); // size-field will be written down later

		headData.add(EnquConv.ROOT_EYECATCHER);
		headData.addByte(EnquConv.BIG_ENDIAN);
		headData.addByte((byte) 0x03);

		headData.addByte((byte) EnquConv.UNI_REQUEST_STRUCT_VERSION);
		headData.addByte((byte) requestSize);

		headData.addInt(reference_id);
		headData.addByte(EnquConv.DATA_REQUEST);
		// The status byte is STAT_DEFAULT when not active; otherwise it is STAT_REQUEST_F for typ
		// '0' and STAT_REQUEST_H for any other typ.
		headData.addByte((active ? ((typ == '0') ? EnquConv.STAT_REQUEST_F
				: EnquConv.STAT_REQUEST_H) : EnquConv.STAT_DEFAULT));

		headData.addByte((byte) 0x3d);
		headData.addByte((byte) 0x3e); // Content

		// Header bytes 28–31 say the packet starts right after the 36-byte header; the parsers add
		// the message's base offset to find it.
		headData.addInt(headSize);
		headData.addInt(0); // reserved

		requestData.addInt(requestSize); // sizeField
		requestData.addByte(TYPE_REQUEST);
		requestData.addByte((byte) 0x00); // reserved
		requestData.addByte((byte) 0x52);
		requestData.addByte((byte) 0x3e); // TypeId

		requestData.addInt(UNI_REQUEST_STRUCT_VERSION);
		requestData.addByte((byte) typ);
		requestData.addDummy(3); // reserved
		requestData.addInt(timeout);
		if (wait_answer)
			requestData.addInt(WAIT_ANSWER);
		else
			requestData.addInt(NO_WAIT_ANSWER);

		// The '@' object takes 14 bytes (4 size, 4 type bytes, 4 count, 1 UTF-8 byte, terminator),
		// padded to 16. It sits at 0, so the next object starts at 16, and adding 72 + 36 gives
		// message offsets 108 and 124.
		requestData.addInt(requestListData.addCharObj('@') + requestSize
				+ headSize);
		// Three zero ints fill packet bytes 28–39, between the '@' slot and the guiclient slot.
		requestData.addInt(0, 3);
		requestData.addInt(requestListData.addStringObj(guiclient) + requestSize
				+ headSize);
		requestData.addInt(requestListData.addStringObj(mandt) + requestSize
				+ headSize);
		requestData.addInt(requestListData.addCharObj(mode) + requestSize
				+ headSize);
		requestData.addInt(requestListData.addStringObj(kunnr) + requestSize
				+ headSize);
		requestData.addInt(requestListData.addStringObj(guihost) + requestSize
				+ headSize);
		requestData.addInt(requestListData.addStringObj(guiuser) + requestSize
				+ headSize);
		requestData.addInt(requestListData.addStringObj(owner) + requestSize
				+ headSize);
		// EnquLocktableGranule appends the list and gets the 108-byte base so it can turn its
		// positions into message offsets; the int it returns fills the packet's last slot, bytes
		// 68–71.
		requestData.addInt(EnquLocktableGranule.addListToStream(list,
				requestListData,
				requestSize + headSize));

		if (headData.size() != headSize)
			throw new EnquConvException(methodName + ": invalid head size ("
					+ headData.size() + "<>" + headSize + ")");
		if (requestData.size() != requestSize)
			throw new EnquConvException(methodName + ": invalid query size ("
					+ requestData.size() + "<>" + requestSize + ")");

		byte[][] result = new byte[6][];

		result[0] = requestListData.toByteArray();
		result[1] = requestData.toByteArray();
		result[2] = headData.toByteArray();

		// The total length, 36 + 72 + object area, can only be known now, so it is patched into
		// header bytes 4–7 of the finished header array.
		EnquConvOutStream.insertInt(result[2], headSize + requestSize + requestListData.size(), 4);

		// result[0] - UTF8-lock-list
		// result[1] - request packet
		// result[2] - standard header

		return result;
	}

	/**
	 * Builds the first lock query (QUERY_OP_INIT, QUERY_SUBOP_ALL, up to 76 info rows) carrying
	 * four caller strings. The layout matches the request builder but uses a 112-byte query
	 * packet. convToLockList later rewrites the returned parts in place.
	 */
	public static byte[][] convToUniStream(String guiclient, String mandt,
			String guihost, String guiuser, int reference_id)
			throws EnquConvException {
		final String methodName = "EnquConv.convToUniStream()";

		EnquConvOutStream headData = new EnquConvOutStream(headSize), queryData = new EnquConvOutStream(
				querySize), align = new EnquConvOutStream();

		headData.addInt(UNI_ROOT_REC_VERSION
				+ UNI_SUB_ROOT_REC_VERSION);
		headData.addInt(0); // size-field will be written down later

		headData.add(EnquConv.ROOT_EYECATCHER);
		headData.addByte(EnquConv.BIG_ENDIAN);
		headData.addByte((byte) 0x03);

		headData.addByte((byte) EnquConv.UNI_REQUEST_STRUCT_VERSION);
		// Byte 19 carries the packet size, which fits in one byte for both 72 and 112.
		headData.addByte((byte) querySize);
		headData.addInt(reference_id);
		headData.addByte(EnquConv.DATA_QUERY);
		headData.addByte(EnquConv.STAT_DEFAULT);

		headData.addByte((byte) 0x3d);
		headData.addByte((byte) 0x3e); // Content

		headData.addInt(headSize);
		headData.addInt(0); // reserved

		queryData.addInt(querySize); // sizeField
		queryData.addByte(TYPE_QUERY);
		queryData.addByte((byte) 0x00);
		queryData.addByte((byte) 0x51);
		queryData.addByte((byte) 0x3e); // TypeId

		queryData.addInt(UNI_QUERY_STRUCT_VERSION);
		// Packet bytes 12–15 hold the operation, which convToLockList overwrites with
		// QUERY_OP_TX_REQ; bytes 20–35 (fill4 and the first zero triple) later receive the
		// handles.
		queryData.addInt(QUERY_OP_INIT);
		queryData.addInt(QUERY_SUBOP_ALL);
		queryData.addInt(0); // fill4
		queryData.addInt(0, 3);
		queryData.addInt(1, 3);
		queryData.addInt(maxInfoRows); // max-info-rows

		// Objects start at 36 + 112 = 148, and the 16-byte '@' object puts the next one at 164.
		queryData.addInt(headSize + querySize + align.addCharObj('@'));
		queryData.addInt(0, 3);

		// Each empty string is 13 bytes padded to 16. The seven empty strings therefore land at
		// 164, 180 … 260, and guiclient lands at 276.
		queryData.addInt(headSize + querySize + align.addStringObj(""));
		queryData.addInt(headSize + querySize + align.addStringObj(""));
		queryData.addInt(headSize + querySize + align.addStringObj(""));
		queryData.addInt(headSize + querySize + align.addStringObj(""));
		queryData.addInt(headSize + querySize + align.addStringObj(""));
		queryData.addInt(headSize + querySize + align.addStringObj(""));
		queryData.addInt(headSize + querySize + align.addStringObj(""));
		queryData.addInt(headSize + querySize + align.addStringObj(guiclient));
		queryData.addInt(headSize + querySize + align.addStringObj(mandt));
		queryData.addInt(headSize + querySize + align.addStringObj(guihost));
		queryData.addInt(headSize + querySize + align.addStringObj(guiuser));

		if (headData.size() != headSize)
			throw new EnquConvException(methodName + ": invalid head size ("
					+ headData.size() + "<>" + headSize + ")");
		if (queryData.size() != querySize)
			throw new EnquConvException(methodName + ": invalid query size ("
					+ queryData.size() + "<>" + querySize + ")");

		byte[][] result = new byte[6][];

		result[0] = align.toByteArray();
		result[1] = queryData.toByteArray();
		result[2] = headData.toByteArray();

		// Header bytes 4–7 receive the total length, 148 plus the object area.
		EnquConvOutStream.insertInt(result[2], headSize + querySize + align.size(), 4);

		// result[0] - UTF8 objects referenced by the query packet
		// result[1] - query-packet
		// result[2] - standard header

		return result;
	}

	/**
	 * Parses a response starting at offset in data, checking header fields in wire order before
	 * skipping to the packet. It then builds a ServerResponse from the packet, or throws an
	 * EnquServerException read from the same stream when the data type is DATA_SRV_ERROR.
	 */
	public static ServerResponse convToResponse(byte[] data, int offset,
			int reference_id) throws EnquConvException, EnquServerException {
		final String methodName = "EnquConv.convToResponse()";

		try {
			int fileSize, fill, runningRecSize, statRecSize;
			EnquConvInStream inStream = new EnquConvInStream(data, offset);
			ServerResponse result;

			// fileSize first holds the version word and is then reused for the length, which must
			// cover exactly the bytes from offset to the end of data.
			fileSize = inStream.readInt();
			if (fileSize > UNI_ROOT_REC_VERSION
					+ UNI_SUB_ROOT_REC_VERSION)
				throw new EnquConvException(methodName + ": invalid version ("
						+ fileSize + ">" + UNI_ROOT_REC_VERSION
						+ UNI_SUB_ROOT_REC_VERSION + ")");
			fileSize = inStream.readInt();
			if (fileSize != data.length - offset)
				throw new EnquConvException(methodName + ": invalid size ("
						+ fileSize + "<>" + (data.length - offset) + ")");

			byte[] eyecatcher = new byte[EnquConv.ROOT_EYECATCHER_LEN];
			inStream.read(eyecatcher, 0, EnquConv.ROOT_EYECATCHER_LEN);
			for (int i = 0; i < EnquConv.ROOT_EYECATCHER_LEN; i++)
				if (eyecatcher[i] != EnquConv.ROOT_EYECATCHER[i])
					throw new EnquConvException(methodName
							+ ": invalid eye catcher (" + eyecatcher + "<>"
							+ EnquConv.ROOT_EYECATCHER + ")");

			// Header bytes 16–17 are skipped; byte 18 must be MSGTYPE_RESPONSE, and byte 19 is
			// skipped.
			inStream.skip(2l);
			fill = inStream.read();
			if (fill != EnquConv.MSGTYPE_RESPONSE)
				throw new EnquConvException(methodName + ": invalid message type (" + fill + "<>" + EnquConv.MSGTYPE_RESPONSE + ")");
			inStream.skip(1l);

			// runningRecSize briefly holds the echoed reference id (bytes 20–23) before taking its
			// real meaning.
			runningRecSize = inStream.readInt();
			if (runningRecSize != reference_id)
				throw new EnquConvException(methodName + ": invalid request id ("
								+ runningRecSize + "<>" + reference_id + ")");

			byte data_type = (byte) inStream.read();
			byte data_info = (byte) inStream.read();
			if (data_type != EnquConv.DATA_RESPONSE
					&& data_type != EnquConv.DATA_SRV_ERROR)
				throw new EnquConvException(methodName
						+ ": invalid response type (" + data_type + "<>"
						+ EnquConv.DATA_RESPONSE + ")");

			inStream.skip(2l);
			// inStream.offset is the base offset passed at construction, not the read position, so
			// both values become absolute indexes into data; for example, base 10 and a stored 36
			// give 46.
			runningRecSize = inStream.offset + inStream.readInt();
			statRecSize = inStream.offset + inStream.readInt();

			// After the 36 header bytes, the remaining count must equal the message length minus
			// 36, which confirms that the stream consumed exactly the header.
			if (inStream.available() != data.length - offset - headSize)
				throw new EnquConvException(methodName
						+ ": internal status error");

			// fill is the current absolute read position; a packet that starts before it is
			// rejected, and otherwise the gap is skipped.
			fill = data.length - inStream.available();
			if (fill > runningRecSize)
				throw new EnquConvException(methodName
						+ ": internal status error");
			inStream.skip(runningRecSize - fill);

			if (data_type == EnquConv.DATA_SRV_ERROR)
				throw new EnquServerException(inStream);
			else
				result = new ServerResponse(inStream);

			// Statistics are read only when the status byte equals STAT_ATTACHED, and only after
			// the response itself; the same backward-position check guards the skip.
			if (data_info == EnquConv.STAT_ATTACHED) {
				fill = data.length - inStream.available();
				if (fill > statRecSize)
					throw new EnquConvException(methodName
									+ ": internal status error");
				inStream.skip(statRecSize - fill);
				result.Statistic = new EnquStatistic(inStream);
			}

			return result;
		} catch (IOException e) {
			// Any short read during parsing ends up as this one message.
			throw new EnquConvException(methodName
					+ ": input data incomplete");
		}
	}

	// packet holds the query request; if the lock list is incomplete it is
	// prepared for the next transfer request
	public static EnquList convToLockList(byte[] data, int offset,
			int reference_id, ArrayList comHandles, byte[][] packet)
			throws EnquConvException, EnquServerException {
		// Makes the same header checks as convToResponse, but expects DATA_LOCK_ENTRIES and
		// rejects any status byte other than STAT_DEFAULT. EnquLocktableEntry.createLockEntries
		// builds the returned list from the stream, comHandles and the two handle buffers.
		final String methodName = "EnquConv.convToLockList()";

		try {
			int fileSize, fill, runningRecSize, statRecSize;
			EnquList result;
			EnquConvInStream inStream = new EnquConvInStream(data, offset);
			fileSize = inStream.readInt();
			if (fileSize > UNI_ROOT_REC_VERSION
					+ UNI_SUB_ROOT_REC_VERSION)
				throw new EnquConvException(methodName + ": invalid version ("
						+ fileSize + ">" + UNI_ROOT_REC_VERSION
						+ UNI_SUB_ROOT_REC_VERSION + ")");
			fileSize = inStream.readInt();
			if (fileSize != data.length - offset)
				throw new EnquConvException(methodName + ": invalid size ("
						+ fileSize + "<>" + (data.length - offset) + ")");

			byte[] eyecatcher = new byte[EnquConv.ROOT_EYECATCHER_LEN];
			inStream.read(eyecatcher, 0, EnquConv.ROOT_EYECATCHER_LEN);
			for (int i = 0; i < EnquConv.ROOT_EYECATCHER_LEN; i++)
				if (eyecatcher[i] != EnquConv.ROOT_EYECATCHER[i])
					throw new EnquConvException(methodName
							+ ": invalid eye catcher (" + eyecatcher + "<>"
							+ EnquConv.ROOT_EYECATCHER + ")");

			inStream.skip(2l);
			fill = inStream.read();
			if (fill != EnquConv.MSGTYPE_RESPONSE)
				throw new EnquConvException(methodName + ": invalid msg type ("
						+ fill + "<>" + EnquConv.MSGTYPE_RESPONSE + ")");
			inStream.skip(1l);

			runningRecSize = inStream.readInt();
			if (runningRecSize != reference_id)
				throw new EnquConvException(methodName
						+ ": invalid request id (" + runningRecSize + "<>"
						+ reference_id + ")");

			byte data_type = (byte) inStream.read();
			byte data_info = (byte) inStream.read();
			if (data_type != EnquConv.DATA_LOCK_ENTRIES
					&& data_type != EnquConv.DATA_SRV_ERROR)
				throw new EnquConvException(methodName
						+ ": invalid response type (" + data_type + "<>"
						+ EnquConv.DATA_LOCK_ENTRIES + ")");
			if (data_info != EnquConv.STAT_DEFAULT)
				throw new EnquConvException(methodName
						+ ": statistic attached");

			inStream.skip(2l);
			runningRecSize = inStream.offset + inStream.readInt();
			statRecSize = inStream.offset + inStream.readInt();

			if (inStream.available() != data.length - offset - headSize)
				throw new EnquConvException(methodName	+ ": internal status error");

			fill = data.length - inStream.available();
			if (fill > runningRecSize)
				throw new EnquConvException(methodName + ": internal status error");
			inStream.skip(runningRecSize - fill);

			if (data_type == EnquConv.DATA_SRV_ERROR)
				throw new EnquServerException(inStream);
			else {
				byte[] comLocal = new byte[4];
				byte[] comRemote = new byte[12];

				// comLocal and comRemote are new zeroed buffers whose sizes match the query
				// packet's 4-byte and 12-byte handle slots.
				result = EnquLocktableEntry.createLockEntries(inStream, comHandles, comLocal, comRemote);

				if (result.completed == false) {
					// turn the query packet into a transfer request for the remaining entries
					EnquConvOutStream.insertInt(packet[1], QUERY_OP_TX_REQ, queryOpPos);
					// The handles go to bytes 20–23 and 24–35 of packet[1], and byte 7 goes up by
					// one on every incomplete batch. Slots from index 3 up are nulled; the
					// builders never fill them.
					System.arraycopy(comLocal, 0, packet[1], queryServHdl1Pos, 4);
					System.arraycopy(comRemote, 0, packet[1], queryServHdl2Pos, 12);
					packet[1][queryFillByte2Pos]++;
					for (int i = 3; i < packet.length; i++)
						packet[i] = null;
				}

				return result;
			}
		} catch (IOException e) {
			throw new EnquConvException(methodName + ": "
					+ "input data incomplete");
		}
	}

	/**
	 * All members are static, so an instance carries no state.
	 */
	EnquConv() {
	}
}
