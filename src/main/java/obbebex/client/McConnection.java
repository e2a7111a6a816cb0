package obbebex.client;

import obbebex.comms.SPD_Link;
import obbebex.comms.SPD_Packet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <i>Address Capture Client Application Program Interface (API)</i> to Address
 * Capture for Java. Instances of the <code>McConnection</code> class (also
 * known as an <em>MC connection</em> or <em>MC link</em>) communicate with
 * address capture pools to queries and retrieve address data.
 * <p>
 * 
 * A connection is created to either a server or to the pool manager using one
 * of several constructors. Once a connection has been established the mode and
 * the pools being queried may be changed.
 * <p>
 * 
 * @see #setMode(int)
 * @see #switchPool(String[])
 * @see #switchPool(Vector)
 * 
 */
public class McConnection {

	/**
	 * TCP/IP port number used to connect to the pool manager.
	 */
	static final int POOLMGR_PORT = 27920;

	// MC connection modes

	/**
	 * <em>Connectionless mode.</em> In this mode, searches are sent through the
	 * pool manager and a search history is kept; the stored searches are sent
	 * again with later searches so that SELECT and FOCUS calls can be resolved
	 * against earlier result lists.
	 * <p>
	 * 
	 * Switching from another mode of operation to connectionless mode results in an
	 * empty search history.
	 * <p>
	 * 
	 * It is possible to perform searches across multiple pools in connectionless
	 * mode.
	 * 
	 * @see #setMode(int)
	 */
	public static final int CONNECTIONLESS = 0;

	/**
	 * <em>Connection-oriented mode.</em> In this mode, a dedicated server is
	 * requested from the pool manager to service this connection. Only one pool
	 * can be queried at a time.
	 * 
	 * @see #setMode(int)
	 */
	public static final int CONNORIENTED = 1;

	/**
	 * <em>Stateless mode.</em> This is similar to connectionless mode except that
	 * no search history is kept.
	 * 
	 * @see #setMode(int)
	 */
	public static final int STATELESS = 2;

	/**
	 * <em>Web connection mode.</em> Searches are sent as HTTP requests to the
	 * <code>mcxquery.exe</code> CGI program on a web server.
	 * <p>
	 * 
	 * To use this mode, the <code>host</code> argument to the
	 * <code>McConnection</code> constructor is the web server address. If no
	 * <code>http://</code> prefix is given it is added, and if no path is given
	 * <code>/cgi-bin/</code> is used.
	 * <p>
	 * 
	 * The search information returned from <code>mcxquery.exe</code> is retrieved
	 * as XML data and the <code>search()</code> call will parse and return the
	 * appropriate values according to its parameters.
	 * <p>
	 * 
	 * The <code>columns()</code>, <code>poolInfo()</code> and
	 * <code>fieldInfo()</code> calls are rejected in this mode.
	 * <p>
	 * 
	 * @see #setMode(int)
	 */
	public static final int WEBCONNECTION = 3;

	/**
	 * <em>Web Service mode.</em> Return address data from the address picker by
	 * using web service calls.
	 * <p>
	 * 
	 * The host parameter has the form <code>host[:port]:cc:ac</code>, where the
	 * last two parts are the codes passed to the web service client.
	 * <p>
	 * 
	 * The <code>columns()</code> call returns the field names associated with the
	 * datasets being queried.
	 * <p>
	 * 
	 * @see #setMode(int)
	 */
	public static final int ONDEMAND = 4;
	
	// Search types

	/**
	 * Cross match search type.
	 */
	public static final int CROSS_MATCH = 0;

	/**
	 * Browse search type.
	 */
	public static final int BROWSE = 1;

	/**
	 * Postcode lookup search type.
	 */
	public static final int POSTCODE_LOOKUP = 2;

	/**
	 * Address key lookup search type.
	 */
	public static final int ADDR_KEY_LOOKUP = 3;

	/**
	 * Company search type.
	 */
	public static final int COMPANY_SEARCH = 4;

	/**
	 * House search type.
	 */
	public static final int HOUSE_SEARCH = 5;

	/**
	 * Street search type.
	 */
	public static final int STREET_SEARCH = 6;

	/**
	 * Postcode search type.
	 */
	public static final int POSTCODE_SEARCH = 7;

	/**
	 * Select search type.
	 */
	public static final int SELECT = 8;

	/**
	 * Focus search type.
	 */
	public static final int FOCUS = 9;

	/**
	 * Quick browse search type.
	 */
	public static final int QUICK_BROWSE = 10;

	/**
	 * Search search type
	 */
	public static final int SEARCH = 11;

	/**
	 * Maximum index of regular (ie. non-virtual) search types.
	 * 
	 * @see #COLUMNS_SRCH_TYPE
	 */
	static final int MAX_SRCH_TYPE = 11;

	/**
	 * A <b>virtual</b> search type used to request the column list returned by the
	 * <code>columns()</code> function.
	 * 
	 * @see #MAX_SRCH_TYPE
	 * @see #columns()
	 */
	static final int COLUMNS_SRCH_TYPE = 99;

	// Error codes

	/**
	 * No errors have occurred.
	 */
	public static final int OK = 0;

	/**
	 * Invalid arguments to function.
	 */
	public static final int BADARGS = 1;

	/**
	 * I/O error. Broken pipe or some network condition prevented a response
	 */
	public static final int IOERR = 2;

	/**
	 * Search did not complete within the specified time period.
	 */
	public static final int TIMEOUT = 3;

	/**
	 * Connection to pool manager broken.
	 */
	public static final int PMHUP = 4;

	/**
	 * Connection to search server broken.
	 */
	public static final int SVHUP = 5;

	/**
	 * Multi-pool queries are not allowed in the current mode.
	 */
	public static final int MULTIPOOL = 6;

	/**
	 * Query rejected, e.g. SELECT/FOCUS with pool switches present or no history
	 * for a back search.
	 */
	public static final int BADQRY = 7;

	/**
	 * Bad address pool.
	 */
	public static final int BADPOOL = 8;

	/**
	 * Client application not licensed.
	 */
	public static final int CLIENTLICFAIL = 9;

	// Params for fieldInfo()

	/**
	 * FIELDINFO parameter: Field description.
	 */
	public static final int FLD_DESC = 1;

	/**
	 * FIELDINFO parameter: Array of lengths for MC input.
	 */
	public static final int FLD_MAXINP = 2;

	/**
	 * FIELDINFO parameter: Array of lengths for MC output.
	 */
	public static final int FLD_MAXOUT = 3;

	/**
	 * FIELDINFO parameter: Array of permissions (1 = select, 2 = where).
	 */
	public static final int FLD_PERM = 4;

	/**
	 * FIELDINFO parameter: Array of source addresses.
	 */
	public static final int FLD_SRC = 5;

	/**
	 * FIELDINFO parameter: Array of flags.
	 */
	public static final int FLD_FLAGS = 6;

	// Possible flags returned by fieldInfo()

	/**
	 * FIELDINFO flag: Field should be enclosed in quotes.
	 */
	public static final int USE_QUOTES = 0x1;

	/**
	 * FIELDINFO flag: Field requires PayPerView
	 */
	public static final int PPV_FLAG = 0x2;

	// Additional params the caller can vary

	/**
	 * Field info flag: input fields.
	 */
	public static final int FLD_IN = 0x1;

	/**
	 * Field info flag: output fields.
	 */
	public static final int FLD_OUT = 0x2;

	/**
	 * These bits can be combined with |. FLD_CORE and FLD_NAMES have the same values as FLD_IN and
	 * FLD_OUT.
	 */
	public static final int FLD_CORE = 0x1;

	public static final int FLD_NAMES = 0x2;

	public static final int FLD_RCDB = 0x4;

	public static final int FLD_MAILSORT = 0x8;

	public static final int FLD_ADDPOINT = 0x10;

	/**
	 * Passed by every overload that takes no timeout. It passes validation because only negative
	 * timeouts are rejected.
	 */
	private static final int DEFAULT_TIMEOUT = 0;

	// Private data

	private String appName;

	/**
	 * Holds one of CONNECTIONLESS, CONNORIENTED, STATELESS, WEBCONNECTION or ONDEMAND, and selects
	 * which link every request uses.
	 */
	private int connectionMode;

	private SPD_Link poolManager;

	/**
	 * Only set in connection-oriented mode, where searches, columns and fieldInfo go to this link
	 * instead of the pool manager.
	 */
	private SPD_Link server;

	/**
	 * Timeout given to the links when they are created. Per-call timeouts are passed to each send
	 * separately.
	 */
	private int timeout;

	// WebConnection-mode specific data
	private WebConnection webConn;
	
	// Mode specific for On Demand
	private WebServiceClient webService;

	/**
	 * Kept so that reconnect can rebuild the links after a mode or pool change.
	 */
	private String hostName;

	/**
	 * Last reply of any query. Most public calls clear it first, so null after a call means that
	 * call failed.
	 */
	private String[] results;

	/**
	 * Can be replaced by a POOL criterion during a search, not only by switchPool.
	 */
	private String[] poolNames;

	// Mode specific for On Demand
	private Map datasetCodeValue;
	
	private Vector history;

	/**
	 * -1 means no ambiguity list. The value is set from the last reply and attached to the next
	 * search.
	 */
	private int listType;

	private int errno;

	// Ambiguity dialog, popped up by activeSearch() when the result is ambiguous.
	private AmbigDialog ambiguityDialog;

	/**
	 * Constructs an instance of <code>McConnection</code> in connection-oriented
	 * mode.
	 * 
	 * @param host
	 *            String representation of IP address or hostname for pool manager.
	 * @param poolname
	 *            String representation of pool to be queried by this MC connection.
	 * @param appname
	 *            String representation of application that is using this MC
	 *            connection.
	 * @throws IOException
	 *             Input or output error: TCP/IP connection error or pool/host could
	 *             not be located.
	 */
	public McConnection(String host, String poolname, String appname) throws IOException {
		this(host, poolname, appname, CONNORIENTED);
	}

	/**
	 * Constructs an instance of <code>McConnection</code> in the specified mode of
	 * operation.
	 * 
	 * @param host
	 *            String representation of IP address or hostname for pool manager.
	 * @param poolname
	 *            String representation of pool to be queried by this MC connection.
	 * @param appname
	 *            String representation of application that is using this MC
	 *            connection.
	 * @param mode
	 *            Flags specifying desired connection mode.
	 * @throws IOException
	 *             Input or output error: TCP/IP connection error or pool/host could
	 *             not be located.
	 * 
	 * @see #CONNORIENTED
	 * @see #CONNECTIONLESS
	 * @see #STATELESS
	 * @see #WEBCONNECTION
	 * @see #ONDEMAND
	 */
	public McConnection(String host, String poolname, String appname, int mode) throws IOException {
		this(host, new String[] { poolname }, appname, mode, DEFAULT_TIMEOUT);
	}

	/**
	 * Constructs an instance of <code>McConnection</code> in the specified mode of
	 * operation, and with a specified default timeout that will apply to all
	 * queries.
	 * 
	 * @param host
	 *            String representation of IP address or hostname for pool manager.
	 * @param poolname
	 *            String representation of pool to be queried by this MC connection.
	 * @param appname
	 *            String representation of application that is using this MC
	 *            connection.
	 * @param mode
	 *            Flags specifying desired connection mode.
	 * @param timeout
	 *            Timeout (in milliseconds) for queries.
	 * @throws IOException
	 *             Input or output error: TCP/IP connection error or pool/host could
	 *             not be located.
	 * 
	 * @see #CONNORIENTED
	 * @see #CONNECTIONLESS
	 * @see #STATELESS
	 */
	public McConnection(String host, String poolname, String appname, int mode, int timeout) throws IOException {
		this(host, new String[] { poolname }, appname, mode, timeout);
	}

	/**
	 * Constructs an instance of <code>McConnection</code> for one or more named
	 * pools in <em>connectionless mode</em>.
	 * <p>
	 * 
	 * Specifying multiple in <code>poolnames</code> will create an MC connection
	 * that will return values from all pools specified.
	 * 
	 * @param host
	 *            String representation of IP address or hostname for pool manager.
	 * @param poolnames
	 *            String array of names of pool(s) to be queried by this MC
	 *            connection.
	 * @param appname
	 *            String representation of application that is using this MC
	 *            connection.
	 * @throws IOException
	 *             Input or output error: TCP/IP connection error or pool/host could
	 *             not be located.
	 * 
	 * @see #switchPool(String[])
	 */
	public McConnection(String host, String[] poolnames, String appname) throws IOException {
		this(host, poolnames, appname, CONNECTIONLESS, DEFAULT_TIMEOUT);
	}

	/**
	 * Version of constructor the affords polymorphism with a <code>Vector</code>
	 * list of pool names.
	 * 
	 * @param host
	 *            String representation of IP address or hostname for pool manager.
	 * @param poolnames
	 *            <code>Vector</code> list of pools to be queried by this MC
	 *            connection.
	 * @param appname
	 *            String representation of application that is using this MC
	 *            connection.
	 * @throws IOException
	 *             Input or output error: TCP/IP connection error or pool/host could
	 *             not be located.
	 * 
	 * @see #McConnection(String, String[], String)
	 */
	public McConnection(String host, Vector poolnames, String appname) throws IOException {
		// A null vector throws NullPointerException before any connection is made.
		this(host, (String[]) poolnames.toArray(new String[0]), appname);
	}

	private McConnection(String host, String[] poolnames, String appname, int mode, int timeout) throws IOException {
		// appname is checked before any field is set, so no connection is attempted without it.
		if (appname == null)
			throw new NullPointerException();
		errno = OK;
		// The pool list is cloned, so later changes to the caller's array do not affect this
		// connection.
		poolNames = poolnames.clone();
		this.appName = appname;
		this.timeout = timeout;
		results = null;
		this.hostName = host;

		switch (mode) {
		case CONNECTIONLESS:
			this.connectionMode = CONNECTIONLESS;
			// Only connectionless mode keeps a history, and connect requires it to exist already.
			this.history = new Vector();
			break;

		case STATELESS:
			this.connectionMode = STATELESS;
			break;

		case WEBCONNECTION:
			this.connectionMode = WEBCONNECTION;
			break;

		case ONDEMAND:
			this.connectionMode = ONDEMAND;
			break;
			
		default:
			this.connectionMode = CONNORIENTED;
			break;
		}

		connect(host);
	}

	// Public methods

	/**
	 * Closes an MC connection, freeing any resources associated with it.
	 * 
	 * @throws IOException
	 *             Error disconnecting the address data streams.
	 */
	public synchronized void disconnect() throws IOException {
		disconnectNoThrow();
	}

	/**
	 * Disconnects socket links without throwing exceptions. Used by
	 * <code>disconnect()</code>, when re-establishing links and on finalization.
	 */
	private void disconnectNoThrow() {
		// Links are nulled after closing, so a second call, whether from disconnect() or
		// finalize(), closes nothing twice. The web connection object is left as it is.
		webService = null;
		if (server != null)
			server.disconnect();
		if (poolManager != null)
			poolManager.disconnect();
		server = null;
		poolManager = null;
	}

	/**
	 * Queries the address pool(s) and returns the results.
	 * 
	 * @param type
	 *            Search type. This can be one of the following.
	 *            <ul>
	 *                 <li><code>CROSS_MATCH</code> - Cross Match search. 
	 *                 <li><code>BROWSE</code> - Browse search. 
	 *                 <li><code>POSTCODE_LOOKUP</code> - Postcode lookup search. 
	 *                 <li><code>ADDR_KEY_LOOKUP</code> - Address key lookup search. 
	 *                 <li><code>COMPANY_SEARCH</code> - Company search. 
	 *                 <li><code>HOUSE_SEARCH</code> - House search. 
	 *                 <li><code>STREET_SEARCH</code> - Street search. 
	 *                 <li><code>POSTCODE_SEARCH</code> - Postcode search. 
	 *                 <li><code>SELECT</code> - Select search. 
	 *                 <li><code>FOCUS</code> - Focus search. 
	 *                 <li><code>QUICK_BROWSE</code> - Quick browse search. 
	 *                 <li><code>SEARCH</code> - Search search.
	 *             </ul>
	 * @param select
	 *            Select list containing the columns to be retrieved by the call.
	 * @param where
	 *            WHERE list columns that are associated with their respective data
	 *            values in <code>data</code>.
	 * @param data
	 *            WHERE list data values that are associated with their respective
	 *            columns in <code>where</code>.
	 * @return <code>String</code> array containing the values of the fields as
	 *         specified in the <code>select</code> parameter. The order of the
	 *         values in the array corresponds to the order of the column names given
	 *         in <code>select</code>. Returns <code>null</code> if there is an
	 *         error.
	 * @exception NullPointerException
	 *                Is thrown when any element of the arguments is
	 *                <code>null</code>.
	 */
	public String[] search(int type, String[] select, String[] where, String[] data) {
		return search(type, select, where, data, DEFAULT_TIMEOUT);
	}

	/**
	 * Polymorphic version of the search method using <code>Vectors</code> as
	 * parameters. See the equivalent <code>String[]</code> search method for a
	 * description of the rest of the parameters.
	 * 
	 * @see #search(int, String[], String[], String[])
	 */
	public String[] search(int type, Vector select, Vector where, Vector data) {
		return search(type, select, where, data, DEFAULT_TIMEOUT);
	}

	/**
	 * Queries the address pool(s) and returns the results, overriding the timeout for the call.
	 * 
	 * @param type
	 *            Search type. This can be one of the following.
	 *            <ul>
	 *                 <li><code>CROSS_MATCH</code> - Cross Match search. 
	 *                 <li><code>BROWSE</code> - Browse search. 
	 *                 <li><code>POSTCODE_LOOKUP</code> - Postcode lookup search. 
	 *                 <li><code>ADDR_KEY_LOOKUP</code> - Address key lookup search. 
	 *                 <li><code>COMPANY_SEARCH</code> - Company search. 
	 *                 <li><code>HOUSE_SEARCH</code> - House search. 
	 *                 <li><code>STREET_SEARCH</code> - Street search. 
	 *                 <li><code>POSTCODE_SEARCH</code> - Postcode search. 
	 *                 <li><code>SELECT</code> - Select search. 
	 *                 <li><code>FOCUS</code> - Focus search. 
	 *                 <li><code>QUICK_BROWSE</code> - Quick browse search. 
	 *                 <li><code>SEARCH</code> - Search search.
	 *             </ul>
	 * @param select
	 *            Select list containing the columns to be retrieved by the call.
	 * @param where
	 *            WHERE list columns that are associated with their respective data
	 *            values in <code>data</code>.
	 * @param data
	 *            WHERE list data values that are associated with their respective
	 *            columns in <code>where</code>.
	 * @param timeout
	 *            Timeout override in milliseconds. Negative values are rejected.
	 * @return <code>String</code> array containing the values of the fields as
	 *         specified in the <code>select</code> parameter. The order of the
	 *         values in the array corresponds to the order of the column names given
	 *         in <code>select</code>. Returns <code>null</code> if there is an
	 *         error.
	 *         <p>
	 * <em>Note that in connection-oriented mode a POOL criterion in the where list
	 *         causes the connection to be re-established.</em>
	 *         <p>    
	 * @exception NullPointerException
	 *                Is thrown when any element of the select, where or data
	 *                arrays is <code>null</code>.
	 * @see #search(int, String[], String[], String[])
	 */
	public synchronized String[] search(int type, String[] select, String[] where, String[] data, int timeout) {
		// A null array, an empty select list, a where/data length mismatch, a type outside
		// 0..MAX_SRCH_TYPE other than COLUMNS_SRCH_TYPE, or a negative timeout returns null with
		// BADARGS. A null element throws instead.
		if (select == null || where == null || data == null || select.length == 0 || where.length != data.length
				|| type < 0 || (type > MAX_SRCH_TYPE && type != COLUMNS_SRCH_TYPE) || timeout < 0) {
			errno = BADARGS;
			return null;
		}
		for (int i = 0; i < select.length; i++)
			if (select[i] == null) {
				errno = BADARGS;
				throw new NullPointerException();
			}
		for (int i = 0; i < where.length; i++)
			if (where[i] == null || data[i] == null) {
				errno = BADARGS;
				throw new NullPointerException();
			}

		return search(new SearchRec(type, select, where, data), timeout);
	}

	/**
	 * Polymorphic version of the search method using <code>Vectors</code> as
	 * parameters. See the equivalent <code>String[]</code> search method for a
	 * description of the rest of the parameters.
	 * 
	 * @see #search(int, String[], String[], String[], int)
	 */
	public String[] search(int type, Vector select, Vector where, Vector data, int timeout) {
		return search(type, (String[]) select.toArray(new String[select.size()]),
				(String[]) where.toArray(new String[where.size()]), (String[]) data.toArray(new String[data.size()]),
				timeout);
	}

	/**
	 * Auxiliary search routine which verifies the query and performs the search.
	 * 
	 * @param rec
	 *            <code>SearchRec</code> object containing the details of the search.
	 * @param timeout
	 *            Timeout in milliseconds.
	 * @return Array of results corresponding to the column names in
	 *         <code>SearchRec</code> or <code>null</code> if an error occurs.
	 */
	protected String[] search(SearchRec rec, int timeout) {
		errno = OK;
		// results is cleared first, so a rejected query leaves null rather than the previous rows.
		results = null;

		if (verifyQuery(rec)) {
			rec.setListType(listType);
			performSearch(rec, timeout);
		} else if (errno == OK) {
			errno = BADQRY;
		}

		return results;
	}
	
	/**
	 * Performs a search with the ambiguity fields (<code>LISTCOUNT</code>,
	 * <code>AMBIGLIST()</code> and the address elements) appended to the list of
	 * columns to retrieve, and displays an ambiguity dialog to allow the user to
	 * select one line from the ambiguity list when the list count is positive.
	 * 
	 * @param type
	 *            Search type.
	 * @param select
	 *            Select list containing the columns to be retrieved by the call.
	 * @param where
	 *            WHERE list columns that are associated with their respective data
	 *            values in <code>data</code>.
	 * @param data
	 *            WHERE list data values that are associated with their respective
	 *            columns in <code>where</code>.
	 * @return The row of return data selected from the ambiguity list, or
	 *   <code>null</code> if none.
	 * @exception NullPointerException
	 *                Is thrown when the select parameter is null, or
	 *                when any element of the search arguments is a null pointer.
	 * @see
	 * #search(int, String[], String[], String[])
	 */
	public String[] activeSearch(int type,
			                     String[] select,
			                     String[] where,
                                 String[] data) {
		
		return activeSearch(type, select, where, data, DEFAULT_TIMEOUT);
	}

	/**
	 * Polymorphic version of the activeSearch method using <code>Vectors</code> as
	 * parameters. See the equivalent <code>String[]</code> search method for a
	 * description of the rest of the parameters.
	 * 
	 * @see #activeSearch(int, String[], String[], String[])
	 *
	 */
	public String[] activeSearch(int type, Vector select, Vector where, Vector data) {
		return activeSearch(type, select, where, data, DEFAULT_TIMEOUT);
	}

	/**
	 * Highest level <code>activeSearch()</code> method which permits variation on
	 * the timeout for the query.
	 * 
	 * @param type
	 *            Search type. This can be one of the following.
	 *            <ul>
	 *                 <li><code>CROSS_MATCH</code> - Cross Match search. 
	 *                 <li><code>BROWSE</code> - Browse search. 
	 *                 <li><code>POSTCODE_LOOKUP</code> - Postcode lookup search. 
	 *                 <li><code>ADDR_KEY_LOOKUP</code> - Address key lookup search. 
	 *                 <li><code>COMPANY_SEARCH</code> - Company search. 
	 *                 <li><code>HOUSE_SEARCH</code> - House search. 
	 *                 <li><code>STREET_SEARCH</code> - Street search. 
	 *                 <li><code>POSTCODE_SEARCH</code> - Postcode search. 
	 *                 <li><code>SELECT</code> - Select search. 
	 *                 <li><code>FOCUS</code> - Focus search. 
	 *                 <li><code>QUICK_BROWSE</code> - Quick browse search. 
	 *                 <li><code>SEARCH</code> - Search search.
	 *             </ul>
	 * @param select
	 *            <b>String</b> array containing the columns to be retrieved by the
	 *            call.
	 * @param where
	 *            WHERE list columns that are associated with their respective data
	 *            values in <code>data</code>.
	 * @param data
	 *            WHERE list data values that are associated with their respective
	 *            columns in <code>where</code>.
	 * @param timeout
	 *            Timeout override in milliseconds.
	 * @return The row of return data selected from the ambiguity list, or
	 *   <code>null</code> if none.
	 * @exception NullPointerException
	 *                Is thrown when the select parameter is null, or
	 *                when any element of the search arguments is a null pointer.
	 * @see #activeSearch(int, String[], String[], String[])
	 */
	public String[] activeSearch(int type, String[] select, String[] where, String[] data, int timeout) {

		// Extend select list with ambiguity fields
	    int initLen = select.length;
		// Sixteen ambiguity columns follow the caller's columns. LISTCOUNT sits at index initLen,
		// which is the value checked below.
		String[] newSelect = new String[initLen + 16];

		for(int i = 0; i < initLen; i++)
			 newSelect[i] = select[i];

		newSelect[initLen] = "LISTCOUNT";
		newSelect[initLen + 1] = "LISTTYPE";
		newSelect[initLen + 2] = "AMBIGLIST()";
		newSelect[initLen + 3] = "ENAME";
		newSelect[initLen + 4] = "ORGANISATION";
		newSelect[initLen + 5] = "SUBBUILDING";
		newSelect[initLen + 6] = "BUILDINGNAME";
		newSelect[initLen + 7] = "BUILDINGNUMBER";
		newSelect[initLen + 8] = "DEPSTREET";
		newSelect[initLen + 9] = "STREET";
		newSelect[initLen + 10] = "DEPLOCALITY";
		newSelect[initLen + 11] = "DEPLOCALITY";
		newSelect[initLen + 12] = "LOCALITY";
		newSelect[initLen + 13] = "POSTTOWN";
		newSelect[initLen + 14] = "COUNTY";
		newSelect[initLen + 15] = "POSTCODE";

		// do search
		search(type, newSelect, where, data, timeout);

		// display a dialog if results are ambiguous
		if(results != null && !results[initLen].equals("") && Integer.parseInt(results[initLen]) > 0) {
			// The dialog is created once and reused for later ambiguous searches on this
			// connection.
			if (ambiguityDialog == null)
			  ambiguityDialog = new AmbigDialog(this, appName);
		    ambiguityDialog.show(newSelect);
			// The row chosen in the dialog replaces the search results, so results() afterwards
			// returns the chosen row.
			results = ambiguityDialog.results();
		}

		return results;
	}

	/**
	 * Polymorphic version of the activeSearch method using <code>Vectors</code> as
	 * parameters. See the equivalent <code>String[]</code> search method for a
	 * description of the rest of the parameters.
	 * 
	 * @see #activeSearch(int, String[], String[], String[], int)
	 *
	 */
	public String[] activeSearch(int type, Vector select, Vector where, Vector data, int timeout) {
		return activeSearch(type,
                (String[])select.toArray(new String[0]),
                (String[])where.toArray(new String[0]),
                (String[])data.toArray(new String[0]),
                timeout);		
	}

	/**
	 * Re-runs the previous search from the search history. Calling this function
	 * is permitted for MC objects operating in connectionless mode only.
	 * 
	 * @return The results of the previous search, or <code>null</code> if an
	 *         error occurs or no previous search is available.
	 * @see #columns()
	 */
	public String[] backSearch() {
		int timeout = DEFAULT_TIMEOUT;

		errno = OK;
		results = null;

		if (connectionMode != CONNECTIONLESS) {
			// Only connectionless mode keeps a history to step back through.
			errno = BADQRY;
			return null;
		}

		SearchRec rec = prevSearch();

		if (rec == null) {
			errno = BADQRY;
			return null;
		}

		if (verifyQuery(rec)) {
			rec.setListType(listType);
			performSearch(rec, timeout);
		} else if (errno == OK) {
			errno = BADQRY;
		}

		return results;
	}

	/**
	 * Removes the last two entries from the search history and returns the
	 * second to last one.
	 * 
	 * @return The previous search, or <code>null</code> if not in connectionless
	 *         mode or the history holds fewer than two searches.
	 */
	protected SearchRec prevSearch() {
		if (connectionMode != CONNECTIONLESS)
			return null;

		int size = history.size();
		if (size < 2)
			return null;
		// Drop the last entry from the history vector and take out the
		// one before it
		history.removeElementAt(--size);
		return (SearchRec) history.remove(--size);
	}

	/**
	 * Returns a string array containing the names of the columns returned by a
	 * query to the address server.
	 * 
	 * @param timeout
	 *            Timeout in milliseconds.
	 * @return String array of column names, or <code>null</code> if an error occurs.
	 * @see #columns()
	 */
	public synchronized String[] columns(int timeout) {
		results = null;
		errno = OK;
		if (timeout < 0) {
			errno = BADARGS;
			return null;
		}
		switch (connectionMode) {
		case WEBCONNECTION:
			errno = BADQRY;
			return null;
		case ONDEMAND:
			if(webService == null) {
				errno = SVHUP;
				return null;
			}
			
			List columns = new Vector();
			
			// Columns from every pool are appended in pool order and duplicates are kept. A pool
			// name with no dataset mapping passes null to the web service.
			for(int i = 0; i < poolNames.length; ++i) {
				String dataset = (String) datasetCodeValue.get(poolNames[i]);
				
				try {
					columns.addAll(webService.getColumns(dataset));
				} catch(IOException e) {
					errno = IOERR;
					return null;
				}
			}

			results = (String[]) columns.toArray(new String[0]);
				
			break;
		
		default:
			// Search type 99 asks for the column list, so the select and where counts are sent as
			// zero.
			SPD_Packet pkt = new SPD_Packet(SPD_Packet.MAKERPC, "MCDSearch", timeout);
			pkt.addParam(new PoolParam(poolNames));
			pkt.addParam(new SPD_Packet.StringParam(String.valueOf(COLUMNS_SRCH_TYPE)));
			pkt.addParam(new SPD_Packet.StringParam("0")); // Length of select array
			pkt.addParam(new SPD_Packet.StringParam("0")); // Length of where array
			SPD_Packet reply;

			try {
				Charset charset;
				if (connectionMode == CONNORIENTED) {
					reply = server.send(pkt, timeout);
					charset = server.getReceiveCharset();
				} else {
					reply = poolManager.send(pkt, timeout);
					charset = poolManager.getReceiveCharset();
				}

				if (reply.status() == 0) {
					// Text returned should be in format nCols, String[nCols]
					SPD_Packet.BinaryParam bp = (SPD_Packet.BinaryParam) reply.getParam(0);
					String s = new SPD_Packet.StringParam(bp, charset).value();
					int ncols = Integer.parseInt(s);
					results = new String[ncols];
					for (int i = 0; i < ncols; i++) {
						bp = (SPD_Packet.BinaryParam) reply.getParam(i + 1);
						results[i] = new SPD_Packet.StringParam(bp, charset).value();
					}
				} else {
					readPacketError(reply);
				}
			} catch (SPD_Link.TimeoutException timeoutEx) {
				errno = TIMEOUT;
			} catch (IOException ioEx) {
				// Pick the error matching the link that was used.
				errno = (connectionMode == CONNORIENTED) ? SVHUP : PMHUP;
			}
			
			break;
		}

		return results;
	}

	/**
	 * Maps the status of a reply packet to an error code.
	 * 
	 * @param packet
	 *            Reply packet returned by the server.
	 */
	private void readPacketError(SPD_Packet packet) {
		int error = packet.status();
		// Status 0 maps to OK, 1 to TIMEOUT, 2 to BADQRY, 3 to 5 to SVHUP, and 6 to CLIENTLICFAIL.
		// Any other status leaves errno unchanged.
		switch (error) {
		case 0:
			errno = OK;
			break;
		case 1:
			errno = TIMEOUT;
			break;
		case 2:
			errno = BADQRY;
			break;
		case 3:
		case 4:
		case 5:
			errno = SVHUP;
			break;
		case 6:
			errno = CLIENTLICFAIL;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a string array containing the names of the columns returned by a
	 * query to the address server.
	 * 
	 * @return String array of column names, or <code>null</code> if an error occurs.
	 * @see #columns(int)
	 */
	public String[] columns() {
		return columns(DEFAULT_TIMEOUT);
	}

	/**
	 * Returns a string array containing pool information in the form of
	 * property/value pairs.
	 * 
	 * @param poolName
	 *            Name of a single pool to retrieve information for, or
	 *            <code>null</code> to retrieve the list of pools.
	 * @return String array of pool information, or <code>null</code> if an error
	 *         occurs.
	 *         
	 * @see #poolInfo(String, int)
	 */
	public String[] poolInfo(String poolName) {
		return poolInfo(poolName, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Returns a string array containing pool information in the form of
	 * property/value pairs.
	 * 
	 * @param poolName
	 *            Name of a single pool to retrieve information for, or
	 *            <code>null</code> to retrieve the list of pools.
	 * @param timeout
	 *            Timeout in milliseconds. Negative values are rejected.
	 *            
	 * @return String array of pool information, or <code>null</code> if an error
	 *         occurs.
	 * 
	 * @see #poolInfo(String)
	 */
	public String[] poolInfo(String poolName, int timeout) {
		results = null;
		errno = OK;
		if (timeout < 0) {
			errno = BADARGS;
			return null;
		}
		switch (connectionMode) {
		case WEBCONNECTION:
			errno = BADQRY;
			return null;
		case ONDEMAND:

			if(webService == null) {
				errno = SVHUP;
				return null;
			}
			
			if (poolName == null) {
				List pools;
				
				try {
					pools = webService.getDatasets();
				} catch(IOException e) {
					errno = IOERR;
					return null;
				}
				
				int i = 0;
				int currentPool = 1;
				// Pairs are made up as "Pool1", code1, "Pool2", code2, so two datasets give four
				// elements.
				results = new String[pools.size() * 2];
				
				for(Iterator iterator = pools.iterator(); iterator.hasNext(); ) {
					results[i++] = "Pool" + Integer.toString(currentPool++);
					results[i++] = ((Dataset) iterator.next()).getCode();
				}
			} else {
				List parameters = new Vector();
				String dataset = (String) datasetCodeValue.get(poolName);
				
				if(dataset == null) {
					errno = BADPOOL;
					return null;
				}
				
				Map poolinfo;
				
				try {
					poolinfo = webService.getPoolInfo(dataset, timeout);
				} catch(IOException e) {
					errno = IOERR;
					return null;
				}
				
				// The pairs follow the map's iteration order, which a HashMap does not fix.
				for(Iterator iterator = poolinfo.keySet().iterator(); iterator.hasNext(); ) {
					String key = (String) iterator.next();
					parameters.add(key);
					parameters.add(poolinfo.get(key));
				}
				
			    results = (String[]) parameters.toArray(new String[parameters.size()]);
			}
			break;
			
		default:
			SPD_Packet pkt = new SPD_Packet(SPD_Packet.MAKERPC, "PoolInfo", timeout);
			String[] poolArray = new String[1];
			// With no pool name no PoolParam is added, which asks for the pool list.
			if (poolName != null) {
				poolArray[0] = poolName;
				pkt.addParam(new PoolParam(poolArray));
			}
			try {
				// Pool info always goes to the pool manager, even in connection-oriented mode.
				SPD_Packet reply = poolManager.send(pkt, timeout);
				int status = reply.status();
				switch (status) {
				case 0:
					int pktlen = reply.length();
					results = new String[pktlen];
					for (int i = 0; i < pktlen; i++) {
						SPD_Packet.BinaryParam bp = (SPD_Packet.BinaryParam) reply.getParam(i);
						results[i] = new SPD_Packet.StringParam(bp, poolManager.getReceiveCharset()).value();
					}
					break;
				case 1:
					errno = TIMEOUT;
					break;
				case 5:
					errno = BADPOOL;
					break;
				case 6:
					errno = CLIENTLICFAIL;
					break;
				default:
					errno = (connectionMode == CONNORIENTED) ? SVHUP : PMHUP;
					break;
				}
			} catch (SPD_Link.TimeoutException timeoutEx) {
				errno = TIMEOUT;
			} catch (IOException ioEx) {
				errno = (connectionMode == CONNORIENTED) ? SVHUP : PMHUP;
			}
			break;
		}

		return results;
	}

	/**
	 * Returns information about a field in each of the pools being queried.
	 * 
	 * @param fieldName
	 *            Name of the column for which to retrieve information.
	 * @param elem
	 *            One of the following:
	 *            <ul>
	 *             <li><code>FLD_DESC</code> retrieve description. 
	 *             <li><code>FLD_MAXINP</code> retrieve array of lengths for MC input. 
	 *             <li><code>FLD_MAXOUT</code> retrieve array of lengths for MC output. 
	 *             <li><code>FLD_PERM</code> retrieve array of permissions (1 = select, 2 = where). 
	 *             <li><code>FLD_SRC</code> retrieve array of source addresses. 
	 *             <li><code>FLD_FLAGS</code> retrieve array of flags. This can be a combination of any well-defined flags,
	 *                                        currently <code>USE_QUOTES</code> and <code>PPV_FLAG</code>.
	 *            </ul>
	 * @param timeout
	 *            Timeout in milliseconds. Negative values are rejected.
	 * @return String array of field information, or <code>null</code> if an error
	 *         occurs.
	 * 
	 * @see #fieldInfo(String, int)
	 */
	public String[] fieldInfo(String fieldName, int elem, int timeout) {
		errno = OK;
		results = null;

		if (fieldName == null) {
			errno = BADARGS;
			return null;
		}
		if (timeout < 0) {
			errno = BADARGS;
			return null;
		}
		switch (connectionMode) {
		case WEBCONNECTION:
			errno = BADQRY;
			return null;
		case ONDEMAND:
			String s;
			
			switch(elem) {
			case FLD_DESC:
				s = "eFldDesc";
				break;
			case FLD_MAXINP:
				s = "eFldMaxInp";
				break;
			case FLD_MAXOUT:
				s = "eFldMaxOut";
				break;
			case FLD_PERM:
				s = "eFldPerm";
				break;
			case FLD_SRC:
				s = "eFldSrc";
				break;
			case FLD_FLAGS:
				s = "eFldFlags";
				break;
			default:
				errno = BADARGS;
				return null;
			}
			
			results = new String[poolNames.length];
			
			for(int i = 0; i < poolNames.length; ++i) {
				String dataset = (String) datasetCodeValue.get(poolNames[i]);
				
				try {
					results[i] = webService.getFieldInfo(dataset, fieldName, s, timeout);
					
					// When the web service reports error code 3 for a pool, that pool's entry is
					// an empty string rather than a failure.
					if(webService.getErrorCode() == 3)
						results[i] = "";
				} catch(IOException e) {
					// An IOException here is reported as BADQRY, unlike columns() and poolInfo(),
					// which report IOERR.
					errno = BADQRY;
					results = null;
					return null;
				}
			}
			
			break;

		default:
			SPD_Packet pkt = new SPD_Packet(SPD_Packet.MAKERPC, "MCDSearch", timeout);
			pkt.addParam(new PoolParam(poolNames));
			// The field name and the requested element go after the type. The reply holds a count
			// followed by one value per pool.
			pkt.addParam(new SPD_Packet.StringParam("98"));
			pkt.addParam(new SPD_Packet.StringParam(fieldName));
			pkt.addParam(new SPD_Packet.StringParam(String.valueOf(elem)));
			SPD_Packet reply;
			try {
				Charset charset;
				if (connectionMode == CONNORIENTED) {
					reply = server.send(pkt, timeout);
					charset = server.getReceiveCharset();
				} else {
					reply = poolManager.send(pkt, timeout);
					charset = poolManager.getReceiveCharset();
				}
				// The reply holds the result count followed by one value per pool.
				int status = reply.status();
				switch (status) {
				case 0:
					int src = 0;
					int dst = 0;
					SPD_Packet.BinaryParam bp = (SPD_Packet.BinaryParam) reply.getParam(src++);
					String size = new SPD_Packet.StringParam(bp, charset).value();
					int count = poolNames.length;
					results = new String[Integer.parseInt(size)];
					while (count-- > 0) {
						bp = (SPD_Packet.BinaryParam) reply.getParam(src++);
						results[dst++] = new SPD_Packet.StringParam(bp, charset).value();
					}
					break;
				case 1:
					errno = TIMEOUT;
					break;
				case 2:
					errno = BADARGS;
					break;
				case 6:
					errno = CLIENTLICFAIL;
					break;
				default:
					errno = (connectionMode == CONNORIENTED) ? SVHUP : PMHUP;
					break;
				}
			} catch (SPD_Link.TimeoutException timeoutEx) {
				errno = TIMEOUT;
			} catch (IOException ioEx) {
				errno = (connectionMode == CONNORIENTED) ? SVHUP : PMHUP;
			}
			break;
		}

		return results;

	}

	/**
	 * Version of the <code>fieldInfo()</code> function using the default timeout.
	 * 
	 * @see #fieldInfo(String, int, int)
	 */
	public String[] fieldInfo(String fieldName, int elem) {
		return fieldInfo(fieldName, elem, DEFAULT_TIMEOUT);
	}

	/**
	 * Sets the connection mode and re-establishes the connection. See
	 * <code>CONNECTIONLESS</code>, <code>STATELESS</code>,
	 * <code>CONNORIENTED</code>, <code>WEBCONNECTION</code> and
	 * <code>ONDEMAND</code> for more information.
	 * <p>
	 * 
	 * @param mode
	 *            The requested connection mode. If the mode selected is the same as
	 *            the current mode, this call has no effect. If an unknown
	 *            mode is specified, connection-oriented mode is used.
	 * @return <code>true</code> if the connection mode is updated successfully.
	 * @see #CONNECTIONLESS
	 * @see #STATELESS
	 * @see #CONNORIENTED
	 * @see #mode()
	 * @see #WEBCONNECTION
	 */
	public synchronized boolean setMode(int mode) {
		errno = OK;
		if (mode == this.connectionMode)
			return true;

		switch (mode) {
		case CONNECTIONLESS:
			this.connectionMode = CONNECTIONLESS;
			// A new history is created before reconnect, because connect clears it and expects it
			// to be non-null.
			this.history = new Vector();
			break;

		case STATELESS:
			this.connectionMode = STATELESS;
			break;

		case WEBCONNECTION:
			this.connectionMode = WEBCONNECTION;
			break;

		case ONDEMAND:
			this.connectionMode = ONDEMAND;
			break;
			
		case CONNORIENTED:
			this.connectionMode = CONNORIENTED;
			break;
			
		// An unknown mode maps to connection-oriented. Because it differs from the current mode
		// number, the connection is rebuilt even when the object is already connection-oriented.
		default:
			this.connectionMode = CONNORIENTED;
			break;
		}

		try {
			reconnect();
		} catch (IOException e) {
			errno = IOERR;
		}

		// Besides an IOException, requestServer can leave BADPOOL, CLIENTLICFAIL or IOERR in errno
		// without throwing, and the result reflects that.
		return errno == OK;
	}

	/**
	 * Returns the mode of operation for this connection.
	 * 
	 * @return Flags specifying connection mode of this object.
	 * @see #setMode
	 * @see #switchPool(String)
	 */
	public synchronized int mode() {
		return this.connectionMode;
	}

	/**
	 * Switches to a pool other than the one selected in the constructor or by a
	 * previous call to this method.
	 * 
	 * @param poolname
	 *            A String containing the name of the pool to be switched to. Must
	 *            not be empty.
	 * @return <code>true</code> if the pool name is accepted and the pool exists on
	 *         the server.
	 * @see #switchPool(String[])
	 */
	public boolean switchPool(String poolname) {
		if (poolname == null || poolname.length() == 0) {
			errno = BADARGS;
			return false;
		}

		return switchPool(new String[] { poolname });
	}

	/**
	 * Switches to a pool other than the one selected in the constructor or by a
	 * previous call to one of the <code>switchPool()</code> methods. If running in
	 * connection-oriented mode, only one pool name may appear in the array and the
	 * connection is re-established; otherwise multiple pool names may be entered.
	 * 
	 * @param poolNames
	 *            A String array containing the names of the pools to be switched to.
	 *            No entry may be <code>null</code> or blank.
	 * @return <code>true</code> if the pool names are accepted and the pools exist
	 *         on the server.
	 * @see #switchPool(String)
	 */
	public synchronized boolean switchPool(String[] poolNames) {
		if (poolNames == null || poolNames.length == 0) {
			errno = BADARGS;
			return false;
		}

		// Check for null/blank elements of the array
		for (int i = 0; i < poolNames.length; i++) {
			if (poolNames[i] == null || poolNames[i].trim().equals("")) {
				errno = BADARGS;
				return false;
			}
		}

		if (this.connectionMode == CONNORIENTED) {
			// A connection-oriented server serves one pool, so several names are rejected before
			// any server call.
			if (poolNames.length > 1) {
				errno = MULTIPOOL;
				return false;
			}
		}

		// If in WebConnection mode, no pool names to check against.
		if(connectionMode == WEBCONNECTION) {
			this.poolNames = poolNames.clone();
		} else {
			// Check pool list against server; poolInfo sets errno when it gets no list
			String[] serverPools = poolInfo(null);
			if (serverPools == null)
				return false;
			List allPools = Arrays.asList(serverPools);

			for (int i = 0; i < poolNames.length; i++) {
				if (!allPools.contains(poolNames[i])) {
					errno = BADPOOL;
					return false;
				}
			}
		}

		this.poolNames = poolNames.clone();
		errno = OK;

		try {
			// Other modes send the pool names with every request, so only a connection-oriented
			// link has to be rebuilt.
			if (this.connectionMode == CONNORIENTED)
				reconnect();
		} catch (IOException e) {
			errno = IOERR;
		}

		return errno == OK;
	}

	/**
	 * Version of the <code>switchPool()</code> function that accepts vectors of
	 * pool names rather than arrays.
	 * 
	 * @see #switchPool(String[])
	 * @see #switchPool(String)
	 */
	public boolean switchPool(Vector poolnames) {
		if (poolnames == null || poolnames.size() == 0) {
			errno = BADARGS;
			return false;
		}
		return switchPool((String[]) poolnames.toArray(new String[poolnames.size()]));
	}

	/**
	 * Returns an array of Strings that contains the names of the pools this
	 * connection is querying.
	 * 
	 * @return Array of pool names.
	 * @see #switchPool(String)
	 */
	public synchronized String[] pools() {
		// A clone is returned, so the pool list can only be changed through switchPool or a POOL
		// criterion.
		return poolNames.clone();
	}

	/**
	 * Returns information about the last operation.
	 * 
	 * @return One of the following values:
	 *         <ul>
	 *                 <li><code>OK</code> -- Operation completed successfully. 
	 *                 <li><code>BADARGS</code> -- Bad arguments supplied to call. 
	 *                 <li><code>IOERR</code> -- I/O error. 
	 *                 <li><code>TIMEOUT</code> -- Query timed out. 
	 *                 <li><code>PMHUP</code> -- Pool manager has hung up. 
	 *                 <li><code>SVHUP</code> -- Server has hung up. 
	 *                 <li><code>MULTIPOOL</code> -- Multi-pool queries not allowed. 
	 *                 <li><code>BADQRY</code> -- Query rejected. 
	 *                 <li><code>BADPOOL</code> -- Bad pool name. 
	 *                 <li><code>CLIENTLICFAIL</code> -- Client license failure. Ensure that the 
	 *                                                   client you are using is licensed. 
	 *         </ul>
	 * @see #OK
	 * @see #BADARGS
	 * @see #IOERR
	 * @see #TIMEOUT
	 * @see #PMHUP
	 * @see #SVHUP
	 * @see #MULTIPOOL
	 * @see #BADQRY
	 * @see #BADPOOL
	 * @see #CLIENTLICFAIL
	 * @see #strerror
	 */
	public synchronized int errno() {
		return errno;
	}

	/**
	 * Returns a printable string describing the given error code. Undefined codes
	 * return an empty string.
	 * 
	 * @param stat
	 *            Error status code.
	 * @return Printable string specifying the error type.
	 * @see #errno
	 */
	public String strerror(int stat) {
		String rtn = null;

		switch (stat) {
		case OK:
			rtn = "Success";
			break;
		case BADARGS:
			rtn = "Invalid method argument(s)";
			break;
		case IOERR:
			rtn = "I/O error";
			break;
		case TIMEOUT:
			rtn = "Response timeout";
			break;
		case PMHUP:
			rtn = "Connection to Pool Manager broken";
			break;
		case SVHUP:
			rtn = "Connection to server broken";
			break;
		case MULTIPOOL:
			rtn = "Multi-pool queries not allowed in connection-oriented mode";
			break;
		case BADQRY:
			rtn = "Query rejected";
			break;
		case BADPOOL:
			rtn = "No such pool(s)";
			break;
		case CLIENTLICFAIL:
			rtn = "Client application not licensed";
			break;
		default:
			rtn = "";
			break;
		}

		return rtn;
	}

	/**
	 * Returns the most recent list of results returned.
	 * 
	 * @return <code>String</code> array of most recent query results.
	 *         <code>null</code> if there was an error or no results have been
	 *         obtained yet.
	 */
	public synchronized String[] results() {
		// A clone is returned, so callers cannot change the stored results.
		return results == null ? null : results.clone();
	}

	/**
	 * Frees the links before object destruction.
	 * 
	 * @see #disconnect
	 */
	protected void finalize() {
		disconnectNoThrow();
	}

	// Private stuff

	/**
	 * Method which sets up a connection for the current mode. Called from the
	 * constructor and from <code>reconnect()</code>.
	 * 
	 * @param host
	 *            The DNS name or IP address of the server to which we will connect
	 *            (including port, if ever non-default).
	 * @exception IOException
	 *                Thrown if there is an I/O error.
	 */
	private void connect(String host) throws IOException {
		int delimidx;
		int portno;
		String hostname;

		switch (connectionMode) {
		case CONNECTIONLESS:
			// Only the first colon splits host and port, and the port must be numeric or
			// Integer.parseInt throws. Without a colon the pool manager port is used.
			delimidx = host.indexOf(':');
			hostname = host;
			portno = McConnection.POOLMGR_PORT;

			if (delimidx != -1) {
				hostname = host.substring(0, delimidx);
				portno = Integer.parseInt(host.substring(delimidx + 1));
			}

			// A new connection starts with no list type, so the first search is not tied to an old
			// ambiguity list.
			this.listType = -1;
			// history must already be non-null here. The constructor and setMode create it before
			// calling connect.
			this.history.removeAllElements();
			this.poolManager = new SPD_Link(hostname, portno, timeout);
			this.poolManager.sendRegisterConnect("Matchcode Client", appName);
			// This must follow sendRegisterConnect, because poolInfo sends its request over the
			// pool manager link.
			readEncodingFromPool();
			break;

		case STATELESS:
			delimidx = host.indexOf(':');
			hostname = host;
			portno = McConnection.POOLMGR_PORT;

			if (delimidx != -1) {
				hostname = host.substring(0, delimidx);
				portno = Integer.parseInt(host.substring(delimidx + 1));
			}

			this.poolManager = new SPD_Link(hostname, portno, timeout);
			this.poolManager.sendRegisterConnect("Matchcode Client", appName);
			readEncodingFromPool();
			break;

		case CONNORIENTED: // Automatically falls through to default case
		default:
			delimidx = host.indexOf(':');
			hostname = host;
			portno = McConnection.POOLMGR_PORT;

			if (delimidx != -1) {
				hostname = host.substring(0, delimidx);
				portno = Integer.parseInt(host.substring(delimidx + 1));
			}

			this.poolManager = new SPD_Link(hostname, portno, timeout);
			this.poolManager.sendRegisterConnect("Matchcode Client", appName);
			try {
				requestServer();
			} catch (IOException e) {
				// If requestServer throws an exception, then the connection
				// has failed; otherwise we are registered with the server.
				poolManager.disconnect();
				poolManager = null;
				// Re-throw (ie. let the caller sort it out).
				throw e;
			}
			// The encoding is read after requestServer so that the charset can also be applied to
			// the new server link.
			readEncodingFromPool();
			break;

		case WEBCONNECTION:
			// the web connection sends a test query on creation
			this.webConn = new WebConnection(host);
			break;
			
		case ONDEMAND:
			// StringTokenizer skips empty tokens, so "host::cc:ac" counts as three tokens. Three
			// tokens mean host:cc:ac, and four mean host:port:cc:ac.
			StringTokenizer t = new StringTokenizer(host, ":", false);
			int tokenCount = t.countTokens();
			
			// A bad host spec does not throw. It sets BADARGS and leaves webService null, and
			// columns() and poolInfo() then report SVHUP.
			if(tokenCount != 3 && tokenCount != 4) {
				errno = BADARGS;
				break;
			}
			
			hostname = t.nextToken();
			
			if(tokenCount == 4) {
				hostname += ':' + t.nextToken();
			}
			
			String cc = t.nextToken();
			String ac = t.nextToken();

			this.webService = new WebServiceClient(hostname, cc, ac);

			this.datasetCodeValue = new HashMap();
			List datasets = webService.getDatasets();
			
			for(Iterator i = datasets.iterator(); i.hasNext(); ) {
				Dataset currentDataset = (Dataset) i.next();
				// Pool names given by the caller are looked up by dataset code, and the mapped
				// value is what the web service calls receive.
				this.datasetCodeValue.put(currentDataset.getCode(), currentDataset.getValue());
			}
			break;
		}
	}

	/**
	 * Drops the current links and connects again to the stored host using the
	 * current mode and pool names.
	 * 
	 * @exception IOException
	 *                Thrown if there is a problem with querying the server.
	 * @see #switchPool(String)
	 * @see #setMode(int)
	 */
	private void reconnect() throws IOException {
		disconnectNoThrow();
		connect(this.hostName);
	}

	/**
	 * Gets the encoding format from the pool.
	 */
	private void readEncodingFromPool() {
		boolean matchcodeFound = false;
		boolean version6Found = false;
		// Check the right number of pools have been connected to
		if (poolNames.length != 1)
			return;

		// poolInfo overwrites errno and results, so both are saved and restored. This keeps a
		// connect or reconnect from leaving the pool info reply as the last result.
		int error = this.errno;
		String[] results = this.results;

		String[] poolInfo = poolInfo(poolNames[0]);

		this.errno = error;
		this.results = results;

		if (poolInfo == null)
			return;

		for (int i = 0; i < poolInfo.length; ++i) {
			if (poolInfo[i].equals("ENCODINGFORMAT")) {
				// poolInfo returns property/value pairs, so the value follows the name at i + 1.
				// An unknown charset name makes Charset.forName throw.
				Charset charset = Charset.forName(poolInfo[i + 1]);

				if (this.poolManager != null)
					this.poolManager.setCharsets(charset);

				if (this.server != null)
					this.server.setCharsets(charset);

				// An ENCODINGFORMAT entry takes precedence, so the fallback below is only applied
				// when the pool does not report one.
				return;
			}
			else if (poolInfo[i].equals("PRODUCTNAME") && poolInfo[i + 1].equals("Matchcode")) 
				matchcodeFound = true;
			else if (poolInfo[i].equals("APIVERSION") && poolInfo[i + 1].startsWith("6.")) 
				version6Found = true;
		}

		// If no encoding format and it is Matchcode and Version 6
		// then send latin1 and receive UTF-8
		if (matchcodeFound && version6Found) {
			Charset sendCharset = Charset.forName("latin1");
			Charset receiveCharset = Charset.forName("UTF-8");
			
			if (this.poolManager != null) {
				this.poolManager.setSendCharset(sendCharset);
				this.poolManager.setReceiveCharset(receiveCharset);
			} 
			
			if (this.server != null){
				this.server.setSendCharset(sendCharset);
				this.server.setReceiveCharset(receiveCharset);
			}
		}
	}

	/**
	 * Method which sends a server port request to the pool manager and connects to
	 * the address data server it returns.
	 * 
	 * @exception IOException
	 *                Thrown if a link to the pool manager cannot be established if
	 *                it is down or if there is a socket error.
	 */
	private void requestServer() throws IOException, SPD_Link.TimeoutException {
		// An existing server link is closed first, so that at most one server link is ever open.
		if (server != null) {
			server.disconnect();
			server = null;
		}

		// Send a ServerPort packet to the pool manager
		SPD_Packet pkt = new SPD_Packet(SPD_Packet.MAKERPC, "ServerPort", timeout);
		pkt.addParam(new SPD_Packet.StringParam("MCDSearch"));
		pkt.addParam(new PoolParam(poolNames));
		pkt = poolManager.send(pkt, timeout);

		// Was it successful?
		int stat = pkt.status();
		// A successful reply must carry exactly the address and the port. Any other shape falls
		// through to IOERR.
		if (stat == 0 && pkt.length() == 2) {
			// Params 0, 1 contain the IP address and port of the server,
			// respectively
			SPD_Packet.BinaryParam par = (SPD_Packet.BinaryParam) pkt.getParam(0);
			int ipaddr = SPD_Packet.bswap(new SPD_Packet.IntParam(par).value());
			String svrhost = "" + ((ipaddr >> 24) & 0xff) + "." + ((ipaddr >> 16) & 0xff) + "."
					+ ((ipaddr >> 8) & 0xff) + "." + (ipaddr & 0xff);
			par = (SPD_Packet.BinaryParam) pkt.getParam(1);
			int svrport = SPD_Packet.bswap(new SPD_Packet.IntParam(par).value());
			// Establish connection to the server
			server = new SPD_Link(svrhost, svrport, timeout);
			// Set success status
			errno = OK;
		} else if (stat == 3 || stat == 4) {
			errno = BADPOOL;
		} else if (stat == 6) {
			// The client is not licensed for the pool.
			errno = CLIENTLICFAIL;
		} else {
			// Assume IO error
			errno = IOERR;
		}
	}

	/**
	 * Method which queries the appropriate server with given values from the search
	 * list and stores the returned values in <code>results</code>.
	 * 
	 * @param newSearch
	 *            A <code>SearchRec</code> defining a search.
	 * @param timeout
	 *            The timeout for the request in milliseconds.
	 */
	private void performSearch(SearchRec newSearch, int timeout) {
		switch (connectionMode) {
		case WEBCONNECTION:
			webConn.performSearchWeb(newSearch, timeout);
			break;
			
		case ONDEMAND:
			results = null;
			List retVal = new Vector();
			
			for(int i = 0; i < poolNames.length; ++i) {
				String dataset = (String) datasetCodeValue.get(poolNames[i]);
				
				if(dataset == null) {
					errno = BADPOOL;
					return;
				}
				
				String s;
				
				switch(newSearch.type()) {
				case CROSS_MATCH:
					s = "eCrossMatch";
					break;
				case BROWSE:
					s = "eBrowse";
					break;
				case POSTCODE_LOOKUP:
					s = "ePostcodeLookup";
					break;
				case ADDR_KEY_LOOKUP:
					s = "eAddressKeyLookup";
					break;
				case COMPANY_SEARCH:
					s = "eCompanySearch";
					break;
				case HOUSE_SEARCH:
					s = "eHouseSearch";
					break;
				case STREET_SEARCH:
					s = "eStreetSearch";
					break;
				case POSTCODE_SEARCH:
					s = "ePostcodeSearch";
					break;
				case SELECT:
					s = "eSelect";
					break;
				case FOCUS:
					s = "eFocus";
					break;
				case QUICK_BROWSE:
					s = "eQuickBrowse";
					break;
				case SEARCH:
					s = "eSingleSearch";
					break;
				default:
					errno = BADARGS;
					return;
				}
				
		        // Null select entries are rejected here as well, because a history search can
		        // reach this point without passing through the public overload.
		        List select = Arrays.asList(newSearch.select());
		        
		        if(select.contains(null)) {
		        	errno = BADARGS;
		        	throw new NullPointerException();
		        }
		        
				String where[] = newSearch.where();
				String data[] = newSearch.data();
				
				if(where.length != data.length) {
					errno = BADARGS;
					return;
				}
				
		        List query = new Vector();
		        
		        for(int k = 0; k < where.length; ++k) {
		            // Criteria with an empty column name are not sent. Each one is quoted as
		            // NAME="value", without escaping quotes in the value.
		            if(!where[k].equals("")) {
		            	StringBuffer queryElement = new StringBuffer(where[k]);

		            	queryElement.append("=\"");
		            	queryElement.append(data[k]);
		            	queryElement.append("\"");
		                query.add(queryElement.toString());
		            }
		        } 
				
		        Map wsResults;

				try {
					wsResults = webService.getSearch(dataset, s, select, query, timeout);
				} catch(IOException e) {
		        	errno = IOERR;
		        	
		        	return;
		        }
		        
		        for(Iterator iterator = select.iterator(); iterator.hasNext(); ) {
		            String currentField = (String) iterator.next();
		        	String currentValue = (String) wsResults.get(currentField);
		        	
		        	// A selected field missing from the reply becomes an empty string, so each
		        	// pool contributes exactly one value per select entry.
		        	if(currentValue == null)
		        		currentValue = "";
		        	
		        	retVal.add(currentValue);
		        }
			}
			
			results = (String[]) retVal.toArray(new String[retVal.size()]);
			break;
			
		default:

			SPD_Packet pkt = new SPD_Packet(SPD_Packet.MAKERPC, "MCDSearch", timeout);
			boolean includeNewSearch = checkHistory(newSearch);
			boolean ok = false;
			// Add pool name(s) as first parameter
			pkt.addParam(new PoolParam(poolNames));
			if (connectionMode != CONNECTIONLESS) {
				// Connection-oriented or stateless mode of operation:
				// only the new search is sent.
				newSearch.encode(pkt);
			} else {
				// Connectionless mode: build packet with search,
				// which includes history, if any is present.
				int i = 0;
				int j;
				// The loop sends every history entry except the last one, skipping marked entries,
				// and leaves j at 1 when the history is non-empty and at 0 when it is empty. With
				// history [A, B, C] it encodes A and B, and the branch below then adds C and the
				// new search. With an empty history only the new search goes out.
				for (j = history.size(); j > 1; --j) {
					SearchRec currentSearch = (SearchRec) history.elementAt(i);
					if (!currentSearch.marked())
						currentSearch.encode(pkt);
					++i;
				}
				if (includeNewSearch) {
					if (j == 1) {
						// Include the last search of the history as well.
						((SearchRec) history.lastElement()).encode(pkt);
					}
					// Now send the current search
					newSearch.encode(pkt);
				} else {
					// New search gets sent with the select list of the new
					// search but using criteria of the saved search.
					SearchRec currentSearch = (SearchRec) history.lastElement();
					SearchRec mutantSearch = new SearchRec(currentSearch.type(), newSearch.select(),
							currentSearch.where(), currentSearch.data());
					mutantSearch.encode(pkt);
				}
			}

			SPD_Packet reply;

			try {
				Charset charset;
				if (connectionMode == CONNORIENTED) {
					reply = server.send(pkt, timeout);
					charset = server.getReceiveCharset();
				} else {
					reply = poolManager.send(pkt, timeout);
					charset = poolManager.getReceiveCharset();
				}

				// results is only allocated when the reply passed the header checks. Otherwise it
				// stays null and errno holds the cause.
				int i = checkSearchResults(newSearch, reply, charset);
				if (i > 0) {
					ok = true;
					results = new String[i];
					unpackSearchResults(newSearch, reply, charset);
				}
			} catch (SPD_Link.TimeoutException timeoutEx) {
				errno = TIMEOUT;
			} catch (IOException ioEx) {
				errno = (connectionMode == CONNORIENTED) ? SVHUP : PMHUP;
			}
			// The history is updated whether the search failed, timed out or not, so that entries
			// marked by checkHistory are restored on failure.
			updateHistory(newSearch, includeNewSearch, ok);

			break;
		}
		
	}

	// Marks history entries made obsolete by the new search; returns whether the
	// new search itself is to be sent and stored.
	private boolean checkHistory(SearchRec search) {
		int numberMarked = 0;
		boolean includeNewSearch = true;
		// In modes other than connectionless the history is null here, so the new search is always
		// sent on its own.
		if (history == null || history.size() == 0) {
			return includeNewSearch;
		}

		switch (search.type()) {
		case SELECT:
			// history is kept as it is
			break;

		case FOCUS:
			// if the last search was a focus then mark it
			int listType = search.getFocusListType();
			SearchRec previousSearch = (SearchRec) history.lastElement();
			if (previousSearch.type() == FOCUS) {

				// A marked entry is rotated to the front of the vector so that lastElement()
				// yields the entry before it on the next pass. The encoding loop in performSearch
				// skips marked entries, and cleanHistory drops them once the search succeeds.
				previousSearch.mark();
				history.removeElementAt(history.size() - 1);
				history.insertElementAt(previousSearch, 0);
				++numberMarked;
			}

			// mark preceding select searches that have the same listtype
			while (numberMarked < history.size()) {
				previousSearch = (SearchRec) history.lastElement();
				if (previousSearch.type() != SELECT || previousSearch.listtype() != listType)
					break;
				// When a matching SELECT is marked, the new FOCUS is not stored as its own entry.
				// It is sent as the stored criteria with the new select list, and updateHistory
				// later swaps only the select list of the last entry.
				includeNewSearch = false;
				previousSearch.mark();
				history.removeElementAt(history.size() - 1);
				history.insertElementAt(previousSearch, 0);
				++numberMarked;
			}
			break;

		// Any search other than SELECT or FOCUS starts a new chain, so earlier searches are never
		// sent again with it.
		default:
			// Discard all searches
			history.removeAllElements();
			break;
		}

		return includeNewSearch;
	}

	/**
	 * Determine if server data is valid. The parameter counts returned for each
	 * pool are checked; on success the total number of result strings is
	 * returned, otherwise errno is set.
	 * 
	 * @param search
	 *            The search record associated with this query.
	 * @param reply
	 *            Reference to reply packet returned by server.
	 * @return Total number of strings in reply list.
	 */
	private int checkSearchResults(SearchRec search, SPD_Packet reply, Charset charset) {
		int poolCount = poolNames.length;
		int pktlen = reply.length();
		int total = 0;
		int nerrors = 0;
		int expected = search.select().length;

		// Should get a parameter of the form
		// nCols [, listType]
		// for each pool in the request list, followed by the values.

		switch (reply.status()) {

		case 0:
			// Each pool's block is one header "nCols[,listType]" followed by nCols values, so the
			// next header sits at total. For 2 pools and 3 columns the headers are params 0 and 4,
			// total ends at 8, and the method returns 2 * 3 = 6.
			while (poolCount-- > 0 && total <= pktlen) {
				SPD_Packet.BinaryParam bp = (SPD_Packet.BinaryParam) reply.getParam(total);
				String tmp = new SPD_Packet.StringParam(bp, charset).value();
				int commaIdx = tmp.indexOf(',');
				int nparams;
				if (commaIdx == -1)
					nparams = Integer.parseInt(tmp);
				else
					nparams = Integer.parseInt(tmp.substring(0, commaIdx));
				// A pool that returns zero columns only advances total by its header and counts as
				// an error. It does not fail the whole reply.
				if (nparams == 0) {
					nerrors++;
				} else if (nparams != expected) {
					// Returning incorrect columns results in fatal error.
					total = 0;
					break;
				}
				total += nparams + 1; // Total so far PARAMS returned; includes
				// metadata parameter.
			}

			// A total past the packet length means the headers claimed more params than arrived. A
			// total of 0 means no usable block.
			if (total > pktlen || total == 0) {
				errno = IOERR;
			} else {
				// Report back total length of returned data.
				total = poolNames.length * expected;
			}
			break;

		case 1:
			errno = TIMEOUT;
			total = 0;
			break;

		case 3:
		case 4:
			errno = BADPOOL;
			total = 0;
			break;

		case 5:
			errno = BADQRY;
			total = 0;
			break;

		case 6:
			errno = CLIENTLICFAIL;
			total = 0;
			break;

		default:
			errno = IOERR;
			total = 0;
			break;

		}

		return total;
	}

	/**
	 * Unpacks the strings from the incoming packet into the results array. The
	 * first parameter may also carry the list type.
	 * 
	 * @param search
	 *            Reference to search record which generated this query.
	 * @param reply
	 *            Reference to reply packet returned by server.
	 */
	private void unpackSearchResults(SearchRec search, SPD_Packet reply, Charset charset) {
		int ncols = search.select().length;
		int poolCount = poolNames.length;

		int col, i;
		String tmp;

		// The list type is read only for a single pool, from the text after the comma in the first
		// header. Without a comma it becomes -1, meaning no list. With several pools listType
		// keeps its previous value.
		if (poolNames.length == 1) {

			// With a single pool the list type is extracted from the first parameter
			SPD_Packet.BinaryParam bp = (SPD_Packet.BinaryParam) reply.getParam(0);
			tmp = new SPD_Packet.StringParam(bp, charset).value();
			if ((i = tmp.indexOf(',')) == -1)
				listType = -1;
			else {
				tmp = tmp.substring(i + 1);
				listType = Integer.parseInt(tmp);
			}
		}

		// Build results array for each pool: its block is a header "nCols[,listType]" and then its
		// values, as checkSearchResults counts them, and fills the pool's own slice of results.
		int src = 0;
		for (int pool = 0; pool < poolCount; pool++) {
			tmp = new SPD_Packet.StringParam((SPD_Packet.BinaryParam) reply.getParam(src), charset).value();
			int nparams = Integer.parseInt((i = tmp.indexOf(',')) == -1 ? tmp : tmp.substring(0, i));
			for (col = 0; col < nparams; col++) {
				SPD_Packet.BinaryParam bp = (SPD_Packet.BinaryParam) reply.getParam(src + col + 1);
				results[pool * ncols + col] = new SPD_Packet.StringParam(bp, charset).value();
			}
			src += nparams + 1;
		}
	}

	/**
	 * Removes stored history vector entries that are marked.
	 */
	private void cleanHistory() {
		for (int i = 0; i < history.size();) {
			SearchRec search = (SearchRec) history.elementAt(i);
			if (search.marked()) {
				history.removeElementAt(i);
			} else
				++i;
		}
	}

	/**
	 * Updates the contents of the history list which will be used at FOCUS time.
	 * Only used in connectionless mode.
	 * 
	 * @param newSearch
	 *            Search record just queried.
	 * @param includeNewSearch
	 *            Whether the new search is to be added to the history.
	 * @param searchOK
	 *            True if successed, False otherwise.
	 */
	private void updateHistory(SearchRec newSearch, boolean includeNewSearch, boolean searchOK) {
		if (connectionMode != CONNECTIONLESS)
			return;

		if (searchOK) {
			// Delete the marked searches
			cleanHistory();

			if (includeNewSearch) {
				// Add a copy of the new search to the history.
				history.addElement(new SearchRec(newSearch));
			} else {
				// Don't add the new search; instead replace the select list of the
				// last entry in history vector.
				if (history.size() > 0) {
					SearchRec lastEntry = (SearchRec) history.lastElement();
					// The replacement keeps the type, criteria and list type of the stored entry
					// and takes only the new select list. This matches what performSearch sent for
					// this case.
					SearchRec newEntry = new SearchRec(lastEntry.type(), newSearch.select(), lastEntry.where(),
							lastEntry.data(), lastEntry.listtype());
					history.removeElementAt(history.size() - 1);
					history.addElement(newEntry);
				}
			}
		} else {
			// Unmark the entries that checkHistory marked and moved to the front, and move them
			// back to the end in the order they were taken from it
			while (history.size() > 0 && ((SearchRec) history.firstElement()).marked()) {
				SearchRec search = (SearchRec) history.remove(0);
				search.unmark();
				history.addElement(search);
			}
		}

	}

	/**
	 * Method which splits a pool spec into whitespace-trimmed, comma delimited
	 * pool names and replaces the global pool name array with them. The method
	 * fails if no name is found, if more than one name is found in
	 * connection-oriented mode, or if the search is a SELECT or FOCUS.
	 * 
	 * @param poolstr
	 *            The data value of a POOL search criterion.
	 * @param search
	 *            The search just recorded; used to reject FOCUS/SELECT calls.
	 */
	private boolean verifyPoolSpec(String poolstr, SearchRec search) {
		boolean ok = false;
		// Empty tokens between commas are never stored. For example, " A, ,B," yields ["A", "B"].
		StringTokenizer strtok = new StringTokenizer(poolstr, ",", false);
		int cnt = strtok.countTokens();
		String[] tmp = new String[cnt];
		cnt = 0;
		while (strtok.hasMoreTokens()) {
			String next = strtok.nextToken().trim();
			if (next.length() > 0)
				tmp[cnt++] = next;
		}

		// The global pool list is replaced before the checks below, so a spec that is then
		// rejected still leaves poolNames changed. A spec with no names leaves it empty.
		poolNames = new String[cnt];
		// Update the application global pool names
		for (int i = 0; i < cnt; i++)
			poolNames[i] = tmp[i];

		if (cnt == 0) {
			errno = BADARGS;
		} else if (connectionMode == CONNORIENTED && cnt > 1) {
			errno = MULTIPOOL;
		} else if (search.type() == SELECT || search.type() == FOCUS) {
			errno = BADQRY;
		} else
			ok = true;

		return ok;

	}

	/**
	 * Method which verifies that SELECT and FOCUS searches are not made against
	 * multiple pools, and applies a POOL criterion from the where list if present.
	 * 
	 * @param search
	 *            <code>SearchRec</code> object defining the search to be performed.
	 * @return <code>true</code> if this is a valid search, <code>false</code>
	 *         otherwise (errno may be set if a false value is returned here).
	 */
	private boolean verifyQuery(SearchRec search) {
		// Check where list for POOL entries
		String[] where = search.where();
		String[] data = search.data();
		String poolstr = null;
		int i = where.length - 1;
		boolean ok = true;

		// SELECT/FOCUS are not allowed with multiple pools
		if (poolNames.length > 1 && (search.type() == SELECT || search.type() == FOCUS)) {
			ok = false;
		}

		// The where list is scanned from the end, so the last POOL criterion wins, matched
		// ignoring case. A POOL value made only of whitespace and commas is passed over and the
		// scan continues with earlier entries.
		while (ok) {
			// Locate next where element called POOL (case insensitive)
			for (; i >= 0 && !where[i].equalsIgnoreCase("POOL"); --i) {
			}
			if (i < 0)
				break;
			poolstr = data[i];
			// Check pool spec is not empty ("" or only whitespace or comma)
			int len = poolstr.length();
			int j;
			for (j = 0; j < len; j++) {
				char c = poolstr.charAt(j);
				if (!Character.isWhitespace(c) && c != ',')
					break;
			}
			if (j < len)
				break;
			// Blank pool spec: keep looking further back
			--i;
		}

		if (i >= 0 && poolstr != null) {
			// Pool found: check it out
			ok = verifyPoolSpec(poolstr, search);
			// In connection-oriented mode the server is tied to the pool named in the ServerPort
			// request, so a new pool needs a new server link.
			if (ok && connectionMode == CONNORIENTED) {
				try {
					reconnect();
				} catch (IOException e) {
					errno = IOERR;
					ok = false;
				}
			}
		}

		return ok;
	}

	/**
	 * Auxiliary search definition class holding the search type, select list and
	 * criteria of a search.
	 */
	static class SearchRec {

		private int type;
		private String[] select;
		private String[] where;
		private String[] data;
		private int listType;
		private boolean marked;

		/**
		 * Constructor which creates a SearchRec from the following string parameters;
		 * 
		 * @param type
		 *            type of search.
		 * @param select
		 *            select list.
		 * @param where
		 *            where column names, whose corresponding values are in data
		 * @param data
		 *            data values for columns named in where.
		 * @param listType
		 *            Type of list associated with criteria list
		 */
		public SearchRec(int type, String[] select, String[] where, String[] data, int listType) {

			this.type = type;
			// Arrays are cloned on the way in, and the accessors return clones, so a stored
			// history entry cannot be changed through a caller's array.
			this.select = select.clone();
			this.where = where.clone();
			this.data = data.clone();
			this.listType = listType;
			marked = false;
		}

		/**
		 * Constructor that initialises a SearchRec from a series of String parameters.
		 * 
		 * @param type
		 *            Integer value representing the type of search.
		 * @param select
		 *            String array which is the select list.
		 * @param where
		 *            String array of criteria list columns.
		 * @param data
		 *            String array of database query values.
		 */
		public SearchRec(int type, String[] select, String[] where, String[] data) {
			this(type, select, where, data, -1);
		}

		/**
		 * Constructor which creates a <code>SearchRec</code> from a
		 * previously-existing <code>SearchRec</code> reference.
		 * 
		 * @param original
		 *            Reference to a previously created <code>SearchRec</code>.
		 */
		public SearchRec(SearchRec original) {
			this(original.type(), original.select(), original.where(), original.data(), original.listtype());
		}

		// Accessors
		public int type() {
			return type;
		}

		/**
		 * Gets a copy of the select list.
		 * 
		 * @return Select list of this record.
		 */
		public String[] select() {
			return select.clone();
		}

		public String[] where() {
			return where.clone();
		}

		public String[] data() {
			return data.clone();
		}

		public void setListType(int listType) {
			this.listType = listType;
		}

		public int listtype() {
			return listType;
		}

		// Marker functions
		public void mark() {
			marked = true;
		}

		public void unmark() {
			marked = false;
		}

		public boolean marked() {
			return marked;
		}

		/**
		 * Adds parameters to the send packet defining this search.
		 * 
		 * @param pkt
		 *            Reference to packet that is to be sent to the server.
		 */
		public void encode(SPD_Packet pkt) {
			SPD_Packet.StringParam p;

			// Construct [type, nSelect, select strings]
			p = new SPD_Packet.StringParam(String.valueOf(type));
			pkt.addParam(p);
			p = new SPD_Packet.StringParam(String.valueOf(select.length));
			pkt.addParam(p);
			for (int i = 0; i < select.length; i++) {
				// Names and data values are all upper-cased with the default locale. The list type
				// and mark are never sent.
				p = new SPD_Packet.StringParam(select[i].toUpperCase());
				pkt.addParam(p);
			}

			// Construct [nWhere, where strings]
			p = new SPD_Packet.StringParam(String.valueOf(where.length));
			pkt.addParam(p);
			for (int i = 0; i < where.length; i++) {
				p = new SPD_Packet.StringParam(where[i].toUpperCase());
				pkt.addParam(p);
			}

			// Construct data strings
			for (int i = 0; i < data.length; i++) {
				p = new SPD_Packet.StringParam(data[i].toUpperCase());
				pkt.addParam(p);
			}
		}

		/**
		 *	Returns the value of the LISTTYPE criterion of this search as an int,
		 *	or -1 if there is no such criterion.
		 */
		public int getFocusListType() {
			int i = 0;

			// LISTTYPE must match exactly in case here. A non-numeric value makes parseInt throw.
			while (i < where.length && !where[i].equals("LISTTYPE"))
				++i;
			if (i == where.length)
				i = -1;
			else
				i = Integer.parseInt(data[i]);
			return i;
		}

		// Debug method
		public void dump() {
			int i;
			System.out.print("Search Type: ");
			switch (type) {
			case CROSS_MATCH:
				System.out.println("XMATCH");
				break;
			case BROWSE:
				System.out.println("BROWSE");
				break;
			case POSTCODE_LOOKUP:
				System.out.println("PCLOOKUP");
				break;
			case ADDR_KEY_LOOKUP:
				System.out.println("AKLOOKUP");
				break;
			case COMPANY_SEARCH:
				System.out.println("CSEARCH");
				break;
			case HOUSE_SEARCH:
				System.out.println("HSEARCH");
				break;
			case STREET_SEARCH:
				System.out.println("SSEARCH");
				break;
			case POSTCODE_SEARCH:
				System.out.println("PSEARCH");
				break;
			case SELECT:
				System.out.println("SELECT");
				break;
			case FOCUS:
				System.out.println("FOCUS");
				break;
			case QUICK_BROWSE:
				System.out.println("QBROWSE");
				break;
			case SEARCH:
				System.out.println("SEARCH");
				break;
			default:
				System.out.println("????");
				break;
			}
			System.out.println("Columns: ");
			for (i = 0; i < select.length; i++)
				System.out.println("\t" + select[i] + " ");
			System.out.println("Criteria: ");
			for (i = 0; i < where.length; i++)
				System.out.println("\t" + where[i] + "=" + data[i] + " ");
			System.out.println("Stored List Type: " + listType);
			System.out.println("Marked: " + marked);
		}
	}

	/**
	 * Auxiliary class that is used to pack pool name strings into search packets.
	 * A PoolParam is constructed from a String array or binary parameter.
	 */
	static class PoolParam implements SPD_Packet.Param {

		private int length;
		private String[] val;

		/**
		 * Constructor which creates a <code>PoolParam</code> from a list of Strings.
		 * 
		 * @param poolnames
		 *            String array of pool names. No checks are made for
		 *            duplication, null elements, etc.
		 */
		public PoolParam(String[] poolnames) {
			val = poolnames.clone();
		}

		/**
		 * Constructor which creates a PoolParam by disassembling a BinaryParam block
		 * of zero-terminated strings.
		 * 
		 * @param bp
		 *            <code>BinaryParam</code> - String list disassembly.
		 */
		public PoolParam(SPD_Packet.BinaryParam bp, Charset charset) {
			final byte[] data = bp.value();
			int count = 0;

			// Each zero byte ends one name, and bytes after the last zero are dropped. The closing
			// double zero that encode writes gives a trailing empty name, so "A\0B\0\0" becomes
			// ["A", "B", ""].
			for (int i = 0; i < data.length; ++i) {
				if (data[i] == 0) {
					count++;
				}
			}

			val = new String[count];

			int start = 0;
			count = 0;
			for (int i = 0; i < data.length; ++i) {
				if (data[i] == 0) {
					try {
						val[count] = new String(data, start, i - start, charset.name());
					} catch (UnsupportedEncodingException e) {
						// If the charset name is not supported, the platform default charset is
						// used.
						val[count] = new String(data, start, i - start);
					}
					++count;
					start = i + 1;
				}
			}
		}

		/**
		 * Writes the pool names as zero-terminated entries followed by a final zero
		 * byte.
		 * 
		 * @param stm
		 *            Reference to an output stream.
		 */
		public void encode(DataOutputStream stm, Charset charset) throws java.io.IOException {
			// Each name is followed by a zero byte and the list ends with one more zero. length()
			// must count bytes the same way.
			for (int i = 0; i < val.length; i++) {
				ByteBuffer b = charset.encode(val[i]);
				byte[] array = new byte[b.remaining()];
				b.get(array);
				stm.write(array);
				stm.writeByte(0);
			}
			// Add terminating null
			stm.writeByte(0);
		}

		/**
		 * Get the string array from this pool name parameter.
		 * 
		 * @return String array of pool names.
		 */
		public String[] value() {
			return val.clone();
		}

		public int length(Charset charset) {
			length = 0;

			// For names "AB" and "C" this gives 2 + 1 + 1 + 1 + 1 = 6 bytes.
			for (int i = 0; i < val.length; i++) {
				ByteBuffer b = charset.encode(val[i]);
				length += b.remaining();
				length++; // increment for zero byte
			}

			length++; // increment once more for ending zero byte
			return length;
		}
	}

	private class WebConnection {

		// Constants for web mode connection

		/*
		 * name of query CGI program that must reside on the web server
		 */
		private static final String CGIEX = "mcxquery.exe";

		/*
		 * defines for delimiters used in mcxquery.exe
		 */
		private static final char DEL_M = ',';
		private static final char DEL_I = ';';
		private static final char DEL_N = ':';
		private static final char DEL_E = '=';
		private static final char DEL_S = ' ';
		private static final char DEL_T = '\t';
		private static final char DEL_C = '\r';
		private static final char DEL_L = '\n';

		private String webConnectionHost;
		private DocumentBuilderFactory docBuilderFactory;
		private DocumentBuilder docBuilder;
		private Document xmlDoc;
		private String ambiglistFormat;

		public WebConnection(String host) throws IOException {
			connectWeb(host);

		}

		/**
		 * Set up of web-mode connection. Each search from here will send an HTTP get
		 * request to the host application gateway.
		 * 
		 * @param host
		 *            String containing hostname/address of server running CGI program
		 *            <code>mcxquery.exe</code>.
		 */
		public void connectWeb(String host) throws IOException {
			webConnectionHost = host;
			// namespace aware, validating XML parsing using JAXP
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Documents are validated against their declared DTD, while the two features below
			// stop external entities from being read.
			docBuilderFactory.setValidating(true);
			docBuilderFactory.setNamespaceAware(true);
			try {
				// do not resolve external entities in the returned documents
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilder = docBuilderFactory.newDocumentBuilder();
				// do a test query
				xmlDoc = docBuilder.parse(getFullURL(CROSS_MATCH, new String[] { "POSTCODE" },
						new String[] { "ADDR" }, new String[] { "colonnade, london" }));
			} catch (SAXException sxe) {
				Exception cause = sxe;
				if (sxe.getException() != null)
					cause = sxe.getException();
				cause.printStackTrace();
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw ioe;
			}
		}

		public void performSearchWeb(SearchRec newSearch, int timeout) {

			try {
				xmlDoc = docBuilder.parse(getFullURL(newSearch.type(), newSearch.select(), newSearch.where(),
						newSearch.data()));
			} catch (SAXException sxe) {
				Exception cause = sxe;
				if (sxe.getException() != null)
					cause = sxe.getException();
				cause.printStackTrace();
				errno = PMHUP; // error in parsing the XML
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errno = PMHUP; // error in retrieving the XML
				return;
			}

			// extract the contents of the xml document

			Element mcdRoot = (Element) xmlDoc.getLastChild();
			Element cgierr = (Element) (mcdRoot.getElementsByTagName("cgierror")).item(0);
			// errno comes from the CGI error element, so a reply parsed without trouble can still
			// report a failure code.
			errno = Integer.parseInt(cgierr.getAttribute("errorno"));
			Element ambigList = (Element) (mcdRoot.getElementsByTagName("ambiglist")).item(0);
			listType = Integer.parseInt(ambigList.getAttribute("listtype"));
			// A list type of 0 from the CGI reply is stored as -1, which is the no-list value used
			// in the other modes.
			if (listType == 0)
				listType = -1;
			results = new String[newSearch.select().length];
			for (int selIdx = 0; selIdx < newSearch.select().length; selIdx++) {
				// Select names are matched in lower case, and any "(...)" options are removed
				// before matching.
				String selFldName = newSearch.select()[selIdx].toLowerCase();
				if (selFldName.indexOf('(') > 0)
					selFldName = selFldName.substring(0, selFldName.indexOf('('));
				String fldResult = "";
				if (selFldName.compareTo("addr") == 0) {
					// reconstruct address from the address lines returned
					Element format = (Element) (mcdRoot.getElementsByTagName("formattedaddress")).item(0);
					if (format != null) {
						NodeList formatList = format.getElementsByTagName("addressline");
						int j;
						for (j = 0; j < formatList.getLength(); j++) {
							fldResult = fldResult + "\n"; // newline between lines
							fldResult = fldResult + formatList.item(j).getFirstChild().getNodeValue();
						}
						if (j > 0)
							fldResult = fldResult.substring(1);
					}
				} else if (selFldName.compareTo("errno") == 0) {
					// MC error number
					fldResult = String.valueOf(errno);
				} else if (selFldName.compareTo("errtext") == 0) {
					// MC Error text
					if (cgierr.getFirstChild() != null)
						fldResult = cgierr.getFirstChild().getNodeValue();
				} else if (selFldName.compareTo("listtype") == 0) {
					// MC LISTTYPE
					fldResult = String.valueOf(listType);
				} else if (selFldName.compareTo("listcount") == 0) {
					fldResult = ambigList.getAttribute("listcount");
				} else if (selFldName.compareTo("ambiglist") == 0) {
					// reconstruct AMBIGLIST from xml according to the format
					// options given in the ambiglist(...) select spec
					String rf = "NP"; // default
					String de = ";"; // default
					String ld = ","; // default
					int maxResults = -1; // no limit
					// ambiglistFormat is set by getFullURL while the request URL is built, so it
					// always describes the select list of this search.
					StringTokenizer st = new StringTokenizer(ambiglistFormat, ",", false);
					while (st.hasMoreTokens()) {
						String curr = st.nextToken();
						if (curr.startsWith("RF="))
							rf = curr.substring(3);
						else if (curr.startsWith("DE="))
							de = buildDelimiter(curr.substring(3));
						else if (curr.startsWith("LD="))
							ld = buildDelimiter(curr.substring(3));
						else {
							// try to parse a number : e.g. 10
							try {
								maxResults = Integer.parseInt(curr);
							} catch (NumberFormatException nfe) {
								// ignored: maxResults keeps its value
							}
						}
					}
					NodeList items = ambigList.getElementsByTagName("listitem");
					int j;
					// A maxResults of -1 never equals j, so the list has no limit.
					for (j = 0; j < items.getLength() && j != maxResults; j++) {
						Element currItem = (Element) items.item(j);
						String itemName = currItem.getElementsByTagName("itemtext").item(0).getFirstChild()
								.getNodeValue();
						String itemPostcode = currItem.getElementsByTagName("itempostcode").item(0).getFirstChild()
								.getNodeValue();
						if (itemPostcode.compareTo("^") == 0)
							itemPostcode = ""; // if postcode blanked out
						// RF chooses the item layout: "PN" gives postcode then name, "P" postcode
						// only, "N" name only, and anything else name then postcode.
						if (rf.compareTo("PN") == 0)
							fldResult = fldResult + ld + itemPostcode + de + itemName;
						else if (rf.compareTo("P") == 0)
							fldResult = fldResult + ld + itemPostcode;
						else if (rf.compareTo("N") == 0)
							fldResult = fldResult + ld + itemName;
						else
							// name first, then postcode
							fldResult = fldResult + ld + itemName + de + itemPostcode;
					}
					// Each item is preceded by ld, so one leading ld is removed when at least one
					// item was added.
					if (j > 0)
						// strip leading delimiter
						fldResult = fldResult.substring(ld.length());
				} else {
					// all other select cases match the output field names exactly
					Node fldNode = (mcdRoot.getElementsByTagName(selFldName)).item(0);
					if (fldNode != null) {
						if (fldNode.getFirstChild() != null)
							fldResult = fldNode.getFirstChild().getNodeValue();
					} else {
						// check if we pulled this from RCDB
						Element rcdb = (Element) (mcdRoot.getElementsByTagName("rcdb")).item(0);
						if (rcdb != null) {
							NodeList rcdbList = rcdb.getElementsByTagName("rcdbfield");
							// Fields that are not found at the top level are looked up by the name
							// attribute of the rcdbfield entries, ignoring case. A field found in
							// neither place gives an empty string.
							for (int j = 0; j < rcdbList.getLength(); j++) {
								Element rcdbFld = (Element) rcdbList.item(j);
								if (rcdbFld.getAttribute("name").compareToIgnoreCase(selFldName) == 0) {
									if (rcdbFld.getFirstChild() != null)
										fldResult = rcdbFld.getFirstChild().getNodeValue();
									break;
								}
							}
						}
					}
				}
				results[selIdx] = fldResult;
			}
		}

		/**
		 * generate URL for GET to mcxquery.exe CGI program
		 */
		private String getFullURL(int type, String[] select, String[] where, String[] data) {
			StringBuffer fullURL;
			if (!webConnectionHost.startsWith("http://")) // default HTTP if none given
				fullURL = new StringBuffer("http://");
			else
				fullURL = new StringBuffer();
			fullURL.append(webConnectionHost);
			// add /cgi-bin/ when no path is given
			if (fullURL.substring(8).indexOf('/') < 0)
				fullURL.append("/cgi-bin/");
			else if (!webConnectionHost.endsWith("/"))
				fullURL.append('/');
			fullURL.append(CGIEX);

			fullURL.append('?');

			ambiglistFormat = ""; // keep for later processing of ambiglist(...)
			String formatOpt = ""; // options string for formatting (ambiglist())
			for (int i = 0; i < select.length; i++) // append every formatting option
				if (select[i].indexOf('(') > 0) {
					formatOpt = formatOpt + "$" + select[i];
					if (select[i].toLowerCase().startsWith("ambiglist"))
						ambiglistFormat = select[i].substring(select[i].indexOf('(') + 1, select[i].indexOf(')'));
				}
			// The options are joined with '$', and the leading '$' is removed when they are
			// appended.
			if (formatOpt.length() > 1) { // have formatting options present
				fullURL.append("FormattingOptions=");
				fullURL.append(formatOpt.substring(1)); // strip leading $
				fullURL.append('&');
			}

			fullURL.append("PoolName=");
			fullURL.append(poolNames[0]); // always just the first poolName
			fullURL.append('&');
			fullURL.append("UserName=Anonymous&");

			for (int i = 0; i < where.length; i++) {
				if (where[i].compareToIgnoreCase("SEARCHSTATUS") == 0)
					fullURL.append("SearchStatus");
				else if (where[i].compareToIgnoreCase("LISTTYPE") == 0)
					fullURL.append("PAFElementFocus");
				else if (where[i].compareToIgnoreCase("LISTITEM") == 0)
					fullURL.append("AmbiguityList");
				else
					fullURL.append(where[i]);
				fullURL.append('=');
				// The value is URL-encoded, so spaces become '+' and '&', '=' or '#' stay in it.
				fullURL.append(URLEncoder.encode(data[i], Charset.forName("UTF-8")));
				fullURL.append('&');
			}

			fullURL.append("SearchOperation=");
			// Only FOCUS, BROWSE and SELECT have their own operation. Every other type is sent as
			// "Search".
			switch (type) {
			case FOCUS:
				fullURL.append("Focus");
				break;
			case BROWSE:
				fullURL.append("Browse");
				break;
			case SELECT:
				fullURL.append("Select");
				break;
			default:
				fullURL.append("Search");
			}

			return fullURL.toString();
		}

		/**
		 * build the delimiter string from the given item: letter codes stand for
		 * delimiter characters, quoted text is taken literally.
		 */
		private String buildDelimiter(String givenDelim) {
			// parse and build given delimiter
			String result = "";
			boolean inStr = false; // not in literal (quoted) string
			char prevChar = '*';

			for (int i = 0; i < givenDelim.length(); i++) {
				char ch = givenDelim.charAt(i);

				if (!inStr) {
					if (ch == '"')
						inStr = true;
					else
						switch (ch) {
						// Letters outside quotes map to the delimiter constants, and unknown
						// letters are dropped. For example, S"--"T gives " --\t".
						case 'C':
							result = result + DEL_C;
							break;
						case 'E':
							result = result + DEL_E;
							break;
						case 'I':
							result = result + DEL_I;
							break;
						case 'L':
							result = result + DEL_L;
							break;
						case 'M':
							result = result + DEL_M;
							break;
						case 'N':
							result = result + DEL_N;
							break;
						case 'S':
							result = result + DEL_S;
							break;
						case 'T':
							result = result + DEL_T;
							break;
						}
				} else { // inStr
					if (ch == '"')
						if (prevChar == '\\') // quoted "
							result = result.substring(0, result.length() - 1) + ch;
						else
							inStr = false; // also handles empty string: just ignored
					else
						result = result + ch;
				}
				prevChar = ch;
			}
			return (result);
		}
	}
}
