/*
 * Packs typed values into a byte array at running offsets with DataHandle and reads them back,
 * then checks that each buffer the handle holds is given out only once. Each put takes a start
 * offset and returns the offset just past what it wrote, so calls chain. A get with offset -1 goes
 * on from the offset the handle tracks, which TEGetCurtOffset reports. Puts return -1 when the
 * value would pass the limit and -2 for a null array; gets return -2 past the end and -1 for a
 * null array.
 */
package welleto;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataHandleTest
{
	@Test
	public void fieldsPackedInARowReadBackInARow()
	{
		DataHandle h = new DataHandle();
		// Sizes in put order: short 2, int 4, long long 8, float 4, double 8, char 1, block "abc"
		// as a 4-byte length plus 3 bytes, fixed block 5, long 4, for 43 bytes in all.
		byte[] d = new byte[2 + 4 + 8 + 4 + 8 + 1 + 4 + 3 + 5 + 4];
		int o = h.TEDataPutShort(d, 0, (short) 7, d.length);
		o = h.TEDataPutInt(d, o, -5, d.length);
		o = h.TEDataPutLongLong(d, o, 1L << 40, d.length);
		o = h.TEDataPutFloat(d, o, 1.5f, d.length);
		o = h.TEDataPutDouble(d, o, -2.25, d.length);
		o = h.TEDataPutChar(d, o, 'A', d.length);
		// 20 is only an upper bound, so just the 4-byte length and the 3 bytes of "abc" are
		// written.
		o = h.TEDataPutBlock(d, o, "abc", 20, d.length);
		// Takes no limit argument and writes exactly 5 bytes, with no length in front.
		o = h.TEPutFixBlock(d, o, "fixed", 5);
		o = h.TEDataPutLong(d, o, 123456L, d.length);
		assertEquals(d.length, o);
		// o - 3 is 40 and an int needs 4 bytes, so it would end at 44, past the limit of 43.
		assertEquals(-1, h.TEDataPutInt(d, o - 3, 1, d.length));
		// At 38 the block needs 4 + 6 = 10 bytes, ending at 48, so it does not fit.
		assertEquals(-1, h.TEDataPutBlock(d, o - 5, "abcdef", 20, d.length));
		assertEquals(-2, h.TEDataPutShort(null, 0, (short) 1, 0));

		assertEquals(7, h.TEDataGetShort(d, 0));
		// Offset -1 goes on from 2, where the short read left the handle.
		assertEquals(-5, h.TEDataGetInt(d, -1));
		assertEquals(1L << 40, h.TEDataGetLongLong(d, -1));
		assertEquals(1.5f, h.TEDataGetFloat(d, -1), 0);
		assertEquals(-2.25, h.TEDataGetDouble(d, -1), 0);
		assertEquals('A', h.TEDataGetChar(d, -1));
		assertEquals("abc", h.TEDataGetBlock(d, -1, 20));
		assertEquals("fixed", h.TEGetFixBlock(d, -1, 5));
		assertEquals(123456L, h.TEDataGetLong(d, -1));
		assertEquals(d.length, h.TEGetCurtOffset());
		// The tracked offset is now 43 with nothing left, so the read returns -2.
		assertEquals(-2, h.TEDataGetInt(d, -1));
		assertEquals(-1, h.TEDataGetInt(null, 0));
	}

	@Test
	public void eachBufferIsHandedOverOnce()
	{
		DataHandle h = new DataHandle();
		byte[] b = { 1, 2, 3 };
		h.SetSendData(b);
		byte[] two = new byte[2];
		assertEquals(0, h.GetSendData(two));
		assertArrayEquals(new byte[] { 1, 2 }, two);
		assertEquals(-1, h.GetSendData(two));
		h.SetSendFile(b);
		byte[] f = new byte[3];
		assertEquals(0, h.GetSendFile(f));
		assertArrayEquals(b, f);
		assertEquals(-1, h.GetSendFile(f));
		h.SetRecvData(b);
		assertArrayEquals(b, h.GetRecvData());
		// Receive and pack getters return the array itself, and null once it has been taken.
		assertNull(h.GetRecvData());
		h.SetRecvFile(b);
		assertArrayEquals(b, h.GetRecvFile());
		assertNull(h.GetRecvFile());
		h.SetPackData(b);
		assertArrayEquals(b, h.GetPackData());
		assertNull(h.GetPackData());
	}
}
