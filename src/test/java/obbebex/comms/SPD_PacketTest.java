/*
 * Checks SPD_Packet's wire form with in-memory streams. A packet with a non-ASCII subject must
 * report its full byte size and read back whole. A packet built by compressed must decode to its
 * subject, ID and parameter, while a damaged one must be refused.
 */
package obbebex.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.Deflater;

import org.junit.Test;

public class SPD_PacketTest {

	static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * A packet as recv expects it compressed: size, PKTCOMP, the plain size, then the deflated plain
	 * packet.
	 */
	static byte[] compressed(boolean corrupt) throws IOException {
		SPD_Packet pkt = new SPD_Packet(SPD_Packet.ACKRPC, "PoolInfo", 0);
		pkt.addParam(new SPD_Packet.StringParam("PAF"));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		pkt.send(7, new DataOutputStream(plain), UTF8);

		Deflater deflater = new Deflater();
		deflater.setInput(plain.toByteArray());
		deflater.finish();
		byte[] deflated = new byte[1024];
		// The deflated form is taken from a single deflate call into a 1024-byte buffer.
		int len = deflater.deflate(deflated);
		// The corrupt case flips bits in the middle byte of the deflated data.
		if (corrupt)
			deflated[len / 2] ^= 0x55;

		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(packet);
		// The size counts the three 4-byte header ints plus the deflated bytes, hence len + 12. It
		// passes through bswap, like the size the first test reads back.
		out.writeInt(SPD_Packet.bswap(len + 12));
		out.writeInt(0x5A495031);
		out.writeInt(SPD_Packet.bswap(plain.size()));
		out.write(deflated, 0, len);
		return packet.toByteArray();
	}

	@Test
	public void nonAsciiSubjectKeepsItsSizeAndText() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new SPD_Packet(SPD_Packet.MAKERPC, "Ch\u00e2teau", 0).send(1, new DataOutputStream(out), UTF8);
		// The first int, read big-endian and passed through bswap, must equal the total byte
		// count, so the subject's size is counted in encoded bytes, not characters.
		assertEquals(out.size(), SPD_Packet.bswap(new DataInputStream(new ByteArrayInputStream(out.toByteArray())).readInt()));
		assertEquals("Ch\u00e2teau", new SPD_Packet(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), UTF8).subject());
	}

	@Test
	public void readsCompressedPacketAndRefusesCorruptOne() throws Exception {
		SPD_Packet pkt = new SPD_Packet(new DataInputStream(new ByteArrayInputStream(compressed(false))), UTF8);
		assertEquals("PoolInfo", pkt.subject());
		assertEquals(7, pkt.pktID());
		// The parameter reads back as a BinaryParam, and StringParam turns it into text with the
		// given charset.
		assertEquals("PAF", new SPD_Packet.StringParam((SPD_Packet.BinaryParam) pkt.getParam(0), UTF8).value());

		try {
			new SPD_Packet(new DataInputStream(new ByteArrayInputStream(compressed(true))), UTF8);
			fail("a corrupt packet was read");
		} catch (IOException e) {
			// refused
		}
	}
}
