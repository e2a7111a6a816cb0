/*
 * Opens a fresh browser window on the event thread before each test, and disconnects and disposes
 * it after. Each test drives the window as a user would. connect picks File > Settings..., fills
 * the dialog's address field and mode button and presses OK. search fills the address text area
 * and clicks a menu item, and clickRow sends a mouse click to a table row. find, a depth-first
 * walk of the component tree, underlies all of these and is also used by ActiveSearchTest.
 */
package obbebex.client;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obbebex.tables.AmbigTable;
import obbebex.tables.BrowseTable;

/**
 * The browser window against the stand-in server, driven through its own menus, dialog and
 * tables (needs a display; Xvfb will do).
 */
public class JMCDBrowserTest extends StandInServerTest {

	JMCDBrowser browser;

	@Before
	public void openBrowser() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				browser = new JMCDBrowser();
				browser.show();
			}
		});
	}

	@After
	public void closeBrowser() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				browser.disconnect();
				browser.dispose();
			}
		});
	}

	static Component find(Container parent, Class type, String text) {
		// A JMenu keeps its items in its popup, so getMenuComponents is walked instead of
		// getComponents, which lets find reach items under the menu bar.
		Component[] children = (parent instanceof JMenu) ? ((JMenu) parent).getMenuComponents() : parent.getComponents();
		for (int i = 0; i < children.length; i++) {
			// A non-null text is compared through an AbstractButton cast, so text may be given
			// only when type is a button type. With null, the first component of the type in
			// depth-first order wins.
			if (type.isInstance(children[i]) && (text == null || text.equals(((AbstractButton) children[i]).getText())))
				return children[i];
			if (children[i] instanceof Container) {
				Component found = find((Container) children[i], type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Fills and confirms the settings dialog that File > Settings... opens.
	 */
	void connect(final String address, final String mode) throws Exception {
		// invokeLater lets the test thread go on to look for the settings dialog without waiting
		// for the menu item's click to finish.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JMenuItem) find(browser.getJMenuBar(), JMenuItem.class, "Settings...")).doClick();
			}
		});
		JDialog dialog = null;
		// Polls the browser's owned windows up to 100 times, 50 ms apart, and the last showing
		// JDialog in a pass is kept. If none shows, settings stays null and the finds below fail.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			Window[] owned = browser.getOwnedWindows();
			for (int j = 0; j < owned.length; j++)
				if (owned[j].isShowing() && owned[j] instanceof JDialog)
					dialog = (JDialog) owned[j];
		}
		final JDialog settings = dialog;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextField) find(settings, JTextField.class, null)).setText(address);
				((AbstractButton) find(settings, AbstractButton.class, mode)).setSelected(true);
				((AbstractButton) find(settings, AbstractButton.class, "OK")).doClick();
			}
		});
	}

	void search(final String address, final String item) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextArea) find(browser.getContentPane(), JTextArea.class, null)).setText(address);
				((JMenuItem) find(browser.getJMenuBar(), JMenuItem.class, item)).doClick();
			}
		});
	}

	static void clickRow(final JTable table, final int row) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Rectangle cell = table.getCellRect(row, 0, true);
				// Sends only a MOUSE_CLICKED event: one left-button click, two pixels inside the
				// corner of the row's cell in column 0, with no press or release.
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
						cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	JTable table(Class type) {
		return (JTable) find(browser.getContentPane(), type, null);
	}

	@Test
	public void crossMatchAndPickAnAmbiguity() throws Exception {
		connect("localhost:" + server.poolManagerPort(), "Connectionless");
		search("station road ashcombe", "Cross-Match");
		JTable ambig = table(AmbigTable.class);
		assertEquals(2, ambig.getRowCount());
		assertEquals(" Lower Ashcombe", ambig.getValueAt(1, 0));

		clickRow(ambig, 1);
		JTable browse = table(BrowseTable.class);
		// Picking an ambiguity empties the pick table and shows the address in the browse table,
		// whose rows 3 and 10 carry the values checked.
		assertEquals(0, ambig.getRowCount());
		assertEquals(" 1", browse.getValueAt(3, 0));
		assertEquals(" AS2 5JK", browse.getValueAt(10, 0));
	}

	@Test
	public void webConnectionSearches() throws Exception {
		// The web connection mode is pointed at the HTTP port, not at the pool manager port.
		connect("localhost:" + server.httpPort(), "Web connection");
		search("mill lane", "Cross-Match");
		JTable ambig = table(AmbigTable.class);
		assertEquals(" Wexbury", ambig.getValueAt(0, 0));
		assertEquals(" Ashcombe", ambig.getValueAt(1, 0));

		clickRow(ambig, 1);
		assertEquals(" AS2 5JL", table(BrowseTable.class).getValueAt(10, 0));
	}

	@Test
	public void emptyAddressFindsNothing() throws Exception {
		connect("localhost:" + server.poolManagerPort(), "Connectionless");
		search("", "Cross-Match");
		// The status bar is taken to be the content pane's second component, and its first JLabel
		// holds the message.
		Container statusBar = (Container) browser.getContentPane().getComponent(1);
		assertEquals("No address found", ((JLabel) find(statusBar, JLabel.class, null)).getText());
	}

	@Test
	public void searchWithoutConnection() throws Exception {
		// No connect call comes first, yet the search reports the same status as an empty address
		// does.
		search("mill lane", "Cross-Match");
		Container statusBar = (Container) browser.getContentPane().getComponent(1);
		assertEquals("No address found", ((JLabel) find(statusBar, JLabel.class, null)).getText());
	}

	@Test
	public void undoRevertsAnEdit() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTextArea text = (JTextArea) find(browser.getContentPane(), JTextArea.class, null);
				text.setText("mill lane");
				// One Undo drops only the appended text, so append counts as an edit of its own,
				// apart from setText.
				text.append(", wexbury");
				((JMenuItem) find(browser.getJMenuBar(), JMenuItem.class, "Undo")).doClick();
				assertEquals("mill lane", text.getText());
			}
		});
	}
}
