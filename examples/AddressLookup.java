/*
 * A short example of the client API. It looks an address up with activeSearch, which opens a
 * dialog to pick from when the address is ambiguous, and prints the fields of the address found
 * or picked, or the error.
 *
 * After "mvn package", with the server running, from the project root:
 *   java -cp target/classes examples/AddressLookup.java localhost PAF "rosemary house, wexbury"
 */
import obbebex.client.McConnection;

public class AddressLookup {

	public static void main(String[] args) throws Exception {
		String host = args[0];
		String pool = args[1];
		String address = args[2];
		String[] select = { "ADDR", "POSTCODE", "ADDKEY" };

		// A connectionless link, so the pick dialog can also step Back
		McConnection conn = new McConnection(host, new String[] { pool }, "AddressLookup");
		String[] row = conn.activeSearch(McConnection.CROSS_MATCH, select, new String[] { "ADDR" },
				new String[] { address });

		if (row == null) {
			System.out.println("No address (" + conn.errno() + ": " + conn.strerror(conn.errno()) + ")");
		} else {
			for (int i = 0; i < select.length; i++)
				System.out.println(select[i] + ": " + row[i]);
		}
		conn.disconnect();
		// The pick dialog's event thread would keep the program running
		System.exit(0);
	}
}
