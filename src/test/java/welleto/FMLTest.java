/*
 * Tests the FML field buffer. Values are kept as numbered lines under a field id and can be added,
 * set, deleted, read and counted inside a buffer of fixed capacity. Fields then go through a pack
 * and unpack round trip using a DataHandle's pack data. Each call returns 0 or one of FML's named
 * error codes.
 */
package welleto;

import static org.junit.Assert.*;

import org.junit.Test;

public class FMLTest
{
	@Test
	public void linesAreAddedSetDeletedAndCounted()
	{
		FML f = new FML();
		// No buffer has been allocated yet, so even a valid add is refused.
		assertEquals(FML.E_INVALID_PARA, f.TE_tpFldAdd(1, "x"));
		assertEquals(0, f.TE_tpalloc(64));
		assertEquals(0, f.TE_tpFldAdd(1, "a"));
		assertEquals(0, f.TE_tpFldAdd(1, "b"));
		assertEquals(0, f.TE_tpFldSet(1, 2, "c"));
		assertEquals(0, f.TE_tpFldSet(1, 0, "A"));
		assertEquals(FML.E_FLD_NOT_EXIST, f.TE_tpFldSet(1, 4, "e"));
		assertEquals(FML.E_INVALID_FLDID, f.TE_tpFldAdd(0, "x"));
		// Object is not one of the value types a field can hold.
		assertEquals(FML.E_INVALID_FLDTYPE, f.TE_tpFldAdd(2, new Object()));
		assertEquals(FML.E_VALUE_IS_NULL, f.TE_tpFldAdd(2, null));
		assertEquals(3, f.TE_tpGetLineCount(1));
		assertEquals(0, f.TE_tpFldDel(1, 1));
		assertEquals(FML.E_FLD_NOT_EXIST, f.TE_tpFldDel(1, 2));
		assertEquals("A", f.TE_tpFldGet(1, 0));
		assertEquals("c", f.TE_tpFldGet(1, 1));
		assertNull(f.TE_tpFldGet(1, 2));
		assertEquals(2, f.TE_tpGetLineCount(1));

		assertEquals(0, f.TE_tpSetIndexLineOccurBuket(1));
		assertEquals(FML.E_NOSPACE_ININDEX, f.TE_tpIndex(1));
		// The lines already stored leave less than 64 free bytes in the 64-byte buffer.
		assertEquals(FML.E_NOSPACE_IN_FB, f.TE_tpFldAdd(2, new byte[64]));
		// realloc can only grow the buffer; after growing to 200 the same 64-byte value fits.
		assertEquals(FML.E_REALLOC_SMALLER, f.TE_tprealloc(10));
		assertEquals(0, f.TE_tprealloc(200));
		assertEquals(200, f.TE_tpGetTotalLen());
		assertEquals(0, f.TE_tpFldAdd(2, new byte[64]));
		// Empties the fields but keeps the buffer, so the count drops to 0.
		assertEquals(0, f.TE_tpUsrDataInit());
		assertEquals(0, f.TE_tpGetLineCount(1));
		// After free, fbfr is 0 and calls on the buffer give E_INVALID_PARA again.
		assertEquals(0, f.TE_tpfree());
		assertEquals(0, f.fbfr);
		assertEquals(FML.E_INVALID_PARA, f.TE_tpGetLineCount(1));
	}

	@Test
	public void packedFieldsUnpackOnTheOtherSide()
	{
		// One value of each type a field takes: Short, Long, Character, Float, Double, String,
		// byte[] and Integer, under ids 1 to 8 because id 0 is invalid.
		Object[] values = { (short) -3, 1L << 40, 'z', 1.5f, -2.25, "text", new byte[] { 1, 2 }, 99 };
		FML f = new FML();
		f.TE_tpalloc(1024);
		for (int i = 0; i < values.length; i++)
		{
			assertEquals(0, f.TE_tpFldAdd(i + 1, values[i]));
		}
		byte[] packed = f.TE_tpGetPackData();
		assertEquals(packed.length, f.TE_tpGetPackLen());

		DataHandle h = new DataHandle();
		FML g = new FML();
		g.TE_tpalloc(1024);
		// An empty handle, 3 bytes that are not FML data, and the packet cut short by one byte
		// each give their own error.
		assertEquals(FML.E_VALUE_IS_NULL, g.TE_tpGetRcvData(h));
		h.SetPackData(new byte[] { 1, 2, 3 });
		assertEquals(FML.E_NOT_FML_DATA, g.TE_tpGetRcvData(h));
		h.SetPackData(java.util.Arrays.copyOf(packed, packed.length - 1));
		assertEquals(FML.E_FML_DATA_UNCOMPLETED, g.TE_tpGetRcvData(h));
		h.SetPackData(packed);
		assertEquals(0, g.TE_tpGetRcvData(h));
		// The unpack length equals the bytes consumed, here the whole packet.
		assertEquals(packed.length, g.TE_tpGetUnpackLen());
		for (int i = 0; i < values.length; i++)
		{
			Object v = g.TE_tpFldGet(i + 1, 0);
			// Each value keeps its boxed class, so (short) -3 comes back as a Short, not an
			// Integer.
			assertEquals(values[i].getClass(), v.getClass());
			if (v instanceof byte[])
			{
				assertArrayEquals((byte[]) values[i], (byte[]) v);
			} else
			{
				assertEquals(values[i], v);
			}
		}
		assertEquals(0, g.TE_tpReleaseRcvData());
		assertNull(g.TE_tpFldGet(1, 0));
	}
}
