/*
 * Checks McConnection in its pool-manager modes against the test server's pool manager port. It
 * covers column, pool and field information, each search type, selecting from and focusing an
 * ambiguity list, stepping back, switching pools and modes, and the error codes failures leave.
 * Failing calls return null or false and leave the cause in errno. linkKeepsItsTimeout works on
 * SPD_Link directly, below McConnection.
 */
package obbebex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import obbebex.comms.SPD_Link;
import obbebex.comms.SPD_Packet;

/**
 * McConnection against the stand-in pool manager and search server (connection modes 0, 1, 2).
 */
public class SpdSearchTest extends StandInServerTest {

	/**
	 * The search helper returns values in this order, so r[0] is LISTCOUNT, r[1] LISTTYPE, r[2]
	 * AMBIGLIST, r[3] ADDR and r[4] SEARCHSTATUS.
	 */
	static final String[] SELECT = { "LISTCOUNT", "LISTTYPE", "AMBIGLIST", "ADDR", "SEARCHSTATUS" };

	static String host;

	@BeforeClass
	public static void setHost() {
		host = "localhost:" + server.poolManagerPort();
	}

	static String[] search(McConnection conn, int type, String where, String data) {
		return conn.search(type, SELECT, new String[] { where }, new String[] { data });
	}

	@Test
	public void columnsPoolAndFieldInfo() throws Exception {
		McConnection conn = new McConnection(host, "PAF", "test", McConnection.CONNECTIONLESS);
		assertTrue(Arrays.asList(conn.columns()).containsAll(Arrays.asList("ADDKEY", "ENAME", "APNORTH", "ADDR")));
		// With null, poolInfo gives the pool names. With a pool, it gives names and values in
		// turn, so info[0] is a name and info[1] its value.
		assertArrayEquals(new String[] { "PAF", "NEWBUILD" }, conn.poolInfo(null));
		String[] info = conn.poolInfo("PAF");
		assertEquals("ELEMCOUNT", info[0]);
		assertEquals("11", info[1]);
		assertArrayEquals(new String[] { "Street" }, conn.fieldInfo("STREET", McConnection.FLD_DESC));
		assertArrayEquals(new String[] { "16" }, conn.fieldInfo("APEAST", McConnection.FLD_SRC));

		// Failed information calls return null and leave the cause in errno: BADPOOL for an
		// unknown pool, BADARGS for an unknown field.
		assertNull(conn.poolInfo("NOSUCHPOOL"));
		assertEquals(McConnection.BADPOOL, conn.errno());
		assertNull(conn.fieldInfo("NOSUCHFIELD", McConnection.FLD_DESC));
		assertEquals(McConnection.BADARGS, conn.errno());
	}

	@Test
	public void crossMatchSelectFocusAndBack() throws Exception {
		McConnection conn = new McConnection(host, "PAF", "test", McConnection.CONNECTIONLESS);
		String[] r = conn.search(McConnection.CROSS_MATCH, new String[] { "ORGANISATION", "POSTCODE", "LISTCOUNT" },
				new String[] { "ADDR" }, new String[] { "brightwater bakery" });
		assertArrayEquals(new String[] { "Brightwater Bakery Ltd", "WX1 2AB", "0" }, r);

		r = search(conn, McConnection.CROSS_MATCH, "ADDR", "station road, ashcombe");
		assertEquals("2", r[0]);
		assertEquals("8", r[1]);
		// AMBIGLIST entries are separated by commas, each written as text;postcode. The postcode
		// may be empty, as it is for Upper Ashcombe here.
		assertEquals("Upper Ashcombe;,Lower Ashcombe;AS2 5JK", r[2]);

		// LISTITEM counts from 0, so 1 picks the second entry, Lower Ashcombe.
		r = search(conn, McConnection.SELECT, "LISTITEM", "1");
		assertEquals("1, Station Road, Lower Ashcombe, Ashcombe, Eastvale, AS2 5JK", r[3]);

		r = search(conn, McConnection.FOCUS, "LISTTYPE", "6");
		assertEquals("6", r[1]);
		assertEquals("Station Road;AS2 5JK,Mill Lane;AS2 5JL,High Street;AS2 5JM", r[2]);

		// backSearch undoes the focus and returns the address that was selected before it.
		r = conn.backSearch();
		assertEquals("1, Station Road, Lower Ashcombe, Ashcombe, Eastvale, AS2 5JK", r[3]);

		assertNull(search(conn, McConnection.CROSS_MATCH, "ADDR", "nowhere at all"));
		assertEquals(McConnection.BADQRY, conn.errno());
		// Empty select and query arrays are refused with BADARGS.
		assertNull(conn.search(McConnection.CROSS_MATCH, new String[0], new String[0], new String[0]));
		assertEquals(McConnection.BADARGS, conn.errno());
	}

	@Test
	public void failedFocusLeavesTheListToSelectFrom() throws Exception {
		McConnection conn = new McConnection(host, "PAF", "test", McConnection.CONNECTIONLESS);
		search(conn, McConnection.CROSS_MATCH, "ADDR", "station road, ashcombe");
		assertEquals("Station Road;,Mill Lane;AS2 5JL,High Street;AS2 5JM", search(conn, McConnection.FOCUS, "LISTTYPE", "6")[2]);
		// A focus to LISTTYPE 1 fails, yet the select after it still picks item 1, Mill Lane, from
		// the street list. A failed focus therefore keeps the list that came before it.
		assertNull(search(conn, McConnection.FOCUS, "LISTTYPE", "1"));
		assertEquals("2, Mill Lane, Lower Ashcombe, Ashcombe, Eastvale, AS2 5JL", search(conn, McConnection.SELECT, "LISTITEM", "1")[3]);
	}

	@Test
	public void otherSearchTypes() throws Exception {
		McConnection conn = new McConnection(host, "PAF", "test", McConnection.CONNECTIONLESS);
		assertEquals("4", search(conn, McConnection.POSTCODE_LOOKUP, "ADDR", "wx12ab")[1]);
		// BROWSE takes one criterion per field, here with leading spaces kept in two of the
		// values.
		assertEquals("9;WX1 3CD,11;WX1 3CD", conn.search(McConnection.BROWSE, SELECT,
				new String[] { "STREET", "POSTTOWN", "LOCALITY" }, new String[] { "MILL", " WEX", " " })[2]);
		assertEquals("Kiln Cottage, Kiln Yard, Station Road, Upper Ashcombe, Ashcombe, Eastvale, AS1 4GJ",
				search(conn, McConnection.QUICK_BROWSE, "ADDR", "kiln")[3]);
		assertEquals("0", search(conn, McConnection.COMPANY_SEARCH, "ADDR", "bakery")[0]);
		// COMPANY_SEARCH finds the bakery by name but returns null for a street name.
		assertNull(search(conn, McConnection.COMPANY_SEARCH, "ADDR", "high street"));
		assertEquals("Flat 1;WX1 3CD,Flat 2;WX1 3CD", search(conn, McConnection.HOUSE_SEARCH, "ADDR", "rosemary")[2]);
		assertEquals("Wexbury;WX1 3CD,Ashcombe;AS2 5JL", search(conn, McConnection.STREET_SEARCH, "ADDR", "mill")[2]);
		assertEquals("High Street;WX1 2AB,Mill Lane;WX1 3CD", search(conn, McConnection.POSTCODE_SEARCH, "ADDR", "WX1")[2]);
		assertEquals("The Old Forge, Church Road, Wexbury, Westshire, WX2 1EF",
				search(conn, McConnection.ADDR_KEY_LOOKUP, "ADDR", "10000008")[3]);
	}

	@Test
	public void connectionOrientedSearchAndSelect() throws Exception {
		// This connection's SELECT needs no SEARCHSTATUS; it picks from the list its own
		// cross-match left.
		McConnection conn = new McConnection(host, "PAF", "test");
		assertEquals("Flat 1;WX1 3CD,Flat 2;WX1 3CD", search(conn, McConnection.CROSS_MATCH, "ADDR", "rosemary house")[2]);
		assertEquals("Flat 2, Rosemary House, 9, Mill Lane, Wexbury, Westshire, WX1 3CD",
				search(conn, McConnection.SELECT, "LISTITEM", "1")[3]);
	}

	@Test
	public void statelessSelectSendsSearchStatus() throws Exception {
		McConnection conn = new McConnection(host, "PAF", "test", McConnection.STATELESS);
		// In STATELESS mode the list travels in SEARCHSTATUS: the value from one connection's
		// reply lets a separate connection select item 1.
		String status = search(conn, McConnection.CROSS_MATCH, "ADDR", "high street wexbury")[4];
		McConnection other = new McConnection(host, "PAF", "test", McConnection.STATELESS);
		String[] r = other.search(McConnection.SELECT, SELECT, new String[] { "SEARCHSTATUS", "LISTITEM" },
				new String[] { status, "1" });
		assertEquals("Brightwater Bakery Ltd, 3, High Street, Wexbury, Westshire, WX1 2AB", r[3]);
	}

	@Test
	public void nonAsciiValueComesBackWhole() throws Exception {
		McConnection conn = new McConnection(host, "PAF", "test", McConnection.CONNECTIONLESS);
		// The query holds a non-ASCII character, and the value in the reply must come back with it
		// intact.
		String[] r = conn.search(McConnection.CROSS_MATCH, new String[] { "BUILDINGNAME" }, new String[] { "ADDR" },
				new String[] { "château" });
		assertArrayEquals(new String[] { "Ch\u00e2teau Cottage" }, r);
	}

	@Test
	public void switchPoolAndSetMode() throws Exception {
		McConnection conn = new McConnection(host, "PAF", "test", McConnection.CONNECTIONLESS);
		assertTrue(conn.switchPool("NEWBUILD"));
		assertEquals("0", search(conn, McConnection.CROSS_MATCH, "ADDR", "quarry way")[0]);
		// switchPool accepts a String, an array or a Vector, and pools reports the pools last set.
		assertTrue(conn.switchPool(new String[] { "PAF", "NEWBUILD" }));
		assertTrue(conn.switchPool(new Vector(Arrays.asList(new String[] { "PAF" }))));
		assertArrayEquals(new String[] { "PAF" }, conn.pools());
		assertFalse(conn.switchPool("NOSUCHPOOL"));
		assertEquals(McConnection.BADPOOL, conn.errno());

		assertTrue(conn.setMode(McConnection.CONNORIENTED));
		assertEquals(McConnection.CONNORIENTED, conn.mode());
		assertEquals("0", search(conn, McConnection.CROSS_MATCH, "ADDR", "brightwater")[0]);
		// After setMode to CONNORIENTED, a single-pool search still works, but a two-pool switch
		// fails with MULTIPOOL.
		assertFalse(conn.switchPool(new String[] { "PAF", "NEWBUILD" }));
		assertEquals(McConnection.MULTIPOOL, conn.errno());

		// a pool manager that hangs up before it answers
		final ServerSocket hangsUp = new ServerSocket(0);
		// Port 0 gets a free port. The thread accepts one connection and shuts its output, so the
		// client reads end of stream before any reply, and switchPool fails with PMHUP.
		new Thread() {
			public void run() {
				try {
					hangsUp.accept().shutdownOutput();
				} catch (IOException e) {
				}
			}
		}.start();
		conn = new McConnection("localhost:" + hangsUp.getLocalPort(), "PAF", "test", McConnection.CONNECTIONLESS);
		assertFalse(conn.switchPool("NEWBUILD"));
		assertEquals(McConnection.PMHUP, conn.errno());
		hangsUp.close();
	}

	@Test
	public void linkKeepsItsTimeout() throws Exception {
		// The timeout given to the link's constructor, 5, must survive both a send and an explicit
		// connect.
		SPD_Link link = new SPD_Link("localhost", server.poolManagerPort(), 5);
		link.send(new SPD_Packet(SPD_Packet.MAKERPC, "PoolInfo", 5));
		assertEquals(5, link.getTimeout());
		link.connect(InetAddress.getByName("localhost"), server.poolManagerPort());
		assertEquals(5, link.getTimeout());
		link.disconnect();
	}

	@Test
	public void poolCriterionAndTwoPoolSearch() throws Exception {
		McConnection conn = new McConnection(host, "PAF", "test", McConnection.CONNECTIONLESS);
		// A POOL criterion limits the search to NEWBUILD and also leaves the connection on that
		// pool, as pools shows.
		String[] r = conn.search(McConnection.CROSS_MATCH, SELECT, new String[] { "ADDR", "POOL" },
				new String[] { "orchard close", "NEWBUILD" });
		assertEquals("1;WX2 9QR,2;WX2 9QR", r[2]);
		assertArrayEquals(new String[] { "NEWBUILD" }, conn.pools());

		conn = new McConnection(host, new String[] { "PAF", "NEWBUILD" }, "test");
		r = conn.search(McConnection.CROSS_MATCH, new String[] { "LISTTYPE", "AMBIGLIST" }, new String[] { "ADDR" },
				new String[] { "wexbury" });
		// With two pools, each selected field comes back once per pool, PAF's values first and
		// NEWBUILD's after, so two fields give four values.
		assertArrayEquals(new String[] { "6", "High Street;WX1 2AB,Mill Lane;WX1 3CD,Church Road;WX2 1EF", "4",
				"1;WX2 9QR,2;WX2 9QR" }, r);
		r = conn.search(McConnection.CROSS_MATCH, new String[] { "POSTCODE" }, new String[] { "ADDR" },
				new String[] { "orchard close" });
		// A pool without a value gives null in its slot, here PAF's POSTCODE.
		assertArrayEquals(new String[] { null, "WX2 9QR" }, r);
	}
}
