/*
 * Checks McConnection over HTTP, against the test server's HTTP port, in two modes. In the web
 * connection mode, search state goes back and forth in SEARCHSTATUS, and information calls fail
 * with BADQRY. In the on-demand mode, the host string also carries two connection codes, and
 * columns, pool and field information are answered.
 */
package obbebex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * McConnection against the stand-in web gateway (mode 3) and web service (mode 4).
 */
public class WebSearchTest extends StandInServerTest {

	static final String[] SELECT = { "LISTCOUNT", "LISTTYPE", "AMBIGLIST", "ADDR", "SEARCHSTATUS", "ENAME", "APEAST" };

	static String host;

	@BeforeClass
	public static void setHost() {
		host = "localhost:" + server.httpPort();
	}

	@Test
	public void webConnectionSearchSelectAndFocus() throws Exception {
		McConnection conn = new McConnection(host, "PAF", "test", McConnection.WEBCONNECTION);
		String[] r = conn.search(McConnection.CROSS_MATCH, SELECT, new String[] { "ADDR" },
				new String[] { "brightwater bakery" });
		// In this mode ADDR lines are joined by newlines, and an unambiguous match gives LISTTYPE
		// -1 with an empty AMBIGLIST.
		assertArrayEquals(new String[] { "0", "-1", "", "Brightwater Bakery Ltd\n3\nHigh Street\nWexbury\nWestshire\nWX1 2AB",
				"0.1", "B OKAFOR", "412310" }, r);

		r = conn.search(McConnection.CROSS_MATCH, SELECT, new String[] { "ADDR" }, new String[] { "station road ashcombe" });
		assertEquals("2", r[0]);
		assertEquals("8", r[1]);
		assertEquals("Upper Ashcombe;,Lower Ashcombe;AS2 5JK", r[2]);

		// The arguments are built before r is reassigned, so r[4] is the SEARCHSTATUS of the
		// cross-match reply.
		r = conn.search(McConnection.SELECT, SELECT, new String[] { "SEARCHSTATUS", "LISTITEM" }, new String[] { r[4], "1" });
		assertEquals("1\nStation Road\nLower Ashcombe\nAshcombe\nEastvale\nAS2 5JK", r[3]);

		r = conn.search(McConnection.FOCUS, SELECT, new String[] { "SEARCHSTATUS", "LISTTYPE" }, new String[] { r[4], "8" });
		assertEquals("Upper Ashcombe;,Lower Ashcombe;", r[2]);

		assertNull(conn.columns());
		assertEquals(McConnection.BADQRY, conn.errno());
		assertNull(conn.poolInfo(null));
		assertEquals(McConnection.BADQRY, conn.errno());
		assertNull(conn.fieldInfo("STREET", McConnection.FLD_DESC));
		assertEquals(McConnection.BADQRY, conn.errno());

		conn = new McConnection(host, "NEWBUILD", "test", McConnection.WEBCONNECTION);
		// A query and a reply containing an ampersand come back whole.
		assertArrayEquals(new String[] { "Shah & Sons" }, conn.search(McConnection.CROSS_MATCH,
				new String[] { "ORGANISATION" }, new String[] { "ADDR" }, new String[] { "shah & sons" }));
	}

	@Test
	public void onDemandInfoAndSearches() throws Exception {
		// The host string carries two codes after the port, cc1 and ac1.
		McConnection conn = new McConnection(host + ":cc1:ac1", "PAF", "test", McConnection.ONDEMAND);
		assertEquals(21, conn.columns().length);
		assertArrayEquals(new String[] { "Pool1", "PAF", "Pool2", "NEWBUILD" }, conn.poolInfo(null));
		assertEquals("ELEMCOUNT", conn.poolInfo("PAF")[0]);
		assertArrayEquals(new String[] { "8" }, conn.fieldInfo("MAILSORT", McConnection.FLD_SRC));
		// Unlike the pool-manager modes, an unknown field gives one empty string instead of null.
		assertArrayEquals(new String[] { "" }, conn.fieldInfo("NOSUCHFIELD", McConnection.FLD_DESC));

		String[] r = conn.search(McConnection.CROSS_MATCH, SELECT, new String[] { "ADDR" }, new String[] { "rosemary" });
		assertEquals("Flat 1;WX1 3CD,Flat 2;WX1 3CD", r[2]);
		// SELECT needs no SEARCHSTATUS here, and item 0 picks Flat 1, the first entry of the list.
		r = conn.search(McConnection.SELECT, SELECT, new String[] { "LISTITEM" }, new String[] { "0" });
		assertEquals("Flat 1, Rosemary House, 9, Mill Lane, Wexbury, Westshire, WX1 3CD", r[3]);
		r = conn.search(McConnection.FOCUS, SELECT, new String[] { "LISTTYPE" }, new String[] { "6" });
		assertEquals("High Street;WX1 2AB,Mill Lane;WX1 3CD,Church Road;WX2 1EF", r[2]);

		// Without the two codes, the constructor leaves BADARGS in errno instead of throwing.
		assertEquals(McConnection.BADARGS, new McConnection("localhost", "PAF", "test", McConnection.ONDEMAND).errno());

		// Binding to port 0 and closing at once leaves a port with nothing listening. The
		// constructor then throws IOException, so an on-demand connection reaches the service
		// while it is being built.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try {
			new McConnection("localhost:" + closed.getLocalPort() + ":cc1:ac1", "PAF", "test", McConnection.ONDEMAND);
			fail("connected to no web service");
		} catch (IOException e) {
			// the web service can't be reached
		}
	}
}
