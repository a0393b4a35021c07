/*
 * Example: two packets, one packed with DataHandle and one an FML buffer, sent
 * in one transaction and received back. Run after `mvn -B test` with
 * java -Djava.library.path=target/lib -cp target/classes example/Example.java
 */
import welleto.DataHandle;
import welleto.FML;
import welleto.UPNODE_INFO;
import welleto.tongeasy;

public class Example
{
	public static void main(String[] args)
	{
		tongeasy te = new tongeasy();
		te.TE_SetThisEnv("TEHOMEPATH", "/tmp/tongeasy");
		te.TEAppInit();
		te.APIselfname = "example";
		UPNODE_INFO nodes = new UPNODE_INFO();
		nodes.UName[0] = "node1";
		long tid = te.TE_tpinit(0, 0, nodes);
		System.out.println("connected to " + te.APIcntname + " from " + te.TEHOMEPATH + ", context " + tid);

		DataHandle h = new DataHandle();
		// An int takes 4 bytes and a block takes a 4-byte length before its bytes, so this is 4 +
		// 4 + 5 = 13 bytes.
		byte[] data = new byte[4 + 4 + 5];
		// Each put returns the offset just past what it wrote, and the next put starts there.
		int offset = h.TEDataPutInt(data, 0, 42, data.length);
		h.TEDataPutBlock(data, offset, "hello", 5, data.length);
		FML fml = new FML();
		fml.TE_tpalloc(256);
		fml.TE_tpFldAdd(1, "account-7");
		fml.TE_tpFldAdd(2, 100.5);

		te.TE_tpbegin(0, 0, tid);
		te.TE_SetDest("server", tid);
		h.SetSendData(data);
		te.TE_tpcall("DATA", 0, h, tid);
		// The handle is reused: each SetSendData buffer is handed over only once.
		h.SetSendData(fml.TE_tpGetPackData());
		te.TE_tpcall("FML", 0, h, tid);
		// Packets in a transaction are delivered only after commit, so they are read back after
		// this line.
		System.out.println("commit: " + te.TE_tpcallRetExplain(te.TE_tpcommit(tid)));

		DataHandle r = new DataHandle();
		te.TE_GetTPMsg(r, tid);
		byte[] got = r.GetRecvData();
		System.out.println(r.GetSvcName() + " from " + r.GetSrc() + " to " + r.GetSnd() + ": "
				+ r.TEDataGetInt(got, 0) + ", " + r.TEDataGetBlock(got, -1, 5));
		te.TE_GetTPMsg(r, tid);
		FML in = new FML();
		in.TE_tpalloc(256);
		in.TE_tpGetRcvData(r);
		System.out.println(r.GetSvcName() + " from " + r.GetSrc() + " to " + r.GetSnd() + ": "
				+ in.TE_tpFldGet(1, 0) + ", " + in.TE_tpFldGet(2, 0));
		te.TE_tpterm(tid);
		te.TEAppTerm();
	}
}
