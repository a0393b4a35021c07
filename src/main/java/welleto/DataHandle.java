/*
 * Holds message bytes, file bytes and header fields in the form passed to the native methods of
 * tongeasy and FML that take a DataHandle, and packs or unpacks big-endian values in byte arrays.
 * Each of the five byte buffers (send, receive, send file, receive file, packed data) pairs a
 * private copy with a 0/1 flag: the setter copies the input and raises the flag, and the matching
 * getter hands the data over once and lowers it, so a second get before a new set yields null or
 * -1. Header fields are stored as strings or ints and read back unchanged. The TEDataPut methods
 * write at a caller-given offset and return the next offset. The TEDataGet methods and
 * TEGetFixBlock share one read cursor, inOffSet, so a negative offset continues where the previous
 * read stopped.
 */
package welleto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DataHandle
{
	/**
	 * Private copy made by SetSendData, readable only while sendvalidflag is 1.
	 */
	private byte[] sendbuf;
	private byte[] recvbuf;
	private byte[] loginTmp;
	/**
	 * 1 from SetSendData until GetSendData consumes the buffer, 0 otherwise; recvvalidflag plays
	 * the same role for recvbuf with SetRecvData and GetRecvData.
	 */
	private int sendvalidflag;
	private int recvvalidflag;
	/**
	 * Read cursor for every TEDataGet method and TEGetFixBlock: a read with offset >= 0 moves it
	 * there first, a negative offset reads from where it stands, and each successful read advances
	 * it by the bytes consumed. Because there is one cursor per instance, reads of two different
	 * arrays through the same DataHandle move the same position.
	 */
	private int inOffSet;

	/**
	 * Same copy-and-flag scheme as sendbuf/recvbuf, used by SetSendFile/GetSendFile and
	 * SetRecvFile/GetRecvFile.
	 */
	private byte[] sendFile;
	private byte[] recvFile;
	private int sendFvalidflag;
	private int recvFvalidflag;

	/**
	 * Header values stored by the SetRecv* setters and returned unchanged by the Get* accessors;
	 * nothing here checks or converts them.
	 */
	private int oDataLen;
	private int oFileNum;
	private String oSrc = new String();
	private int oTid;
	private String oSnd = new String();
	private String oOptcode = new String();
	private int oSubid;
	private String RemoteIpAddr = new String();

	/**
	 * 1 while fldData holds bytes from SetPackData not yet taken by GetPackData.
	 */
	private int rcvflddataflag;
	private byte[] fldData;

	public DataHandle()
	{
		sendvalidflag = 0;
		recvvalidflag = 0;
		inOffSet = 0;
		sendFvalidflag = 0;
		recvFvalidflag = 0;
		oDataLen = 0;
		oFileNum = 0;
		// -1 is what GetTID and GetSubId return before any SetRecvMsgTid or SetRecvMsgSubid call.
		oTid = -1;
		oSubid = -1;

		rcvflddataflag = 0;
	};

	public int SetRecvMsgSnd(byte[] tpmsg)
	{
		if (tpmsg == null)
		{
			oSnd = null;
		} else
		{
			// Decodes the whole array with the platform default charset; a null argument stores
			// null, so GetSnd can then return null. The other byte[] setters for header strings
			// work the same way.
			oSnd = new String(tpmsg, 0, tpmsg.length);
		}
		return 0;
	}

	public int SetRecvMsgOptcode(byte[] tpmsg)
	{
		if (tpmsg == null)
		{
			oOptcode = null;
		} else
		{
			oOptcode = new String(tpmsg, 0, tpmsg.length);
		}
		return 0;
	}
	
	public int SetRecvMsgSubid(int subid)
	{
		oSubid = subid;
		return 0;
	}

	public int SetRecvMsgSrc(byte[] tpmsg)
	{
		if (tpmsg == null)
		{
			oSrc = null;
		} else
		{
			oSrc = new String(tpmsg, 0, tpmsg.length);
		}
		return 0;
	}
	
	public int SetRecvMsgTid(int tid)
	{
		oTid = tid;
		return 0;
	}
	
	public int SetRecvFileNum(int num)
	{
		oFileNum = num;
		return 0;
	}

	public int SetRecvDataLen(int len)
	{
		oDataLen = len;
		return 0;
	}

	public int SetSendData(byte[] buf)
	{
		// A null buf throws NullPointerException here before the flag changes; copying means later
		// changes to the caller's array do not reach sendbuf.
		sendbuf = new byte[buf.length];
		for (int i = 0; i < buf.length; i++)
		{
			sendbuf[i] = buf[i];
		}
		sendvalidflag = 1;
		return 0;
	}

	public int SetRecvData(byte[] buf)
	{
		recvbuf = new byte[buf.length];
		for (int i = 0; i < buf.length; i++)
		{
			recvbuf[i] = buf[i];
		}
		recvvalidflag = 1;
		return 0;
	}

	public byte[] GetRecvData()
	{
		if (recvvalidflag == 0)
		{
			return null;
		}
		// Clearing the flag makes this a one-shot read: the next call returns null until
		// SetRecvData runs again. The internal array itself is returned, not a copy.
		recvvalidflag = 0;
		return recvbuf;
	}
	
	public byte[] GetPackData()
	{
		if (rcvflddataflag == 0)
		{
			return null;
		}
		
		// Same one-shot rule as GetRecvData, applied to fldData.
		rcvflddataflag = 0;
		
		return fldData;
	}
	
	public int SetPackData(byte[] buf)
	{
		fldData = new byte[buf.length];
		
		for (int i = 0; i < buf.length; i++)
		{
			fldData[i] = buf[i];
		}
		
		rcvflddataflag = 1;
		return 0;
	}

	public int GetSendData(byte[] buf)
	{
		int sendlen;
		if (sendvalidflag == 0)
		{
			return -1;
		}
		// Copies min(sendbuf.length, buf.length) bytes: with 10 pending bytes and a 4-byte buf
		// only the first 4 are copied and the rest is dropped, since the flag is cleared anyway.
		// Bytes of buf past the copied length stay untouched, and the return value does not report
		// how many were copied.
		if (sendbuf.length > buf.length)
		{
			sendlen = buf.length;
		} else
		{
			sendlen = sendbuf.length;
		}
		for (int i = 0; i < sendlen; i++)
		{
			buf[i] = sendbuf[i];
		}
		sendvalidflag = 0;
		return 0;
	}
	
	public int SetSendFile(byte[] buf)
	{
		sendFile = new byte[buf.length];
		for (int i = 0; i < buf.length; i++)
		{
			sendFile[i] = buf[i];
		}
		sendFvalidflag = 1;
		return 0;
	}
	
	public int SetRecvFile(byte[] buf)
	{
		recvFile = new byte[buf.length];
		for (int i = 0; i < buf.length; i++)
		{
			recvFile[i] = buf[i];
		}
		recvFvalidflag = 1;
		return 0;
	}
	
	public byte[] GetRecvFile()
	{
		if (recvFvalidflag == 0)
		{
			return null;
		}
		recvFvalidflag = 0;
		return recvFile;
	}
	
	/**
	 * Same truncating one-shot copy as GetSendData, applied to sendFile.
	 */
	public int GetSendFile(byte[] buf)
	{
		int sendlen;
		if (sendFvalidflag == 0)
		{
			return -1;
		}
		if (sendFile.length > buf.length)
		{
			sendlen = buf.length;
		} else
		{
			sendlen = sendFile.length;
		}
		for (int i = 0; i < sendlen; i++)
		{
			buf[i] = sendFile[i];
		}
		sendFvalidflag = 0;
		return 0;
	}
	
	public int GetTID()
	{
		return oTid;
	}
	
	public int GetSubId()
	{
		return oSubid;
	}
	
	public int GetFileNum()
	{
		return oFileNum;
	}
	
	public int GetDataLen()
	{
		return oDataLen;
	}
	
	public String GetSrc()
	{
		return oSrc;
	}
	
	public String GetSvcName()
	{
		return oOptcode;
	}
	
	public String GetSnd()
	{
		return oSnd;
	}
	
	public int SetRemoteIPAddr(byte[] tpmsg)
	{
		if (tpmsg == null)
		{
			RemoteIpAddr = null;
		} else
		{
			RemoteIpAddr = new String(tpmsg, 0, tpmsg.length);
		}
		return 0;
	}
	
	public String GetRemoteIPAddr()
	{
		return RemoteIpAddr;
	}
	
	/**
	 * Writes value big-endian: 0x0102 at offset 6 sets data[6]=0x01 and data[7]=0x02 and returns
	 * 8. Returns -2 for a null array and -1 if the bytes would run past its end. A negative offset
	 * passes the bound check but makes arraycopy throw, which is caught and also gives -1. The
	 * other TEDataPut methods follow the same return convention.
	 */
	public int TEDataPutShort(byte[] data, int offset, short value, int datalen)
	{
		int length = 2;
		if (data == null)
		{
			return -2;
		}
		if (offset + length > data.length)
		{
			return -1;
		}
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream(length);
			DataOutputStream dout = new DataOutputStream(ba);
			dout.writeShort(value);
			System.arraycopy(ba.toByteArray(), 0, data, offset, length);
		} catch (Exception e)
		{
			System.out.println(e.toString());
			return -1;
		}
		return offset + length;
	}
	
	/**
	 * Four big-endian bytes: 258 at offset 0 becomes 00 00 01 02 and the result is 4.
	 */
	public int TEDataPutInt(byte[] data, int offset, int value, int datalen)
	{
		int length = 4;
		if (data == null)
		{
			return -2;
		}
		if (offset + length > data.length)
		{
			return -1;
		}
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream(length);
			DataOutputStream dout = new DataOutputStream(ba);
			dout.writeInt(value);
			System.arraycopy(ba.toByteArray(), 0, data, offset, length);
		} catch (Exception e)
		{
			System.out.println(e.toString());
			return -1;
		}
		return offset + length;
	}
	
	public int TEDataPutLong(byte[] data, int offset, long value, int datalen)
	{
		// Only 4 bytes are reserved and bound-checked, matching TEDataGetLong's 4-byte read;
		// 0x100000002 is written as 00 00 00 02, so the high half is lost.
		int length = 4;
		if (data == null)
		{
			return -2;
		}
		if (offset + length > data.length)
		{
			return -1;
		}
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream(length);
			DataOutputStream dout = new DataOutputStream(ba);
			dout.writeLong(value);
			// only the low 4 bytes of the long are written
			System.arraycopy(ba.toByteArray(), 4, data, offset, length);
		} catch (Exception e)
		{
			System.out.println(e.toString());
			return -1;
		}
		return offset + length;
	}
	
	public int TEDataPutLongLong(byte[] data, int offset, long value, int datalen)
	{
		// Full 8-byte big-endian long, the layout TEDataGetLongLong reads back.
		int length = 8;
		if (data == null)
		{
			return -2;
		}
		if (offset + length > data.length)
		{
			return -1;
		}
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream(length);
			DataOutputStream dout = new DataOutputStream(ba);
			dout.writeLong(value);
			System.arraycopy(ba.toByteArray(), 0, data, offset, length);
		} catch (Exception e)
		{
			System.out.println(e.toString());
			return -1;
		}
		return offset + length;
	}

	/**
	 * IEEE 754 single-precision bits, big-endian; 1.0f is written as 3F 80 00 00.
	 */
	public int TEDataPutFloat(byte[] data, int offset, float value, int datalen)
	{
		int length = 4;
		if (data == null)
		{
			return -2;
		}
		if (offset + length > data.length)
		{
			return -1;
		}
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream(length);
			DataOutputStream dout = new DataOutputStream(ba);
			dout.writeFloat(value);
			System.arraycopy(ba.toByteArray(), 0, data, offset, length);
		} catch (Exception e)
		{
			System.out.println(e.toString());
			return -1;
		}
		return offset + length;
	}
	
	/**
	 * IEEE 754 double bits, big-endian; 1.0 is written as 3F F0 00 00 00 00 00 00.
	 */
	public int TEDataPutDouble(byte[] data, int offset, double value, int datalen)
	{
		int length = 8;
		if (data == null)
		{
			return -2;
		}
		if (offset + length > data.length)
		{
			return -1;
		}
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream(length);
			DataOutputStream dout = new DataOutputStream(ba);
			dout.writeDouble(value);
			System.arraycopy(ba.toByteArray(), 0, data, offset, length);
		} catch (Exception e)
		{
			System.out.println(e.toString());
			return -1;
		}
		return offset + length;
	}
	
	public int TEDataPutChar(byte[] data, int offset, char value, int datalen)
	{
		// 'A' (0x0041) writes 0x41; a char above 0xFF such as 0x0141 also writes 0x41, because the
		// high byte is dropped.
		int length = 1;
		if (data == null)
		{
			return -2;
		}
		if (offset + length > data.length)
		{
			return -1;
		}
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream(length);
			DataOutputStream dout = new DataOutputStream(ba);
			dout.writeChar(value);
			// only the low byte of the char is written
			System.arraycopy(ba.toByteArray(), 1, data, offset, length);
		} catch (Exception e)
		{
			System.out.println(e.toString());
			return -1;
		}
		return offset + length;
	}
	
	/**
	 * Encodes value with the platform default charset, so the prefix counts bytes, not chars:
	 * "abc" at offset 0 writes 00 00 00 03 61 62 63 and returns 7. A null value throws inside the
	 * try and gives -1.
	 */
	public int TEDataPutBlock(byte[] data, int offset, String value, int maxlen, int datalen)
	{
		if (data == null) {
			return -2;
		}
		try {
			byte[] tmpValue = value.getBytes();

			int tmpMaxlen = tmpValue.length;
			// 4-byte length prefix followed by the bytes
			int send_next = offset + tmpMaxlen + 4;

			if (send_next > data.length) {
				return -1;
			} else {
				// The prefix's bound is already covered by the send_next check, so this call's
				// return value is not needed.
				TEDataPutInt(data, offset, tmpMaxlen, data.length);
				System.arraycopy(tmpValue, 0, data, offset + 4, tmpValue.length);
			}

			return send_next;
		} catch (Exception e) {
			System.out.println(e.toString());
			return -1;
		}
	}
	
	/**
	 * Returns -1 for a null array and -2 when fewer than 2 bytes remain at the cursor; both are
	 * also valid decoded shorts, so these values alone do not prove failure. With a 10-byte array,
	 * cursor 8 reads data[8..9] and leaves the cursor at 10, while cursor 9 returns -2 without
	 * moving it.
	 */
	public short TEDataGetShort(byte[] data, int offset)
	{
		try
		{
			short temp;
			if (data == null)
			{
				return -1;
			} else
			{
				if (offset >= 0)
				{
					inOffSet = offset;
				}
			}

			if (inOffSet >= data.length - 1)
			{
				return -2;
			}
			ByteArrayInputStream ba = new ByteArrayInputStream(data, inOffSet, 2);
			DataInputStream in = new DataInputStream(ba);
			temp = in.readShort();
			inOffSet = inOffSet + 2;
			return temp;

		} catch (Exception err)
		{
			System.out.println(err.toString());
			return -1;
		}
	}

	/**
	 * The length - 3 test admits a read only when inOffSet + 4 <= data.length: for 10 bytes,
	 * cursor 6 reads 6..9 and cursor 7 returns -2. The error returns -1 and -2 are also ordinary
	 * int values.
	 */
	public int TEDataGetInt(byte[] data, int offset)
	{
		try
		{
			int temp;
			if (data == null)
			{
				return -1;
			} else
			{
				if (offset >= 0)
				{
					inOffSet = offset;
				}
			}

			if (inOffSet >= data.length - 3)
			{
				return -2;
			}
			ByteArrayInputStream ba = new ByteArrayInputStream(data, inOffSet, 4);
			DataInputStream in = new DataInputStream(ba);
			temp = in.readInt();
			inOffSet = inOffSet + 4;
			return temp;

		} catch (Exception err)
		{
			System.out.println(err.toString());
			return -1;
		}
	}

	/**
	 * Zero-extends 4 bytes, so the result lies in 0 to 4294967295: FF FF FF FF gives 4294967295,
	 * not -1. Because a decoded value is never negative, the returns -3 (null array), -2 (fewer
	 * than 4 bytes left) and -1 (exception) can be told apart from data.
	 */
	public long TEDataGetLong(byte[] data, int offset)
	{
		try
		{
			long temp;
			if (data == null)
			{
				return -3;
			} else
			{
				if (offset >= 0)
				{
					inOffSet = offset;
				}
			}
			if (inOffSet >= data.length - 3)
			{
				return -2;
			} else
			{
				// 4 bytes on the wire, widened to a long
				byte[] tmpdata = new byte[8];
				tmpdata[0] = 0;
				tmpdata[1] = 0;
				tmpdata[2] = 0;
				tmpdata[3] = 0;
				tmpdata[4] = data[inOffSet];
				tmpdata[5] = data[inOffSet + 1];
				tmpdata[6] = data[inOffSet + 2];
				tmpdata[7] = data[inOffSet + 3];

				ByteArrayInputStream bt = new ByteArrayInputStream(tmpdata, 0, 8);
				DataInputStream din = new DataInputStream(bt);
				temp = din.readLong();
			}
			inOffSet = inOffSet + 4;

			return temp;
		} catch (Exception err)
		{
			System.out.println(err.toString());
			return -1;
		}
	}
	
	/**
	 * Needs 8 bytes from the cursor; 00 00 00 00 00 00 01 00 reads as 256. A null array gives -3
	 * and a short one gives -2.
	 */
	public long TEDataGetLongLong(byte[] data, int offset)
	{
		try
		{
			long temp;
			if (data == null)
			{
				return -3;
			} else
			{
				if (offset >= 0)
				{
					inOffSet = offset;
				}
			}
			if (inOffSet >= data.length - 7)
			{
				return -2;
			} else
			{
				byte[] tmpdata = new byte[8];
				tmpdata[0] = data[inOffSet];
				tmpdata[1] = data[inOffSet + 1];
				tmpdata[2] = data[inOffSet + 2];
				tmpdata[3] = data[inOffSet + 3];
				tmpdata[4] = data[inOffSet + 4];
				tmpdata[5] = data[inOffSet + 5];
				tmpdata[6] = data[inOffSet + 6];
				tmpdata[7] = data[inOffSet + 7];

				ByteArrayInputStream bt = new ByteArrayInputStream(tmpdata, 0, 8);
				DataInputStream din = new DataInputStream(bt);
				temp = din.readLong();
			}
			inOffSet = inOffSet + 8;

			return temp;
		} catch (Exception err)
		{
			System.out.println(err.toString());
			return -1;
		}
	}

	/**
	 * Returns -3.0f for null and -2.0f when fewer than 4 bytes remain; both are also valid floats.
	 */
	public float TEDataGetFloat(byte[] data, int offset)
	{
		try
		{
			float temp;
			if (data == null)
			{
				return -3.0f;
			} else
			{
				if (offset >= 0)
				{
					inOffSet = offset;
				}
			}

			if (inOffSet >= data.length - 3)
			{
				return -2.0f;
			} else
			{
				ByteArrayInputStream ba = new ByteArrayInputStream(data, inOffSet, 4);
				DataInputStream in = new DataInputStream(ba);
				temp = in.readFloat();
			}
			inOffSet = inOffSet + 4;
			return temp;

		} catch (Exception err)
		{
			System.out.println(err.toString());
			return -1.0f;
		}
	}
	
	public double TEDataGetDouble(byte[] data, int offset)
	{
		try
		{
			double temp;
			if (data == null)
			{
				return -3.0;
			} else
			{
				if (offset >= 0)
				{
					inOffSet = offset;
				}
			}

			if (inOffSet >= data.length - 7)
			{
				return -2.0;
			} else
			{
				ByteArrayInputStream ba = new ByteArrayInputStream(data, inOffSet, 8);
				DataInputStream in = new DataInputStream(ba);
				temp = in.readDouble();
			}
			inOffSet = inOffSet + 8;
			return temp;

		} catch (Exception err)
		{
			System.out.println(err.toString());
			return -1.0;
		}
	}

	/**
	 * Unlike the other readers this has no length check: a cursor at or past the end makes
	 * data[inOffSet] throw, which is caught and yields ' ' with the cursor unchanged, the same
	 * value returned for a null array.
	 */
	public char TEDataGetChar(byte[] data, int offset)
	{
		try
		{
			char temp;
			if (data == null)
			{
				return ' ';
			} else
			{
				if (offset >= 0)
				{
					inOffSet = offset;
				}
			}

			// A zero high byte zero-extends the data byte, so 0xE9 reads as char 0x00E9 rather
			// than a sign-extended value.
			byte[] tmpdata = new byte[2];
			tmpdata[0] = 0;
			tmpdata[1] = data[inOffSet];

			ByteArrayInputStream bt = new ByteArrayInputStream(tmpdata, 0, 2);
			DataInputStream din = new DataInputStream(bt);
			temp = din.readChar();

			inOffSet = inOffSet + 1;

			return temp;
		} catch (Exception err)
		{
			System.out.println(err.toString());
			return ' ';
		}
	}

	/**
	 * Reads the layout TEDataPutBlock writes: a 4-byte length prefix, then that many bytes decoded
	 * with the platform default charset. If the prefix cannot be read, TEDataGetInt returns -2,
	 * the negative length makes new String throw, and null comes back. If the prefix exceeds what
	 * remains, null also comes back, but the cursor has already moved past the prefix.
	 */
	public String TEDataGetBlock(byte[] data, int offset, int maxlen)
	{
		try
		{
			if (data == null)
			{
				return null;
			} else
			{
				if (offset >= 0)
				{
					inOffSet = offset;
				}
			}

			// Offset -1 keeps the cursor set above, and TEDataGetInt advances it by 4, so the
			// String starts right after the prefix.
			int tmplen = TEDataGetInt(data, -1);
			String tmpdata = new String(data, inOffSet, tmplen);
			inOffSet += tmplen;
			return tmpdata;
		} catch (Exception err)
		{
			System.out.println("TEDataGetBlock error :" + err.toString());
			return null;
		}
	}

	/**
	 * Writes value's bytes into a field of width datalen and returns offset + datalen, not the
	 * count written: "ab" with datalen 8 at offset 0 writes 2 bytes, returns 8 and leaves
	 * data[2..7] as they were. The bound check uses the value's length, not datalen, and nothing
	 * limits the copy to datalen.
	 */
	public int TEPutFixBlock(byte[] data, int offset, String value, int datalen)
	{
		try {
			if (data == null) {
				return -2;
			}

			byte[] tmpValue = value.getBytes();

			if (offset + tmpValue.length <= data.length)
			{
				System.arraycopy(tmpValue, 0, data, offset, tmpValue.length);
			} else
			{
				return -1;
			}

			return offset + datalen;
		} catch (Exception e) {
			System.out.println(e.toString());
			return -1;
		}
	}

	/**
	 * Reads exactly len bytes at the cursor as a default-charset string, with nothing trimmed. The
	 * test admits a read only when inOffSet + len <= data.length: for 10 bytes and len 4, cursor 6
	 * reads 6..9 and cursor 7 returns null. A len of 0 returns an empty string without moving the
	 * cursor.
	 */
	public String TEGetFixBlock(byte[] data, int offset, int len)
	{
		try
		{
			if (data == null)
			{
				return null;
			} else
			{
				if (offset >= 0)
				{
					inOffSet = offset;
				}
			}

			if (inOffSet >= data.length - len + 1)
			{
				return null;
			}
			String tmpdata = new String(data, inOffSet, len);
			inOffSet += len;
			return tmpdata;
		} catch (Exception err)
		{
			System.out.println("TEDataGetBlock error :" + err.toString());
			return null;
		}
	}
	
	/**
	 * Shows where the last read ended, so a caller can resume with an explicit offset after other
	 * reads have moved the shared cursor.
	 */
	public int TEGetCurtOffset()
	{
		return inOffSet;
	}
}
