package stubs;

import obbebex.comms.SPD_Packet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the address server that the client talks to, which can't be had here: the pool
 * manager and the search server (SPD packets over TCP, connection modes 0, 1 and 2), and on one
 * HTTP port the web gateway mcxquery.exe (mode 3) and the web service (mode 4). It does real
 * lookups on the small made-up address file beside it, stubs/addresses.txt. It is no part of the
 * client.
 * <p>
 * Start it from the project root, after <code>mvn package</code>:
 * <code>java -cp target/classes stubs/AddressServer.java [poolManagerPort [httpPort]]</code>; the
 * pool manager listens on 27920 and HTTP on 8090 unless ports are given.
 */
public class AddressServer {

	/**
	 * Address elements by index, which is also the type of a list of their values. Type 10 lists
	 * whole addresses.
	 */
	static final String[] ELEMENTS = { "ENAME", "ORGANISATION", "SUBBUILDING", "BUILDINGNAME", "BUILDINGNUMBER",
			"DEPSTREET", "STREET", "DEPLOCALITY", "LOCALITY", "POSTTOWN" };

	static final int WHOLE_ADDRESSES = 10;

	/**
	 * The fields that make up ADDR, in order; also the ELEMENTS that PoolInfo reports.
	 */
	static final String[] ADDR_FIELDS = { "ORGANISATION", "SUBBUILDING", "BUILDINGNAME", "BUILDINGNUMBER",
			"DEPSTREET", "STREET", "DEPLOCALITY", "LOCALITY", "POSTTOWN", "COUNTY", "POSTCODE" };

	static final String[] HOUSE_FIELDS = { "SUBBUILDING", "BUILDINGNAME", "BUILDINGNUMBER" };

	static final String[] STREET_FIELDS = { "DEPSTREET", "STREET" };

	static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * All field names in the file's order, the stored ones first.
	 */
	private String[] fields;

	/**
	 * The names of the fields that each address holds.
	 */
	private String[] stored;

	private Hashtable descriptions = new Hashtable();

	private Hashtable sources = new Hashtable();

	/**
	 * Pool names in the order they first appear.
	 */
	private Vector pools = new Vector();

	private String[] rowPools;

	/**
	 * One array of stored field values per address.
	 */
	private String[][] rows;

	private ServerSocket poolManager;

	private ServerSocket searchServer;

	private HttpServer http;

	/**
	 * The web service's search states: per pair of codes cc and ac, a state per pool.
	 */
	private Hashtable webSessions = new Hashtable();

	/**
	 * Result state: a list type (-1 for none) and the candidate addresses, as row indexes in data
	 * order.
	 */
	static class State {
		int listType;
		int[] rows;

		State(int listType, int[] rows) {
			this.listType = listType;
			this.rows = rows;
		}
	}

	public AddressServer(String dataFile) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), UTF8));
		Vector names = new Vector();
		Vector values = new Vector();
		Vector owners = new Vector();
		String line;

		while ((line = in.readLine()) != null) {
			String[] cols = line.split("\t", -1);
			if (line.startsWith("#") || line.length() == 0)
				continue;
			if (cols[0].equals("FIELD")) {
				names.add(cols[1]);
				descriptions.put(cols[1], cols[2]);
				sources.put(cols[1], cols[3]);
			} else {
				if (!pools.contains(cols[0]))
					pools.add(cols[0]);
				owners.add(cols[0]);
				String[] row = new String[cols.length - 1];
				System.arraycopy(cols, 1, row, 0, row.length);
				values.add(row);
			}
		}
		in.close();
		fields = (String[]) names.toArray(new String[0]);
		rowPools = (String[]) owners.toArray(new String[0]);
		rows = (String[][]) values.toArray(new String[0][]);
		stored = new String[rows[0].length];
		System.arraycopy(fields, 0, stored, 0, stored.length);
	}

	// The search engine

	/**
	 * @return Index of a stored field, or -1.
	 */
	int field(String name) {
		for (int i = 0; i < stored.length; i++)
			if (stored[i].equals(name))
				return i;
		return -1;
	}

	/**
	 * The value all candidates of a state share in a stored field, else "".
	 */
	String common(State s, String name) {
		int f = field(name);
		String value = rows[s.rows[0]][f];
		for (int i = 1; i < s.rows.length; i++)
			if (!rows[s.rows[i]][f].equals(value))
				return "";
		return value;
	}

	/**
	 * The non-blank common values of ORGANISATION to POSTCODE, joined by ", ".
	 */
	String addr(State s) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < ADDR_FIELDS.length; i++) {
			String value = common(s, ADDR_FIELDS[i]);
			if (value.length() > 0)
				text.append(text.length() > 0 ? ", " : "").append(value);
		}
		return text.toString();
	}

	/**
	 * Element k of an address; k 10 gives the whole address.
	 */
	String element(int row, int k) {
		if (k == WHOLE_ADDRESSES)
			return addr(new State(-1, new int[] { row }));
		return rows[row][field(ELEMENTS[k])];
	}

	/**
	 * The items of a state's list: the distinct non-blank values of its element, in data order;
	 * none when it has no list.
	 */
	Vector items(State s) {
		Vector items = new Vector();
		for (int i = 0; i < s.rows.length && s.listType >= 0; i++) {
			String value = element(s.rows[i], s.listType);
			if (value.length() > 0 && !items.contains(value))
				items.add(value);
		}
		return items;
	}

	/**
	 * The postcode that all candidates carrying an item share, else "".
	 */
	String itemPostcode(State s, String item) {
		String postcode = null;
		for (int i = 0; i < s.rows.length; i++)
			if (element(s.rows[i], s.listType).equals(item)) {
				String own = rows[s.rows[i]][field("POSTCODE")];
				if (postcode != null && !postcode.equals(own))
					return "";
				postcode = own;
			}
		return postcode;
	}

	/**
	 * One candidate gives the address; several a list of the first element from POSTTOWN down to
	 * ORGANISATION whose values differ, or of whole addresses where one of those is blank or none
	 * differs. No candidate gives null.
	 */
	State result(int[] found) {
		if (found.length == 0)
			return null;
		if (found.length == 1)
			return new State(-1, found);
		for (int k = 9; k >= 1; k--) {
			boolean differs = false;
			boolean blank = false;
			for (int i = 0; i < found.length; i++) {
				differs |= !element(found[i], k).equals(element(found[0], k));
				blank |= element(found[i], k).length() == 0;
			}
			if (differs)
				return new State(blank ? WHOLE_ADDRESSES : k, found);
		}
		return new State(WHOLE_ADDRESSES, found);
	}

	static int[] rowsOf(Vector candidates) {
		int[] found = new int[candidates.size()];
		for (int i = 0; i < found.length; i++)
			found[i] = ((Integer) candidates.get(i)).intValue();
		return found;
	}

	static String criterion(String[] where, String[] data, String name) {
		for (int i = 0; i < where.length; i++)
			if (where[i].equalsIgnoreCase(name))
				return data[i];
		return null;
	}

	static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * Upper-cased words, split on blanks and commas.
	 */
	static Vector words(String text) {
		Vector words = new Vector();
		String[] parts = text.toUpperCase().split("[\\s,]+");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].length() > 0)
				words.add(parts[i]);
		return words;
	}

	static String compact(String text) {
		return text.toUpperCase().replaceAll("\\s", "");
	}

	/**
	 * Whether every word of the text is a word of one of the named fields of an address; a text
	 * with no word matches nothing.
	 */
	boolean wordsMatch(String text, int row, String[] names) {
		Vector wanted = words(text);
		Vector have = new Vector();
		for (int i = 0; i < names.length; i++)
			have.addAll(words(rows[row][field(names[i])]));
		return wanted.size() > 0 && have.containsAll(wanted);
	}

	boolean matches(int type, int row, String[] where, String[] data) {
		String addr = criterion(where, data, "ADDR");
		if (addr == null)
			addr = "";
		switch (type) {
		case 1: // BROWSE
			for (int i = 0; i < where.length; i++) {
				int f = field(where[i].toUpperCase());
				String prefix = data[i].trim().toUpperCase();
				if (f >= 0 && prefix.length() > 0 && !rows[row][f].toUpperCase().startsWith(prefix))
					return false;
			}
			return true;
		case 2: // POSTCODE_LOOKUP
			return compact(rows[row][field("POSTCODE")]).equals(compact(addr));
		case 3: // ADDR_KEY_LOOKUP
			return rows[row][field("ADDKEY")].equalsIgnoreCase(addr.trim());
		case 4: // COMPANY_SEARCH
			return wordsMatch(addr, row, new String[] { "ORGANISATION" });
		case 5: // HOUSE_SEARCH
			return wordsMatch(addr, row, HOUSE_FIELDS);
		case 6: // STREET_SEARCH
			return wordsMatch(addr, row, STREET_FIELDS);
		case 7: // POSTCODE_SEARCH
			return compact(rows[row][field("POSTCODE")]).startsWith(compact(addr));
		default: // CROSS_MATCH, QUICK_BROWSE, SEARCH
			return wordsMatch(addr, row, stored);
		}
	}

	/**
	 * Applies one search to a pool's state (null for none) and returns the new state, or null when
	 * the search finds no candidate.
	 */
	State search(State state, String pool, int type, String[] where, String[] data) {
		String status = criterion(where, data, "SEARCHSTATUS");
		if (status != null)
			state = decodeStatus(status);
		Vector found = new Vector();

		if (type == 8) { // SELECT: narrow to the candidates carrying item LISTITEM
			if (state == null || state.listType < 0)
				return null;
			Vector items = items(state);
			int item = number(criterion(where, data, "LISTITEM"));
			if (item < 0 || item >= items.size())
				return null;
			for (int i = 0; i < state.rows.length; i++)
				if (element(state.rows[i], state.listType).equals(items.get(item)))
					found.add(Integer.valueOf(state.rows[i]));
			return result(rowsOf(found));
		}
		if (type == 9) { // FOCUS: the pool's addresses in the current result's coarser elements
			int k = number(criterion(where, data, "LISTTYPE"));
			if (state == null || k < 0 || k > WHOLE_ADDRESSES)
				return null;
			for (int row = 0; row < rows.length; row++) {
				boolean agrees = rowPools[row].equals(pool);
				for (int e = k + 1; e < ELEMENTS.length && agrees; e++) {
					String value = common(state, ELEMENTS[e]);
					agrees = value.length() == 0 || value.equals(element(row, e));
				}
				if (agrees)
					found.add(Integer.valueOf(row));
			}
			State focus = new State(k, rowsOf(found));
			return items(focus).size() == 0 ? null : focus;
		}
		for (int row = 0; row < rows.length; row++)
			if (rowPools[row].equals(pool) && matches(type, row, where, data))
				found.add(Integer.valueOf(row));
		return result(rowsOf(found));
	}

	/**
	 * SEARCHSTATUS: the list type plus one, then the candidates, joined by dots.
	 */
	static String encodeStatus(State s) {
		StringBuffer text = new StringBuffer(String.valueOf(s.listType + 1));
		for (int i = 0; i < s.rows.length; i++)
			text.append('.').append(s.rows[i]);
		return text.toString();
	}

	State decodeStatus(String status) {
		String[] parts = status.split("\\.");
		int[] found = new int[parts.length - 1];
		for (int i = 0; i < found.length; i++) {
			found[i] = number(parts[i + 1]);
			if (found[i] < 0 || found[i] >= rows.length)
				return null;
		}
		return found.length == 0 ? null : new State(number(parts[0]) - 1, found);
	}

	/**
	 * The value of a select name for a result; options in brackets are ignored, and an unknown
	 * name gives "".
	 */
	String value(State s, String name) {
		name = name.toUpperCase();
		if (name.indexOf('(') >= 0)
			name = name.substring(0, name.indexOf('('));
		if (name.equals("LISTCOUNT"))
			return String.valueOf(items(s).size());
		if (name.equals("LISTTYPE"))
			return s.listType < 0 ? "" : String.valueOf(s.listType);
		if (name.equals("AMBIGLIST")) {
			StringBuffer list = new StringBuffer();
			Vector items = items(s);
			for (int i = 0; i < items.size(); i++)
				list.append(i > 0 ? "," : "").append(items.get(i)).append(';')
						.append(itemPostcode(s, (String) items.get(i)));
			return list.toString();
		}
		if (name.equals("SEARCHSTATUS"))
			return encodeStatus(s);
		if (name.equals("ADDR"))
			return addr(s);
		return field(name) >= 0 ? common(s, name) : "";
	}

	boolean knownField(String name) {
		return descriptions.containsKey(name);
	}

	/**
	 * FLD_DESC (1) or FLD_SRC (5) of a field, or null.
	 */
	String fieldInfo(String name, int elem) {
		if (!knownField(name))
			return null;
		return (String) (elem == 1 ? descriptions.get(name) : elem == 5 ? sources.get(name) : null);
	}

	/**
	 * The pool information pairs.
	 */
	Vector poolInfo() {
		Vector pairs = new Vector();
		pairs.add("ELEMCOUNT");
		pairs.add(String.valueOf(ADDR_FIELDS.length));
		pairs.add("ELEMENTS");
		pairs.add(String.join(",", ADDR_FIELDS));
		pairs.add("ENCODINGFORMAT");
		pairs.add("UTF-8");
		return pairs;
	}

	// Start and stop

	/**
	 * Starts the pool manager and the HTTP front ends on their ports (0: a free one), and the
	 * search server on a free loopback port.
	 */
	public void start(int poolManagerPort, int httpPort) throws IOException {
		poolManager = listen(new ServerSocket(poolManagerPort));
		searchServer = listen(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answerHttp(exchange);
			}
		});
		http.start();
	}

	public int poolManagerPort() {
		return poolManager.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void stop() throws IOException {
		poolManager.close();
		searchServer.close();
		http.stop(0);
	}

	private ServerSocket listen(final ServerSocket listener) {
		Thread accepter = new Thread() {
			public void run() {
				try {
					while (true)
						serve(listener.accept());
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		accepter.setDaemon(true);
		accepter.start();
		return listener;
	}

	// Front end 1: SPD packets over TCP

	/**
	 * Answers the packets of one TCP connection, which keeps a search state per pool.
	 */
	private void serve(final Socket sock) {
		Thread server = new Thread() {
			public void run() {
				Hashtable states = new Hashtable();
				try {
					DataInputStream in = new DataInputStream(sock.getInputStream());
					DataOutputStream out = new DataOutputStream(sock.getOutputStream());
					while (true) {
						SPD_Packet pkt = new SPD_Packet(in, UTF8);
						if (pkt.type() == SPD_Packet.MAKERPC)
							answer(pkt, states, out);
					}
				} catch (IOException e) {
					// the client went away
				} finally {
					try {
						sock.close();
					} catch (IOException e) {
					}
				}
			}
		};
		server.setDaemon(true);
		server.start();
	}

	static String string(SPD_Packet pkt, int idx) {
		return new SPD_Packet.StringParam((SPD_Packet.BinaryParam) pkt.getParam(idx), UTF8).value();
	}

	/**
	 * The names of a pool list param: zero-terminated, with one more zero at the end.
	 */
	static String[] poolList(SPD_Packet pkt, int idx) {
		Vector names = new Vector();
		String[] parts = new String(((SPD_Packet.BinaryParam) pkt.getParam(idx)).value(), UTF8).split("\0");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].length() > 0)
				names.add(parts[i]);
		return (String[]) names.toArray(new String[0]);
	}

	boolean knownPools(String[] names) {
		for (int i = 0; i < names.length; i++)
			if (!pools.contains(names[i]))
				return false;
		return names.length > 0;
	}

	void answer(SPD_Packet pkt, Hashtable states, DataOutputStream out) throws IOException {
		Vector reply = new Vector();
		int status;
		try {
			if (pkt.subject().equals("PoolInfo"))
				status = answerPoolInfo(pkt, reply);
			else if (pkt.subject().equals("ServerPort"))
				status = answerServerPort(pkt, reply);
			else if (pkt.subject().equals("MCDSearch"))
				status = answerSearch(pkt, states, reply);
			else
				status = SPD_Packet.RPCNOTFND;
		} catch (RuntimeException e) {
			// a malformed request
			status = SPD_Packet.RPCNOTFND;
			reply.clear();
		}
		send(out, pkt, status, reply);
	}

	int answerPoolInfo(SPD_Packet pkt, Vector reply) {
		if (pkt.length() == 0) {
			reply.addAll(pools);
			return SPD_Packet.OK;
		}
		String[] names = poolList(pkt, 0);
		if (names.length != 1 || !knownPools(names))
			return SPD_Packet.SVCQUIT;
		reply.addAll(poolInfo());
		return SPD_Packet.OK;
	}

	int answerServerPort(SPD_Packet pkt, Vector reply) {
		if (!knownPools(poolList(pkt, 1)))
			return SPD_Packet.DESTNOTFND;
		int port = searchServer.getLocalPort();
		reply.add(searchServer.getInetAddress().getAddress());
		reply.add(new byte[] { 0, 0, (byte) (port >> 8), (byte) port });
		return SPD_Packet.OK;
	}

	int answerSearch(SPD_Packet pkt, Hashtable states, Vector reply) {
		String[] names = poolList(pkt, 0);
		if (!knownPools(names))
			return SPD_Packet.DESTNOTFND;
		String type = string(pkt, 1);

		if (type.equals("99")) {
			reply.add(String.valueOf(fields.length));
			for (int i = 0; i < fields.length; i++)
				reply.add(fields[i]);
			return SPD_Packet.OK;
		}
		if (type.equals("98")) {
			String info = fieldInfo(string(pkt, 2), number(string(pkt, 3)));
			if (info == null)
				return SPD_Packet.RPCNOTFND;
			reply.add(String.valueOf(names.length));
			for (int i = 0; i < names.length; i++)
				reply.add(info);
			return SPD_Packet.OK;
		}

		// One or more searches, each applied in order to every pool's state
		State[] found = new State[names.length];
		for (int p = 0; p < names.length; p++)
			found[p] = (State) states.get(names[p]);
		String[] select = null;
		int idx = 1;
		while (idx < pkt.length()) {
			int searchType = number(string(pkt, idx++));
			select = new String[number(string(pkt, idx++))];
			for (int i = 0; i < select.length; i++)
				select[i] = string(pkt, idx++);
			String[] where = new String[number(string(pkt, idx++))];
			String[] data = new String[where.length];
			for (int i = 0; i < where.length; i++)
				where[i] = string(pkt, idx++);
			for (int i = 0; i < data.length; i++)
				data[i] = string(pkt, idx++);
			for (int p = 0; p < names.length; p++)
				found[p] = search(found[p], names[p], searchType, where, data);
		}
		int misses = 0;
		for (int p = 0; p < names.length; p++)
			if (found[p] == null)
				misses++;
		if (misses == names.length)
			return SPD_Packet.SVCQUIT;

		for (int p = 0; p < names.length; p++) {
			if (found[p] == null) { // this pool's miss: a header of no columns, and it keeps its state
				reply.add("0");
				continue;
			}
			states.put(names[p], found[p]);
			reply.add(select.length + (found[p].listType < 0 ? "" : "," + found[p].listType));
			for (int i = 0; i < select.length; i++)
				reply.add(value(found[p], select[i]));
		}
		return SPD_Packet.OK;
	}

	/**
	 * Writes an ACKRPC reply in the layout of <code>SPD_Packet.send</code>: strings as their bytes
	 * and a zero, byte arrays as they are.
	 */
	static void send(DataOutputStream out, SPD_Packet request, int status, Vector params) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(body);
		byte[] subject = request.subject().getBytes(UTF8);

		data.writeInt(SPD_Packet.bswap(subject.length));
		data.write(subject);
		data.writeInt(SPD_Packet.bswap(params.size()));
		for (int i = 0; i < params.size(); i++) {
			byte[] value;
			if (params.get(i) instanceof byte[]) {
				value = (byte[]) params.get(i);
			} else {
				byte[] text = ((String) params.get(i)).getBytes(UTF8);
				value = new byte[text.length + 1];
				System.arraycopy(text, 0, value, 0, text.length);
			}
			data.writeInt(SPD_Packet.bswap(value.length));
			data.write(value);
		}
		data.writeInt(SPD_Packet.bswap(0)); // no destination name
		data.writeInt(SPD_Packet.bswap(1));
		data.writeInt(SPD_Packet.bswap(request.timeout()));
		data.writeInt(SPD_Packet.bswap(request.pktID()));
		data.writeInt(SPD_Packet.bswap(request.spiderID()));
		data.writeInt(SPD_Packet.bswap(status));
		data.writeInt(SPD_Packet.bswap(SPD_Packet.ACKRPC));

		out.writeInt(SPD_Packet.bswap(body.size() + 8));
		out.writeInt(0x4E524D31); // PKTNORM
		body.writeTo(out);
		out.flush();
	}

	// Front ends 2 and 3: the web gateway and the web service over HTTP

	/**
	 * Search types of the web service, by index.
	 */
	static final String[] WS_TYPES = { "eCrossMatch", "eBrowse", "ePostcodeLookup", "eAddressKeyLookup",
			"eCompanySearch", "eHouseSearch", "eStreetSearch", "ePostcodeSearch", "eSelect", "eFocus",
			"eQuickBrowse", "eSingleSearch" };

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The name/value pairs of a query string, decoded.
	 */
	static Vector queryParams(String query) throws IOException {
		Vector params = new Vector();
		String[] parts = (query == null) ? new String[0] : query.split("&");
		for (int i = 0; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0)
				params.add(new String[] { URLDecoder.decode(parts[i].substring(0, eq), "UTF-8"),
						URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8") });
		}
		return params;
	}

	static Vector all(Vector params, String name) {
		Vector values = new Vector();
		for (int i = 0; i < params.size(); i++)
			if (((String[]) params.get(i))[0].equals(name))
				values.add(((String[]) params.get(i))[1]);
		return values;
	}

	static String first(Vector params, String name) {
		Vector values = all(params, name);
		return values.size() == 0 ? "" : (String) values.get(0);
	}

	void answerHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Vector params = queryParams(exchange.getRequestURI().getRawQuery());
		String reply;
		if (path.equals("/cgi-bin/mcxquery.exe"))
			reply = answerGateway(params);
		else if (path.equals("/search"))
			reply = answerWebSearch(params);
		else if (path.equals("/datasets") || path.equals("/columns") || path.equals("/poolinfo")
				|| path.equals("/fieldinfo"))
			reply = answerWebInfo(path.substring(1), params);
		else
			reply = null;
		byte[] body = (reply == null) ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply).getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The stored fields of source 1 and SEARCHSTATUS go out as elements of their own, the other
	 * stored fields in rcdb.
	 */
	boolean ownElement(String name) {
		return name.equals("SEARCHSTATUS") || (field(name) >= 0 && sources.get(name).equals("1"));
	}

	/**
	 * The reply of mcxquery.exe, with an internal DTD for the client's validating parser.
	 */
	String answerGateway(Vector params) {
		String pool = first(params, "PoolName");
		String operation = first(params, "SearchOperation");
		int type = operation.equals("Browse") ? 1 : operation.equals("Select") ? 8 : operation.equals("Focus") ? 9 : 0;
		Vector where = new Vector();
		Vector data = new Vector();
		for (int i = 0; i < params.size(); i++) {
			String name = ((String[]) params.get(i))[0];
			if (name.equals("SearchStatus"))
				name = "SEARCHSTATUS";
			else if (name.equals("PAFElementFocus"))
				name = "LISTTYPE";
			else if (name.equals("AmbiguityList"))
				name = "LISTITEM";
			where.add(name);
			data.add(((String[]) params.get(i))[1]);
		}
		State s = pools.contains(pool) ? search(null, pool, type, (String[]) where.toArray(new String[0]),
				(String[]) data.toArray(new String[0])) : null;

		StringBuffer dtd = new StringBuffer("<!DOCTYPE mcxquery [<!ELEMENT mcxquery ANY>"
				+ "<!ELEMENT cgierror (#PCDATA)><!ATTLIST cgierror errorno CDATA #REQUIRED>"
				+ "<!ELEMENT ambiglist (listitem*)><!ATTLIST ambiglist listtype CDATA #REQUIRED listcount CDATA #REQUIRED>"
				+ "<!ELEMENT listitem (itemtext, itempostcode)><!ELEMENT itemtext (#PCDATA)><!ELEMENT itempostcode (#PCDATA)>"
				+ "<!ELEMENT formattedaddress (addressline*)><!ELEMENT addressline (#PCDATA)>"
				+ "<!ELEMENT rcdb (rcdbfield*)><!ELEMENT rcdbfield (#PCDATA)><!ATTLIST rcdbfield name CDATA #REQUIRED>");
		for (int i = 0; i < fields.length; i++)
			if (ownElement(fields[i]))
				dtd.append("<!ELEMENT " + fields[i].toLowerCase() + " (#PCDATA)>");
		StringBuffer doc = dtd.append("]><mcxquery>");

		if (s == null)
			return doc.append("<cgierror errorno=\"" + (pools.contains(pool) ? "7\">No address found" : "8\">No such pool")
					+ "</cgierror><ambiglist listtype=\"0\" listcount=\"0\"/></mcxquery>").toString();
		doc.append("<cgierror errorno=\"0\"/><ambiglist listtype=\"" + Math.max(s.listType, 0) + "\" listcount=\""
				+ value(s, "LISTCOUNT") + "\">");
		Vector items = items(s);
		for (int i = 0; i < items.size(); i++) {
			String postcode = itemPostcode(s, (String) items.get(i));
			doc.append("<listitem><itemtext>" + xml((String) items.get(i)) + "</itemtext><itempostcode>"
					+ (postcode.length() == 0 ? "^" : xml(postcode)) + "</itempostcode></listitem>");
		}
		doc.append("</ambiglist><formattedaddress>");
		for (int i = 0; i < ADDR_FIELDS.length; i++) {
			String line = common(s, ADDR_FIELDS[i]);
			if (line.length() > 0)
				doc.append("<addressline>" + xml(line) + "</addressline>");
		}
		doc.append("</formattedaddress>");
		StringBuffer rcdb = new StringBuffer("<rcdb>");
		for (int i = 0; i < fields.length; i++) {
			String text = xml(value(s, fields[i]));
			if (ownElement(fields[i]))
				doc.append("<" + fields[i].toLowerCase() + ">" + text + "</" + fields[i].toLowerCase() + ">");
			else if (field(fields[i]) >= 0)
				rcdb.append("<rcdbfield name=\"" + fields[i] + "\">" + text + "</rcdbfield>");
		}
		return doc.append(rcdb).append("</rcdb></mcxquery>").toString();
	}

	/**
	 * The pool whose dataset value is given, or null.
	 */
	String datasetPool(String dataset) {
		for (int i = 0; i < pools.size(); i++)
			if (((String) pools.get(i)).toLowerCase().equals(dataset))
				return (String) pools.get(i);
		return null;
	}

	/**
	 * The web service's calls datasets, columns, poolinfo and fieldinfo.
	 */
	String answerWebInfo(String call, Vector params) {
		String pool = datasetPool(first(params, "dataset"));
		StringBuffer body = new StringBuffer();
		int error = 0;
		if (call.equals("datasets")) {
			for (int i = 0; i < pools.size(); i++)
				body.append("<dataset code=\"" + xml((String) pools.get(i)) + "\" value=\""
						+ xml(((String) pools.get(i)).toLowerCase()) + "\"/>");
		} else if (pool == null) {
			error = 2;
		} else if (call.equals("columns")) {
			for (int i = 0; i < fields.length; i++)
				body.append("<column>" + fields[i] + "</column>");
		} else if (call.equals("poolinfo")) {
			Vector pairs = poolInfo();
			for (int i = 0; i < pairs.size(); i += 2)
				body.append("<item name=\"" + pairs.get(i) + "\">" + xml((String) pairs.get(i + 1)) + "</item>");
		} else {
			String info = first(params, "info");
			info = fieldInfo(first(params, "field"), info.equals("eFldDesc") ? 1 : info.equals("eFldSrc") ? 5 : 0);
			if (info == null)
				error = 3;
			else
				body.append(xml(info));
		}
		return "<" + call + " errorcode=\"" + error + "\">" + body + "</" + call + ">";
	}

	/**
	 * The web service's search, applied to the state kept for its codes cc and ac.
	 */
	String answerWebSearch(Vector params) {
		String pool = datasetPool(first(params, "dataset"));
		String key = first(params, "cc") + ":" + first(params, "ac");
		Vector query = all(params, "query");
		String[] where = new String[query.size()];
		String[] data = new String[query.size()];
		for (int i = 0; i < where.length; i++) {
			String criterion = (String) query.get(i);
			int eq = criterion.indexOf('=');
			where[i] = criterion.substring(0, Math.max(eq, 0));
			data[i] = criterion.substring(eq + 1).replaceAll("^\"|\"$", "");
		}
		if (pool == null)
			return "<search errorcode=\"2\"></search>";
		synchronized (webSessions) {
			if (!webSessions.containsKey(key))
				webSessions.put(key, new Hashtable());
		}
		Hashtable states = (Hashtable) webSessions.get(key);
		int type = Arrays.asList(WS_TYPES).indexOf(first(params, "type"));
		State s = search((State) states.get(pool), pool, type, where, data);
		if (s == null)
			return "<search errorcode=\"1\"></search>";
		states.put(pool, s);
		StringBuffer reply = new StringBuffer("<search errorcode=\"0\">");
		Vector select = all(params, "select");
		for (int i = 0; i < select.size(); i++)
			reply.append("<field name=\"" + xml((String) select.get(i)) + "\">" + xml(value(s, (String) select.get(i)))
					+ "</field>");
		return reply.append("</search>").toString();
	}

	public static void main(String[] args) throws IOException {
		AddressServer server = new AddressServer("stubs/addresses.txt");
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 27920,
				args.length > 1 ? Integer.parseInt(args[1]) : 8090);
		System.out.println("Stand-in address server: pool manager on port " + server.poolManagerPort()
				+ ", web gateway and web service on HTTP port " + server.httpPort());
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
		}
	}
}
