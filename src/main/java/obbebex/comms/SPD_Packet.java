/*
 * Holds one protocol message and converts it to and from a little-endian binary frame. A packet is
 * built either from fields plus added parameters for sending, or by reading a frame from a stream.
 * An incoming frame may be plain or zlib-compressed. The frame carries a total size, a magic
 * number, the subject, a counted list of length-prefixed parameters, the destination and six
 * trailing integers. Received parameters are always BinaryParam; IntParam and StringParam
 * interpret those bytes and encode themselves the same way for sending.
 */
package obbebex.comms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class SPD_Packet implements Serializable {
	/**
	 * Message types, sent as the last integer of the frame.
	 */
	public final static int CONNREG = 1;
	public final static int MAKEBCAST = 2;
	public final static int REGBCAST = 3;
	public final static int REGRPC = 4;
	public final static int MAKERPC = 5;
	public final static int ACKRPC = 6;
	public final static int ACKBCAST = 7;
	public final static int KEEPALV = 8;
	/**
	 * Status codes, sent in the status slot; a new packet starts as OK.
	 */
	public final static int OK = 0;
	public final static int TIMEOUT = 1;
	public final static int RPCNOTFND = 2;
	public final static int DESTNOTFND = 3;
	public final static int SVCNOTFND = 4;
	public final static int SVCQUIT = 5;
	public final static int CLIENTNOTLICENSED = 6;
	/**
	 * Magic values are written and compared as raw ints without bswap, unlike every other integer
	 * in the frame.
	 */
	private final static int PKTNORM = 0x4E524D31;
	private final static int PKTCOMP = 0x5A495031;
	/**
	 * Eleven 4-byte integers: size, magic, subject length, parameter count, destination length,
	 * the constant 1, timeout, packet id, spider id, status and type.
	 */
	private final static int MINSIZE = 44;
	private String subject;
	private Vector params;
	private String dest;
	private int status;
	private int timeout;
	/**
	 * -1 until send assigns an id or recv reads one; send refuses to write while it is negative.
	 */
	private int pktid;
	private int spiderid;
	private int type;

	public SPD_Packet(final int msgtype, final String subj, final int timeout) {
		this.params = new Vector();
		this.type = msgtype;
		this.subject = subj;
		this.timeout = timeout;
		this.dest = "";
		this.status = OK;
		this.pktid = -1;
		this.spiderid = 0;
	}

	public SPD_Packet(final DataInputStream stm, final Charset charset)
		throws IOException {
		this.params = new Vector();
		this.recv(stm, charset);
	}

	public void addParam(final Param param) {
		this.params.addElement(param);
	}

	/**
	 * Each parameter costs its encoded length plus a 4-byte length prefix, so a StringParam "ab"
	 * in UTF-8 counts 3 + 4 = 7.
	 */
	public int getRawParSize(final Charset charset) {
		int result = 0;
		for (int i = 0; i < this.params.size(); i++) {
			result += ((SPD_Packet.Param) this.params.get(i)).length(charset);
			result += 4;
		}
		return result;
	}

	/**
	 * Returns false instead of throwing when idx is negative or past the end; idx equal to
	 * length() appends.
	 */
	public boolean addParam(final Param param, final int idx) {
		boolean ret = false;
		try {
			this.params.insertElementAt(param, idx);
			ret = true;
		} catch (final ArrayIndexOutOfBoundsException e) {
		}
		return (ret);
	}

	/**
	 * Returns null for an out-of-range index. After recv, every element is a BinaryParam.
	 */
	public Object getParam(final int idx) {
		Object obj = null;
		try {
			obj = this.params.elementAt(idx);
		} catch (final ArrayIndexOutOfBoundsException e) {
		}
		return (obj);
	}

	public String subject() {
		return this.subject;
	}

	public String destName() {
		return this.dest;
	}

	public int timeout() {
		return this.timeout;
	}

	public int pktID() {
		return this.pktid;
	}

	public int spiderID() {
		return this.spiderid;
	}

	public int status() {
		return this.status;
	}

	public int type() {
		return this.type;
	}

	public int length() {
		return this.params.size();
	}

	/**
	 * Reverses byte order, converting between the big-endian order of the Data streams and the
	 * little-endian wire format; for example, 0x11223344 becomes 0x44332211. The top byte uses >>>
	 * so its sign bit is not copied down.
	 */
	public static int bswap(final int i) {
		return (i & 0xFF000000) >>> 24 |
			(i & 0x00FF0000) >> 8 |
			(i & 0x0000FF00) << 8 |
			(i & 0x000000FF) << 24;
	}

	void send(final DataOutputStream stm, final Charset charset)
		throws IOException {
		ByteBuffer b = charset.encode(this.subject);
		final ByteBuffer destBytes = charset.encode(this.dest);
		// Example: an empty subject and destination with one StringParam "ab" in UTF-8 give 44 + 0
		// + 0 + 7 = 51.
		int size = MINSIZE;
		size += b.remaining();
		size += destBytes.remaining();
		size += this.getRawParSize(charset);
		// Checked after sizing but before any byte is written, so a rejected packet leaves the
		// stream untouched.
		if (this.pktid < 0)
			throw new IOException("Packet ID not set");
		stm.writeInt(bswap(size));
		stm.writeInt(PKTNORM);
		// The subject goes out as a length followed by raw bytes, with no terminator.
		byte[] array = new byte[b.remaining()];
		stm.writeInt(bswap(b.remaining()));
		b.get(array);
		stm.write(array);
		final int nparams = this.params.size();
		stm.writeInt(bswap(nparams));
		for (int i = 0; i < nparams; i++) {
			final SPD_Packet.Param p = (SPD_Packet.Param) this.params.elementAt(i);
			// This prefix must equal what encode writes, or the receiver's reading of every later
			// field shifts.
			stm.writeInt(bswap(p.length(charset)));
			p.encode(stm, charset);
		}
		b = destBytes;
		array = new byte[b.remaining()];
		stm.writeInt(bswap(b.remaining()));
		b.get(array);
		stm.write(array);
		// Constant 1 in the slot that recv skips.
		stm.writeInt(bswap(1));
		stm.writeInt(bswap(this.timeout));
		stm.writeInt(bswap(this.pktid));
		stm.writeInt(bswap(this.spiderid));
		stm.writeInt(bswap(this.status));
		stm.writeInt(bswap(this.type));
		stm.flush();
	}

	/**
	 * Used by SPD_Link: stamps the id, replacing any earlier one, then writes the frame.
	 */
	void send(final int id, final DataOutputStream stm, final Charset charset) throws IOException {
		this.pktid = id;
		this.send(stm, charset);
	}

	/**
	 * Reads exactly len bytes or throws; len 0 returns an empty array without reading. Chunks are
	 * at most 8192 bytes and the buffer grows only as data arrives, so a large length read off the
	 * wire allocates nothing up front. For example, len 20000 takes at least three reads.
	 */
	private static byte[] readBytes(final DataInputStream stm, final int len)
		throws IOException {
		if (len < 0)
			throw new IOException("negative length in packet data");
		final byte[] chunk = new byte[Math.min(len, 8192)];
		final ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int want = len;
		while (want > 0) {
			final int n = stm.read(chunk, 0, Math.min(want, chunk.length));
			if (n < 0)
				throw new EOFException("unexpected end of packet data");
			buf.write(chunk, 0, n);
			want -= n;
		}
		return buf.toByteArray();
	}

	void recv(final DataInputStream stm, final Charset charset)
		throws IOException {
		int size = 0;
		int realsize;
		byte[] cooked = null;
		DataInputStream dis = stm;
		// For a plain frame this size is never checked and is overwritten below.
		size = bswap(stm.readInt());
		int magic = stm.readInt();
		switch (magic) {
			case PKTNORM:
				break;
			// A compressed frame holds size, magic and uncompressed size, then size - 12 bytes of
			// zlib data; the 12 covers those three integers.
			case PKTCOMP:
				if (size < 0)
					throw new IOException("packet data corrupt");
				realsize = bswap(stm.readInt());
				if (realsize < 0)
					throw new IOException("packet data corrupt");
				final byte[] raw = readBytes(stm, Math.max(size - 12, 0));
				int got = 0;
				int got_now = 0;
				final Inflater exploder = new Inflater();
				exploder.setInput(raw);
				final ByteArrayOutputStream inflated = new ByteArrayOutputStream();
				final byte[] chunk = new byte[8192];
				try {
					// Never asks for more than remains of realsize, so the output cannot exceed
					// it. The loop stops at end of stream, or when no progress is made because the
					// inflater needs input or a dictionary.
					while (got < realsize && !exploder.finished()) {
						got_now = exploder.inflate(chunk, 0, Math.min(chunk.length, realsize - got));
						if (got_now == 0 && (exploder.needsInput() || exploder.needsDictionary()))
							break;
						inflated.write(chunk, 0, got_now);
						got += got_now;
					}
					// Any shortfall becomes an IOException, just as an inflater error does.
					if (got != realsize)
						throw new DataFormatException();
				} catch (final DataFormatException e) {
					throw new IOException("compressed packet data is corrupt");
				} finally {
					// Releases the inflater's native memory on every path.
					exploder.end();
				}
				cooked = inflated.toByteArray();
				// The inflated bytes form a complete plain frame, whose own size and magic must
				// match realsize and PKTNORM; parsing then continues from those bytes.
				dis = new DataInputStream(new ByteArrayInputStream(cooked));
				size = realsize;
				realsize = bswap(dis.readInt());
				magic = dis.readInt();
				if (realsize != size || magic != PKTNORM)
					throw new IOException("packet data corrupt");
				break;
			default:
				throw new IOException("received packet has invalid magic number");
		}
		this.subject = new String(readBytes(dis, bswap(dis.readInt())), charset);
		// size is reused as the parameter count.
		size = bswap(dis.readInt());
		// Clears earlier parameters so that a packet can be read into again.
		this.params.removeAllElements();
		while ((size--) > 0)
			this.addParam(new SPD_Packet.BinaryParam(dis));
		this.dest = new String(readBytes(dis, bswap(dis.readInt())), charset);
		// Skips the constant written by send.
		dis.skip(4);
		this.timeout = bswap(dis.readInt());
		this.pktid = bswap(dis.readInt());
		this.spiderid = bswap(dis.readInt());
		this.status = bswap(dis.readInt());
		this.type = bswap(dis.readInt());
	}

	/**
	 * length must equal the bytes encode writes, because send uses it both for the frame size and
	 * for the parameter's prefix.
	 */
	public interface Param {
		int length(final Charset charset);

		void encode(DataOutputStream stm, final Charset charset)
			throws IOException;

	}

	public static class BinaryParam
		implements Param, Serializable {
		private byte[] val;

		public BinaryParam(final byte[] val) {
			// Copied on the way in and in value(), so callers cannot change the stored bytes.
			this.val = val.clone();
		}

		public BinaryParam(final DataInputStream stm)
			throws IOException {
			final int want = bswap(stm.readInt());
			this.val = readBytes(stm, want);
		}

		@Override
		public void encode(final DataOutputStream stm, final Charset charset)
			throws IOException {
			if (this.val != null) stm.write(this.val);
		}

		public byte[] value() {
			return this.val.clone();
		}

		@Override
		public int length(final Charset charset) {
			return (this.val == null) ? 0 : this.val.length;
		}
	}

	public static class IntParam
		implements Param {
		private int val;

		/**
		 * Reads the bytes little-endian, first byte lowest: {1,2,3,4} gives 0x04030201. With more
		 * than four bytes, only the first four survive the shifts. Fewer than four are moved
		 * toward the top, so {1,2} becomes 0x02010000.
		 */
		public IntParam(final BinaryParam bp) {
			final byte[] data = bp.value();
			int i = data.length;
			this.val = 0;
			while ((i--) > 0) {
				this.val <<= 8;
				this.val |= data[i] & 0xFF;
			}
			if (data.length < 4)
				this.val <<= (4 - data.length) << 3;
		}

		public IntParam(final int val) {
			this.val = val;
		}

		@Override
		public void encode(final DataOutputStream stm, final Charset charset)
			throws IOException {
			// Little-endian, so a 4-byte value read back through IntParam(BinaryParam) is
			// unchanged.
			stm.writeInt(SPD_Packet.bswap(this.val));
		}

		public int value() {
			return this.val;
		}

		@Override
		public int length(final Charset charset) {
			return 4;
		}
	}

	public static class StringParam
		implements Param {
		private String val;

		/**
		 * Drops the last byte, the NUL terminator that encode writes; an empty array gives "". If
		 * String rejects the charset name, the platform default charset is used instead.
		 */
		public StringParam(final BinaryParam bp, final Charset charset) {
			final byte[] data = bp.value();
			if (data.length == 0)
				this.val = "";
			else
				try {
					this.val = new String(data, 0, data.length - 1, charset.name());
				} catch (final UnsupportedEncodingException e) {
					this.val = new String(data, 0, data.length - 1);
				}
		}

		public StringParam(final String val) {
			this.val = val;
		}

		@Override
		public void encode(final DataOutputStream stm, final Charset charset)
			throws IOException {
			final ByteBuffer b = charset.encode(this.val);
			final byte[] array = new byte[b.remaining()];
			b.get(array);
			stm.write(array);
			// NUL terminator, counted as the +1 in length.
			stm.writeByte(0);
		}

		public String value() {
			return this.val;
		}

		@Override
		public int length(final Charset charset) {
			// Encodes in order to measure, so the count matches encode for the same charset; "ab"
			// in UTF-8 gives 3.
			final ByteBuffer b = charset.encode(this.val);
			return (b.remaining() + 1);
		}
	}

}
