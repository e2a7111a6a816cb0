/*
 * Keeps one TCP connection to a peer and exchanges SPD_Packet frames over it. connect opens the
 * socket, wraps its streams and restarts packet numbering at 0. disconnect closes the socket and
 * clears the streams, the numbering and the timeout. Every send stamps the next packet id on the
 * packet before writing it. A MAKERPC packet then blocks in waitReply until an ACKRPC carrying the
 * same id arrives, and any other incoming packets read meanwhile are discarded.
 */
package obbebex.comms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;

public class SPD_Link implements Serializable {
	private transient Socket sock = null;
	private DataInputStream istm = null;
	private DataOutputStream ostm = null;
	/**
	 * Id stamped on the next outgoing packet: 0 right after connect, -1 while disconnected, and
	 * incremented by each send.
	 */
	private int nextid = -1;
	/**
	 * Seconds, where 0 means reads block without limit. waitReply also changes it, so an RPC's
	 * timeout stays in force for later reads.
	 */
	private int timeout;
	public static final String DEFAULT_RECEIVE_CHARSET = "UTF-8";
	public static final String DEFAULT_SEND_CHARSET = "UTF-8";
	private Charset sendCharset;

	private Charset receiveCharset;

	public int getTimeout() {
		return timeout;
	}

	//set timeout period in seconds; 0 means blocking
	public void setTimeout(final int timeout) throws SocketException {
		// An unchanged value returns early. Otherwise a value whose millisecond product comes out
		// negative is stored as 0; that covers a negative argument or a multiplication that
		// overflows.
		if (timeout == this.timeout) return;
		//can't handle negative timeouts
		if ((1000 * timeout) < 0)
			this.timeout = 0;
		else
			this.timeout = timeout;
		// The socket option takes milliseconds, hence the factor of 1000; while disconnected, only
		// the field changes.
		if (this.sock != null)
			this.sock.setSoTimeout(this.timeout * 1000);
	}

	public SPD_Link(final InetAddress rhost, final int port)
		throws IOException {
		// Timeout stays 0, so the socket opened by connect blocks on reads.
		this.setTimeout(0);
		this.sendCharset = Charset.forName(DEFAULT_SEND_CHARSET);
		this.receiveCharset = Charset.forName(DEFAULT_RECEIVE_CHARSET);
		this.connect(rhost, port);
	}

	public SPD_Link(final String hname, final int port)
		throws IOException {
		this.setTimeout(0);
		this.receiveCharset = Charset.forName(DEFAULT_RECEIVE_CHARSET);
		this.sendCharset = Charset.forName(DEFAULT_SEND_CHARSET);
		// The host name is resolved first; a failed lookup throws before any socket is created.
		this.connect(InetAddress.getByName(hname), port);
	}

	public SPD_Link(final InetAddress rhost, final int port, final int t_o)
		throws IOException {
		// t_o is in seconds and reaches the socket inside connect.
		this.setTimeout(t_o);
		this.receiveCharset = Charset.forName(DEFAULT_RECEIVE_CHARSET);
		this.sendCharset = Charset.forName(DEFAULT_SEND_CHARSET);
		this.connect(rhost, port);
	}

	public SPD_Link(final String hname, final int port, final int t_o)
		throws IOException {
		this.setTimeout(t_o);
		this.receiveCharset = Charset.forName(DEFAULT_RECEIVE_CHARSET);
		this.sendCharset = Charset.forName(DEFAULT_SEND_CHARSET);
		this.connect(InetAddress.getByName(hname), port);
	}

	public synchronized void connect(final InetAddress rhost, final int port)
		throws IOException {
		final InetSocketAddress addr = new InetSocketAddress(rhost, port);
		// disconnect resets the timeout to 0, so the configured value is saved here and restored
		// before the new socket is set up.
		final int t_o = this.timeout;
		if (this.sock != null) this.disconnect();
		this.timeout = t_o;
		this.sock = new Socket();
		this.sock.setSoTimeout(this.timeout * 1000);
		this.sock.connect(addr);
		this.istm = new DataInputStream(this.sock.getInputStream());
		this.ostm = new DataOutputStream(this.sock.getOutputStream());
		// Packet ids restart from 0 on each new connection.
		this.nextid = 0;
	}

	public synchronized void disconnect() {
		if (this.sock != null)
			try {
				// Close errors are ignored; the fields below are cleared regardless.
				this.sock.close();
			} catch (final IOException e) {
			}
		// With sock and ostm null, later send calls throw "link disconnected".
		this.sock = null;
		this.istm = null;
		this.ostm = null;
		this.nextid = -1;
		this.timeout = 0;
	}

	public void tickle() {
		if (this.sock != null)
			try {
				// A KEEPALV packet is not an RPC, so send writes it and returns without waiting.
				// Write failures are swallowed here.
				final SPD_Packet hb = new SPD_Packet(SPD_Packet.KEEPALV, "", this.timeout);
				this.send(hb, 0);
			} catch (final IOException e) {
			}
	}

	public synchronized SPD_Packet send(SPD_Packet pkt, final int timeout)
		throws IOException, TimeoutException {
		SPD_Packet reply = null;
		if (this.sock == null || this.ostm == null)
			throw new IOException("link disconnected");
		// Post-increment: this packet takes the current id and the next one gets id + 1.
		pkt.send(this.nextid++, this.ostm, this.sendCharset);
		// Only MAKERPC packets expect a reply; for every other type this returns null. waitReply
		// either returns a reply or throws, so the loop ends after one call.
		if (pkt.type() == SPD_Packet.MAKERPC)
			while (reply == null)
				reply = this.waitReply(pkt, timeout);
		return reply;
	}

	public SPD_Packet send(SPD_Packet pkt)
		throws IOException {
		return this.send(pkt, this.timeout);
	}

	public void sendRegisterConnect(final String conntype, final String connname)
		throws IOException {
		// Carries two NUL-terminated string parameters, type then name; no reply is awaited.
		final SPD_Packet pkt = new SPD_Packet(SPD_Packet.CONNREG, "", this.timeout);
		pkt.addParam(new SPD_Packet.StringParam(conntype));
		pkt.addParam(new SPD_Packet.StringParam(connname));
		this.send(pkt);
	}

	public void sendRegisterRPC(final String rpcname)
		throws IOException {
		final SPD_Packet pkt = new SPD_Packet(SPD_Packet.REGRPC, "", this.timeout);
		pkt.addParam(new SPD_Packet.StringParam(rpcname));
		this.send(pkt);
	}

	protected void finalize()
		throws Throwable {
		this.disconnect();
	}

	private SPD_Packet waitReply(final SPD_Packet req, final int timeout)
		throws IOException, TimeoutException {
		SPD_Packet reply = null;
		// This changes the link-wide timeout and the socket read timeout, not just the timeout for
		// this wait.
		this.setTimeout(timeout);
		try {
			// Packets that are not ACKRPC, or that answer a different id, are read and dropped.
			do
				reply = new SPD_Packet(this.istm, this.receiveCharset);
			while (reply.type() != SPD_Packet.ACKRPC ||
				req.pktID() != reply.pktID());
		} catch (final InterruptedIOException e) {
			// A socket read timeout arrives as InterruptedIOException, which
			// SocketTimeoutException extends, and is reported as TimeoutException.
			throw new SPD_Link.TimeoutException("Response timeout");
		}
		return reply;
	}

	/**
	 * Sets both directions to one charset, which covers the subject, the destination and the
	 * string parameters.
	 */
	public void setCharsets(final Charset c) {
		this.sendCharset = c;
		this.receiveCharset = c;
	}

	/**
	 * @return the sendCharset
	 */
	public Charset getSendCharset() {
		return this.sendCharset;
	}

	/**
	 * @param sendCharset the sendCharset to set
	 */
	public void setSendCharset(final Charset sendCharset) {
		this.sendCharset = sendCharset;
	}

	/**
	 * @return the receiveCharset
	 */
	public Charset getReceiveCharset() {
		return this.receiveCharset;
	}

	/**
	 * @param receiveCharset the receiveCharset to set
	 */
	public void setReceiveCharset(final Charset receiveCharset) {
		this.receiveCharset = receiveCharset;
	}

	/**
	 * Extends IOException, so callers of send(SPD_Packet), which declares only IOException, still
	 * receive it.
	 */
	public class TimeoutException
		extends IOException {
		public TimeoutException(final String msg) {
			super(msg);
		}

		public TimeoutException() {
		}
	}

}
