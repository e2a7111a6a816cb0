/*
 * Runs McConnection.activeSearch on a background thread while the test thread finds and operates
 * the pick dialog it opens. activeSearch wraps the call in a FutureTask, shownDialog polls for the
 * dialog, and ambigTable and press reach its parts through JMCDBrowserTest.find. The future's
 * result is read only after Done or Cancel closes the dialog.
 */
package obbebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import obbebex.tables.AmbigTable;

/**
 * McConnection.activeSearch and its pick dialog against the stand-in server (needs a display;
 * Xvfb will do).
 */
public class ActiveSearchTest extends StandInServerTest {

	/**
	 * Runs an activeSearch in its own thread, since the dialog blocks it until Done or Cancel.
	 */
	static FutureTask activeSearch(final McConnection conn, final String address) {
		FutureTask search = new FutureTask(new Callable() {
			public Object call() {
				return conn.activeSearch(McConnection.CROSS_MATCH, new String[] { "ADDR" }, new String[] { "ADDR" },
						new String[] { address });
			}
		});
		// A plain thread is used, not the event thread, so the test thread stays free to drive the
		// dialog while the search waits on it.
		new Thread(search).start();
		return search;
	}

	static AmbigDialog shownDialog() throws Exception {
		// Tries up to 100 times, 50 ms apart, which is about five seconds, before the test fails
		// with no dialog.
		for (int i = 0; i < 100; i++) {
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length; j++)
				if (windows[j] instanceof AmbigDialog && windows[j].isShowing())
					return (AmbigDialog) windows[j];
			Thread.sleep(50);
		}
		throw new AssertionError("no pick dialog");
	}

	static JTable ambigTable(AmbigDialog dialog) {
		return (JTable) JMCDBrowserTest.find(dialog.getContentPane(), AmbigTable.class, null);
	}

	/**
	 * invokeAndWait returns only after doClick's listeners have run on the event thread, so the
	 * next assertion sees the dialog's new state.
	 */
	static void press(final AmbigDialog dialog, final String button) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((AbstractButton) JMCDBrowserTest.find(dialog.getContentPane(), AbstractButton.class, button)).doClick();
			}
		});
	}

	@Test
	public void pickBackDoneThenCancel() throws Exception {
		McConnection conn = new McConnection("localhost:" + server.poolManagerPort(), new String[] { "PAF" }, "test");
		FutureTask search = activeSearch(conn, "station road ashcombe");
		AmbigDialog dialog = shownDialog();
		JTable ambig = ambigTable(dialog);
		assertEquals(" Upper Ashcombe", ambig.getValueAt(0, 0));
		// Picking the first entry fills the table with three rows, and Back brings back the
		// two-row list shown before the pick.
		JMCDBrowserTest.clickRow(ambig, 0);
		assertEquals(3, ambig.getRowCount());
		press(dialog, "Back");
		assertEquals(2, ambig.getRowCount());
		press(dialog, "Done");
		// The ten-second limit turns a search that never returns into a TimeoutException instead
		// of a hung test.
		String[] row = (String[]) search.get(10, TimeUnit.SECONDS);
		assertEquals("Station Road, Ashcombe, Eastvale", row[0]);

		search = activeSearch(conn, "mill lane");
		dialog = shownDialog();
		assertEquals(" Wexbury", ambigTable(dialog).getValueAt(0, 0));
		// Cancel ends the second search, on the same connection, with a null result.
		press(dialog, "Cancel");
		assertNull(search.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void dialogWithoutConnection() throws Exception {
		new AmbigDialog((McConnection) null).dispose();
	}
}
