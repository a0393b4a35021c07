/*
 * Tests tongeasy's session API. Covered are the paths built from TEHOMEPATH, connecting over a
 * node list, and transactions whose packets are held until commit and dropped on abort. Also
 * covered are branch messages read from their own queue, file attachments, and diagnostics. Each
 * test gets a context id from connect() and passes it to every later call, and TEAppTerm runs
 * after each test. A negative return means failure.
 */
package welleto;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class TongeasyTest
{
	/**
	 * JUnit 4 makes a new test object for each test method, so no test sees another's tongeasy.
	 */
	private tongeasy te = new tongeasy();

	private long connect()
	{
		UPNODE_INFO nodes = new UPNODE_INFO();
		// Only the second slot is filled, and the connected name becomes "node2"; an empty
		// UPNODE_INFO makes TE_tpinit fail.
		nodes.UName[1] = "node2";
		nodes.UIPAddr[1] = "127.0.0.1";
		te.APIselfname = "tester";
		return te.TE_tpinit(0, 0, nodes);
	}

	/**
	 * Wraps the data in a fresh DataHandle so each send has its own buffer.
	 */
	private int call(String optcode, int flags, byte[] data, long tid)
	{
		DataHandle h = new DataHandle();
		h.SetSendData(data);
		return te.TE_tpcall(optcode, flags, h, tid);
	}

	@After
	public void term()
	{
		te.TEAppTerm();
	}

	@Test
	public void startAndEnd()
	{
		assertEquals(0, te.TE_SetThisEnv("TEHOMEPATH", "/opt/te"));
		assertEquals(0, te.TEAppInit());
		assertEquals("/opt/te", te.TEHOMEPATH);
		// TEAppInit appends /bin, /etc, /file and /log to the TEHOMEPATH set just before.
		assertEquals("/opt/te/bin", te.BINPATH);
		assertEquals("/opt/te/etc", te.TESYSPATH);
		assertEquals("/opt/te/file", te.TEFILEPATH);
		assertEquals("/opt/te/log", te.TELOGPATH);
		assertTrue(te.TE_tpinit(0, 0, null) < 0);
		assertTrue(te.TE_tpinit(0, 0, new UPNODE_INFO()) < 0);
		long tid = connect();
		assertTrue(tid > 0);
		assertEquals("node2", te.APIcntname);
		assertEquals(0, te.TE_tpreconn(tid, 3, 1, 0));
		DataHandle h = new DataHandle();
		assertEquals(0, te.TE_GetRemoteIPAddr(h, tid));
		assertEquals("127.0.0.1", h.GetRemoteIPAddr());
		assertEquals(0, te.TE_tpterm(tid));
		// Once terminated, the context id is rejected by both reconnect and terminate.
		assertTrue(te.TE_tpreconn(tid, 3, 1, 0) < 0);
		assertTrue(te.TE_tpterm(tid) < 0);
	}

	@Test
	public void packetsOfACommittedTransactionArriveAndAbortedOnesDoNot()
	{
		long tid = connect();
		DataHandle h = new DataHandle();
		// Before TE_tpbegin, with an empty handle, both a call and a commit fail.
		assertTrue(te.TE_tpcall("SVC", 0, h, tid) < 0);
		assertTrue(te.TE_tpcommit(tid) < 0);
		assertEquals(0, te.TE_tpbegin(0, 0, tid));
		assertEquals(0, te.TE_SetDest("server", tid));
		assertEquals(0, te.TE_SetKeyData("key1", tid));
		assertEquals(0, call("SVC1", 0, new byte[] { 1, 2, 3 }, tid));
		// CALLNOTRANS sends this packet outside the transaction, so it can be read at once while
		// SVC1 waits for the commit.
		assertEquals(0, call("NOTRANS", tongeasy.CALLNOTRANS, new byte[] { 9 }, tid));
		assertEquals(0, te.TE_GetTPMsg(h, tid));
		assertEquals("NOTRANS", h.GetSvcName());
		assertTrue(te.TE_GetTPMsg(h, tid) < 0);
		assertEquals(0, te.TE_tpcommit(tid));
		assertEquals(0, te.TE_GetTPMsg(h, tid));
		assertEquals("SVC1", h.GetSvcName());
		assertEquals("tester", h.GetSrc());
		assertEquals("server", h.GetSnd());
		assertEquals(tid, h.GetTID());
		// Packets not marked as branch messages carry sub id -1.
		assertEquals(-1, h.GetSubId());
		assertEquals(3, h.GetDataLen());
		assertEquals(0, h.GetFileNum());
		assertArrayEquals(new byte[] { 1, 2, 3 }, h.GetRecvData());
		assertArrayEquals(new byte[] { 1, 2, 3 }, h.GetPackData());

		assertEquals(0, te.TE_tpbegin(0, 0, tid));
		assertEquals(0, call("SVC2", 0, new byte[] { 4 }, tid));
		// Abort drops SVC2; a second abort fails because no transaction is open any more.
		assertEquals(0, te.TE_tpabort(tid));
		assertTrue(te.TE_tpabort(tid) < 0);
		assertTrue(te.TE_GetTPMsg(h, tid) < 0);
	}

	@Test
	public void branchMessagesAreTakenApart()
	{
		long tid = connect();
		DataHandle h = new DataHandle();
		// The next call becomes a branch message with sub id 3 (4 for the A variant). Branch
		// messages are read only through TE_GetBranchMsg, in the order sent, and PLAIN arrives
		// without any transaction.
		assertEquals(0, te.TE_SetBranchMsg(3, 0, tid));
		assertEquals(0, call("BR", 0, new byte[] { 1 }, tid));
		assertEquals(0, te.TE_SetBranchMsgA(4, 0, tid));
		assertEquals(0, call("BRA", 0, new byte[] { 2 }, tid));
		assertEquals(0, call("PLAIN", 0, new byte[] { 3 }, tid));
		assertEquals(0, te.TE_GetTPMsg(h, tid));
		assertEquals("PLAIN", h.GetSvcName());
		assertTrue(te.TE_GetTPMsg(h, tid) < 0);
		assertEquals(0, te.TE_GetBranchMsg(h, tid));
		assertEquals(3, h.GetSubId());
		assertEquals(0, te.TE_GetBranchMsg(h, tid));
		assertEquals(4, h.GetSubId());
		assertTrue(te.TE_GetBranchMsg(h, tid) < 0);
	}

	@Test
	public void filesTravelWithAPacket()
	{
		long tid = connect();
		DataHandle h = new DataHandle();
		// Fails while the handle has no send file. Each later TE_SetFile attaches the handle's
		// current send file, so the packet carries 2 files, which TE_GetFile returns in order.
		assertTrue(te.TE_SetFile(h, tid) < 0);
		h.SetSendFile("a.txt".getBytes());
		assertEquals(0, te.TE_SetFile(h, tid));
		h.SetSendFile("b.txt".getBytes());
		assertEquals(0, te.TE_SetFile(h, tid));
		assertEquals(0, call("F", 0, new byte[] { 1 }, tid));
		assertEquals(0, te.TE_GetTPMsg(h, tid));
		assertEquals(2, h.GetFileNum());
		assertEquals(0, te.TE_GetFile(h, tid));
		assertArrayEquals("a.txt".getBytes(), h.GetRecvFile());
		assertEquals(0, te.TE_GetFile(h, tid));
		assertArrayEquals("b.txt".getBytes(), h.GetRecvFile());
		assertTrue(te.TE_GetFile(h, tid) < 0);
	}

	@Test
	public void environmentAndDiagnostics()
	{
		assertEquals(0, te.TE_SetThisEnv("WELLETO_TEST", "v1"));
		assertEquals("v1", te.GetEnv("WELLETO_TEST"));
		assertNull(te.GetEnv("WELLETO_UNSET"));
		assertEquals(ProcessHandle.current().pid(), te.GetPid());
		assertEquals(0, te.SetDebugLevel(0));
		// Known codes such as -5 get a real explanation; -99 gets text containing "unknown".
		assertFalse(te.TE_tpcallRetExplain(-5).contains("unknown"));
		assertTrue(te.TE_tpcallRetExplain(-99).contains("unknown"));
		// 12345 was never returned by TE_tpinit, so beginning a transaction on it fails.
		assertTrue(te.TE_tpbegin(0, 0, 12345) < 0);
	}
}
