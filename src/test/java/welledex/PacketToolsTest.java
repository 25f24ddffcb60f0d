/*
 * Builds packet files in a scratch folder, runs read_ccsds, XSOH, combine, COSMIC and TPASHOW on
 * them, checks their output, and drives PacketReader directly. The helper p fills the body with
 * the ApID's low byte, so equal arguments give byte-equal packets.
 */
package welledex;

import static org.junit.Assert.*;
import static welledex.Kit.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

public class PacketToolsTest {
	static byte[] p(int apid, int second, int bodyLength) {
		byte[] body = new byte[bodyLength];
		Arrays.fill(body, (byte) apid);
		return packet(apid, time(2004, 300, 10, 20, second, 0), body);
	}

	@Test
	public void readCcsdsListsApidAndLength() throws Exception {
		File d = dir();
		write(d, "soh.lz", cat(p(0x703, 1, 4), p(0x71d, 2, 200)));
		// The printed length is the body plus 12, so 4 gives 16 and 200 gives 212; a missing file
		// prints the error and exits with 1.
		assertEquals("ApID=703 length=16\nApID=71d length=212\nexit=0", run(d, "welledex.read_ccsds"));
		assertEquals("none.lz (No such file or directory)\nexit=1", run(d, "welledex.read_ccsds", "none.lz"));
	}

	@Test
	public void xsohCopiesTheListedApids() throws Exception {
		File d = dir();
		byte[] a = p(0x703, 1, 3), b = p(0x71d, 3, 200), c = p(0x71f, 5, 1);
		write(d, "TM.lz", cat(a, p(0x704, 2, 8), b, p(0x710, 4, 9), c));
		// Only 703, 71d and 71f are copied; 704 and 710 are left out.
		run(d, "welledex.XSOH");
		assertArrayEquals(cat(a, b, c), read(d, "XSOH.lz"));
	}

	@Test
	public void combineMergesInTimeOrderWithOneCopyOfDuplicates() throws Exception {
		File d = dir();
		write(d, "a.lz", cat(p(0x703, 1, 2), p(0x703, 3, 2), p(0x703, 5, 2)));
		// The 703 packet at second 3 is in both inputs and byte-equal, so it is written once.
		write(d, "b.lz", cat(p(0x71d, 2, 4), p(0x703, 3, 2), p(0x71d, 4, 4)));
		String out = run(d, "welledex.combine", "a.lz", "b.lz", "out.lz");
		assertTrue(out, out.contains("duplicate - writing only one copy"));
		byte[] merged = cat(p(0x703, 1, 2), p(0x71d, 2, 4), p(0x703, 3, 2), p(0x71d, 4, 4), p(0x703, 5, 2));
		assertArrayEquals(merged, read(d, "out.lz"));

		write(d, "c.lz", cat(p(0x718, 0, 1), p(0x718, 9, 1)));
		// With three inputs the first two are merged into temp.lz, and that result is merged with
		// c.lz, whose seconds 0 and 9 bracket the rest.
		run(d, "welledex.combine", "a.lz", "b.lz", "c.lz", "all.lz");
		assertArrayEquals(merged, read(d, "temp.lz"));
		assertArrayEquals(cat(p(0x718, 0, 1), merged, p(0x718, 9, 1)), read(d, "all.lz"));
	}

	@Test
	public void cosmicListsTheCountersOfScienceCounters() throws Exception {
		File d = dir();
		byte[] body = new byte[190];
		// The words 0x0123 and 0x0abc give channels 3,2,1 and 12,11,10: three hex digits of each
		// word, lowest first. The 703 packet adds no line.
		put(body, 186, 0x0123, 2);
		put(body, 188, 0x0abc, 2);
		write(d, "tm.lz", cat(p(0x703, 1, 190), packet(0x71d, time(2004, 301, 1, 2, 3, 500), body)));
		run(d, "welledex.COSMIC");
		assertEquals("Cosmic Ray Counters from tm.lz\n2004 301/01:02:03.500 ch1= 3 ch2= 2 ch3= 1 ch4=12 ch5=11 ch6=10\n",
			text(d, "cosmic.txt"));
	}

	static byte[] tpaPacket(int hour) {
		byte[] body = new byte[42];
		System.arraycopy(time(2004, 176, hour, 0, 0, 0), 0, body, 0, 10);
		put(body, 10, 7000 * 1000 * 16, 4);
		put(body, 34, 0x7fff, 2);
		return packet(0x705, time(2004, 176, hour, 0, 0, 0), body);
	}

	@Test
	public void tpashowRotatesEachTpaByTheAngleOfItsOwnTime() throws Exception {
		File d = dir();
		write(d, "t.lz", cat(p(0x703, 1, 5), tpaPacket(0), p(0x71d, 2, 200), p(0x703, 3, 5), tpaPacket(12), p(0x718, 4, 1)));
		run(d, "welledex.TPASHOW", "t.lz");
		String[] l = text(d, "TPA.TXT").split("\n");
		// One leading line plus five lines for each of the two 705 packets; other ApIDs add none.
		assertEquals(11, l.length);
		assertEquals("2004 176/00:00:00.000", l[1]);
		assertEquals(" XPOS=7000.0 YPOS=0.0 ZPOS=0.0", l[2]);
		assertEquals("2004 176/12:00:00.000", l[6]);
		// sidereal angle at 00:00 of 2004 day 176; 12 hours later it is 180 degrees on
		double deg = 279.690983 + 0.9856474454 * (104 * 365 + 103 / 4 + 176) + 180, th = Math.toRadians(deg);
		// k=1 is the 12:00 packet, half a turn further on; 103/4 in the day count is integer
		// division, giving 25.
		for (int k = 0; k < 2; k++) {
			String[] v = l[5 + 5 * k].split("[XYZ]=");
			assertEquals(l[5 + 5 * k], "Rotated ", v[0]);
			assertEquals(7000 * Math.cos(th + k * Math.PI), Double.parseDouble(v[1].trim()), 1e-6);
			assertEquals(7000 * Math.sin(th + k * Math.PI), Double.parseDouble(v[2].trim()), 1e-6);
		}
	}

	static void append(File f, byte[] b) throws IOException {
		try (FileOutputStream o = new FileOutputStream(f, true)) {
			o.write(b);
		}
	}

	@Test
	public void packetReaderRules() throws Exception {
		File d = dir();
		byte[] bad = p(0x709, 2, 3);
		bad[bad.length - 2] ^= 1;
		File f = write(d, "r.lz", cat(new byte[] {1, 2, 3}, p(0x703, 1, 3), bad));
		// Three stray bytes come before the first packet, yet the first read returns 703.
		PacketReader r = new PacketReader(f.getPath());
		assertTrue(r.readPacket());
		assertEquals(0x703, r.ApID);
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream said = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(said, true));
		try {
			assertTrue(r.readPacket());
		} finally {
			System.setOut(out);
		}
		assertEquals("bad packet checksum -- ApID=709\n", said.toString());
		assertEquals(0x709, r.ApID);
		// A bad checksum is printed but the packet is still returned; data_array holds every byte
		// after the first six.
		assertArrayEquals(Arrays.copyOfRange(bad, 6, bad.length), r.data_array);

		byte[] last = p(0x71d, 3, 14);
		append(f, Arrays.copyOf(last, 10));
		// Only 10 bytes of the packet exist, so the read returns false; once the rest is appended
		// the same reader returns the whole packet.
		assertFalse(r.readPacket());
		append(f, Arrays.copyOfRange(last, 10, last.length));
		assertTrue(r.readPacket());
		assertArrayEquals(Arrays.copyOf(r.hd, 6), Arrays.copyOf(last, 6));
		assertFalse(r.readPacket());

		byte[] noTrailer = p(0x718, 4, 2);
		noTrailer[noTrailer.length - 1] = 0;
		append(f, noTrailer);
		// A zero last byte makes readPacket throw instead of returning false.
		try {
			r.readPacket();
			fail();
		} catch (IOException e) {
			assertEquals("missing AA Trailer", e.getMessage());
		}

		byte[] ten = new byte[0];
		for (int i = 0; i < 10; i++) ten = cat(ten, p(0x703 + i, i, 14));
		f = write(d, "tail.lz", ten);
		// With true the reader returns only the last eight of ten packets, then false, then picks
		// up an appended packet.
		r = new PacketReader(f.getPath(), true);
		for (int i = 2; i < 10; i++) {
			assertTrue(r.readPacket());
			assertEquals(0x703 + i, r.ApID);
		}
		assertFalse(r.readPacket());
		append(f, p(0x71f, 20, 1));
		assertTrue(r.readPacket());
		assertEquals(0x71f, r.ApID);
	}
}
