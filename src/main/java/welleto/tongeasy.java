/*
 * Declares the native entry points of the TE_Adapter or TE_Adapter64 library, together with flag
 * bits and length constants. The static initializer picks the 64-bit library when the JVM reports
 * a 64-bit data model. TE_tpinit takes an UPNODE_INFO and returns a long, most other methods take
 * a long identifier, and several exchange data through a DataHandle argument.
 */
package welleto;

public class tongeasy
{
	public String APIselfname = new String();
	public String APIcntname = new String();
	/* 可执行档路径 */
	public String BINPATH = new String();
	/* 环境变量配置TEHOMEPATH指定值 */
	public String TEHOMEPATH = new String();
	/* 配置档配置值 */
	public String TESYSPATH = new String();
	/* 共享资源文件路径 */
	public String TEFILEPATH = new String();
	/* 日志路径 */
	public String TELOGPATH = new String();

	/**
	 * Each occupies its own bit, 16 to 19, so they can be combined with |; these are long
	 * constants, while the tpCall flags below are ints.
	 */
	public static final long TECOMPPKT = 0x10000L;
	public static final long TECOMPFILE = 0x20000L;
	public static final long TECRYPTPKT = 0x40000L;
	public static final long TECRYPTFILE = 0x80000L;

	/**
	 * TECVSSND and TECVSRCV fall inside the TECVSBIT mask 0xf0, so flags & TECVSBIT isolates them;
	 * SVR, CLI and DATA sit above that mask.
	 */
	public static final int TECVSSND = 0x10;
	public static final int TECVSRCV = 0x20;
	public static final int TECVSBIT = 0xf0;
	public static final int TECVSSVR = 0x100;
	public static final int TECVSCLI = 0x200;
	public static final int TECVSDATA = 0x400;
	/**
	 * 0x100 shifted left by 4 gives 0x1000, a bit no other TECVS constant uses.
	 */
	public static final int TENEEDNSFWD = ((TECVSSVR) << 4);
	public static final int PKTMAXLEN = 4096;
	public static final int FILEMAXLEN = 80;
	public static final int USERDATAMAXLEN = 4000;
	/**
	 * Equals the five slots in each UPNODE_INFO array.
	 */
	public static final int UPNODENUM = 5;
	public static final int PKTTYPELEN = 4;
	public static final int NODENAMELEN = 12;
	public static final int OPTCODELEN = 20;
	public static final int ECHOCODELEN = 2;
	public static final int TIDLEN = 6;
	public static final int SUBIDLEN = 4;
	public static final int DATETIMELEN = 10;
	public static final int APPTYPELEN = 4;
	public static final int DATALEN = 4;
	// ----------------tpCall  flags--------------
	public static final int TEBIGPKT = 0x10000;
	public static final int CALLNOTRANS = 0x20000;
	public static final int PKTNEEDANS = 0x40000;
	// -----------------tpCmt flags-----------------
	public static final int P_MST_NEEDACK = 0x10000;
	public static final int P_ACKNEEDACKANS = 0x20000;
	public static final int P_CMT_FAST = 0x400;
	// -----------------tpBeginflags----------
	public static final int PKTIS_XA = 0x40000;

	/**
	 * If sun.arch.data.model is not set, getProperty returns null and the equals call throws,
	 * failing class initialization. Either loadLibrary branch throws UnsatisfiedLinkError when the
	 * chosen library is not on java.library.path.
	 */
	static
	{
		if (System.getProperty("sun.arch.data.model").equals("64"))
		{
			System.loadLibrary("TE_Adapter64");
		} else
		{
			System.loadLibrary("TE_Adapter");
		}
	}

	public native long TE_tpinit(int DisStartNode, int RconnSecond, UPNODE_INFO nodes);

	public native int TE_tpbegin(int pktFlags, int apptype, long mytid);

	public native int TE_tpcall(String optcode, int pktFlags, DataHandle tpBuf, long tid);

	public native int TE_tpcommit(long tid);

	public native int TE_tpterm(long mytid);

	public native int TE_tpabort(long mytid);

	public native int TE_SetDest(String Dest, long mytid);

	public native int TE_SetKeyData(String keyValue, long mytid);

	public native int TE_SetBranchMsg(int Seqnum, int priority, long tid);

	public native int TE_SetBranchMsgA(int Seqnum, int priority, long tid);

	public native int TE_GetTPMsg(DataHandle tpBuf, long mytid);

	public native int TE_GetBranchMsg(DataHandle tpBuf, long mytid);

	public native int TE_GetFile(DataHandle tpBuf, long mytid);

	public native int TE_SetFile(DataHandle tpBuf, long mytid);

	public native int SetDebugLevel(int debugLevel);

	public native int TEAppInit();

	public native int TEAppTerm();

	public native int TE_GetRemoteIPAddr(DataHandle tpBuf, long mytid);

	public native int TE_SetThisEnv(String key, String value);

	public native String GetEnv(String key);

	public native long GetPid();
	
	public native String TE_tpcallRetExplain(int num);
	
	public native int TE_tpreconn(long mytid, int maxcount, int waittime, int flag);
}
