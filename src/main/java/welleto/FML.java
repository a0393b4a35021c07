/*
 * Declares native methods implemented in the TE_Adapter library, which the static initializer
 * loads when the class is first initialized, plus constants for field value types and negative
 * error codes. Every native method is an instance method, so it is called on an FML object;
 * TE_tpGetRcvData takes a DataHandle, the holder whose setters and one-shot flags store received
 * bytes and header fields.
 */
package welleto;

public class FML
{
	public long fbfr = 0;
	public int fbfr_len = 0;
	public int fmlFlag = 0;
	// value type
	public static final int INVALID_VALUE_TYPE = 0xff;

	/**
	 * Same value as E_FB_NOT_ALIGN, so which meaning a -1 has depends on the call returning it.
	 */
	public static final int PACK_INVALIDLEN = -1;

	/* field value type */
	public static final int FLD_SHORT = 0;
	/**
	 * Type codes run 0 to 7 with FLD_SHORT at 0; none equals INVALID_VALUE_TYPE, 0xff.
	 */
	public static final int FLD_LONG = 1;
	public static final int FLD_CHAR = 2;
	public static final int FLD_FLOAT = 3;
	public static final int FLD_DOUBLE = 4;
	public static final int FLD_STRING = 5;
	public static final int FLD_CARRAY = 6;
	public static final int FLD_INT = 7;

	/*error code */
	public static final int E_FB_NOT_ALIGN			= -1;
	/**
	 * Error codes run from -1 down to -27 without gaps, so any negative result in that range maps
	 * to exactly one name.
	 */
	public static final int E_INVALID_FLDID			= -2;
	public static final int E_VALUE_IS_NULL			= -3;
	public static final int E_INVALID_PARA			= -4;
	public static final int E_NOSPACE_IN_FB			= -5;
	public static final int E_FB_MALLOC_FAIL		= -6;
	public static final int E_INVALID_FLDTYPE		= -7;
	public static final int E_FLD_NOT_EXIST			= -8;
	public static final int E_LINE_NOT_EXIST		= -9;
	public static final int E_UNKNOWN_FLDNAME		= -10;
	public static final int E_NO_CNAME				= -11;
	public static final int E_REALLOC_SMALLER		= -12;
	public static final int E_NOT_FML_DATA			= -13;
	public static final int E_FML_DATA_UNCOMPLETED	= -14;
	public static final int E_NOSPACE_ININDEX		= -15;
	public static final int E_PUTFLD				= -16;
	public static final int E_GETFLD				= -17;
	public static final int E_SETFLD				= -18;
	public static final int E_DELFLD				= -19;
	public static final int E_GETHEADINFO			= -20;
	public static final int E_PUTHEADINFO			= -21;
	public static final int E_GETTYPELEN			= -22;
	public static final int E_GETBUKETSUFFIX		= -23;
	public static final int E_INDEXNODEISNULL		= -24;
	public static final int E_NOTFINDINDEXNODE		= -25;
	public static final int E_REGETINEXEFAIL		= -26;
	public static final int E_REINDEX         		= -27;

	/**
	 * System.loadLibrary searches java.library.path and throws UnsatisfiedLinkError when the
	 * library is absent, which fails initialization of FML. Unlike tongeasy, this always loads the
	 * TE_Adapter name, whatever the JVM's data model.
	 */
	static
	{
		System.loadLibrary("TE_Adapter");
	}

	public native int TE_tpalloc(int initialsize);

	public native int TE_tprealloc(int newsize);

	public native int TE_tpfree();

	public native int TE_tpUsrDataInit();

	public native int TE_tpFldSet(int fid, int seq, Object flddata);

	public native int TE_tpFldAdd(int fid, Object fldData);

	public native Object TE_tpFldGet(int fid, int seq);

	public native int TE_tpFldDel(int fid, int seq);

	public native int TE_tpGetLineCount(int fid);

	public native int TE_tpGetPackLen();

	public native int TE_tpGetUnpackLen();

	public native int TE_tpGetTotalLen();

	public native byte[] TE_tpGetPackData();
	
	public native int TE_tpGetRcvData(DataHandle rcvData);
	
	public native int TE_tpReleaseRcvData();
	
	public native int TE_tpSetIndexLineOccurBuket(int max_index_line);
	
	public native int TE_tpIndex(int fid);
	
	public native int TE_tpReInitTid(long mytid);
}
