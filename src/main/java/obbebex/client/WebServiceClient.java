package obbebex.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Client of the address web service used in on-demand mode. Every call is an HTTP GET of
 * <code>http://host/call?cc=..&amp;ac=..</code> followed by the call's own parameters, and its
 * XML reply carries the call's error code in the <code>errorcode</code> attribute of the root.
 */
class WebServiceClient {

	private String host;

	private String cc;

	private String ac;

	/**
	 * Error code of the last reply, 0 when the reply carries none.
	 */
	private int errorCode;

	/**
	 * @param host
	 *            Web service address, <code>name[:port]</code>.
	 * @param cc
	 *            First code of the connection string.
	 * @param ac
	 *            Second code of the connection string.
	 */
	public WebServiceClient(String host, String cc, String ac) {
		this.host = host;
		this.cc = cc;
		this.ac = ac;
	}

	/**
	 * @return List of the <code>Dataset</code>s the service offers.
	 */
	public List getDatasets() throws IOException {
		List datasets = new Vector();
		NodeList nodes = call("datasets", "", 0).getElementsByTagName("dataset");

		for (int i = 0; i < nodes.getLength(); i++) {
			Element dataset = (Element) nodes.item(i);
			datasets.add(new Dataset(dataset.getAttribute("code"), dataset.getAttribute("value")));
		}
		return datasets;
	}

	/**
	 * @return List of the column names of a dataset.
	 */
	public List getColumns(String dataset) throws IOException {
		List columns = new Vector();
		NodeList nodes = call("columns", param("dataset", dataset), 0).getElementsByTagName("column");

		for (int i = 0; i < nodes.getLength(); i++)
			columns.add(nodes.item(i).getTextContent());
		return columns;
	}

	/**
	 * @return Map of the pool information names to their values, in the order of the reply.
	 */
	public Map getPoolInfo(String dataset, int timeout) throws IOException {
		Map info = new LinkedHashMap();
		NodeList nodes = call("poolinfo", param("dataset", dataset), timeout).getElementsByTagName("item");

		for (int i = 0; i < nodes.getLength(); i++) {
			Element item = (Element) nodes.item(i);
			info.put(item.getAttribute("name"), item.getTextContent());
		}
		return info;
	}

	/**
	 * @param info
	 *            One of eFldDesc, eFldMaxInp, eFldMaxOut, eFldPerm, eFldSrc or eFldFlags.
	 * @return The requested information about a field of the dataset.
	 */
	public String getFieldInfo(String dataset, String field, String info, int timeout) throws IOException {
		return call("fieldinfo", param("dataset", dataset) + param("field", field) + param("info", info), timeout)
				.getTextContent();
	}

	/**
	 * @return The error code of the last reply.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @param type
	 *            Search type, such as eCrossMatch or eSelect.
	 * @param select
	 *            Names of the fields to return.
	 * @param query
	 *            Criteria, each in the form <code>NAME="value"</code>.
	 * @return Map of the returned field names to their values; empty when the search failed.
	 */
	public Map getSearch(String dataset, String type, List select, List query, int timeout) throws IOException {
		StringBuffer params = new StringBuffer(param("dataset", dataset) + param("type", type));

		for (Iterator i = select.iterator(); i.hasNext();)
			params.append(param("select", (String) i.next()));
		for (Iterator i = query.iterator(); i.hasNext();)
			params.append(param("query", (String) i.next()));

		Map fields = new HashMap();
		NodeList nodes = call("search", params.toString(), timeout).getElementsByTagName("field");

		for (int i = 0; i < nodes.getLength(); i++) {
			Element field = (Element) nodes.item(i);
			fields.put(field.getAttribute("name"), field.getTextContent());
		}
		return fields;
	}

	/**
	 * Encodes one parameter of a call; a null value is sent empty.
	 */
	private static String param(String name, String value) throws IOException {
		return "&" + name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/**
	 * Sends one call and returns the root element of its reply.
	 * 
	 * @param timeout
	 *            Connect and read timeout in seconds, 0 for none.
	 */
	private Element call(String name, String params, int timeout) throws IOException {
		URL url = new URL("http://" + host + "/" + name + "?cc=" + URLEncoder.encode(cc, "UTF-8") + "&ac="
				+ URLEncoder.encode(ac, "UTF-8") + params);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setConnectTimeout(timeout * 1000);
		conn.setReadTimeout(timeout * 1000);
		try {
			InputStream in = conn.getInputStream();
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			String code = root.getAttribute("errorcode");

			errorCode = (code.length() == 0) ? 0 : Integer.parseInt(code);
			return root;
		} catch (SAXException e) {
			throw new IOException("bad reply from " + url + ": " + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		} finally {
			conn.disconnect();
		}
	}
}
