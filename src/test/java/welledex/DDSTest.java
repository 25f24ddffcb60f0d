/*
 * Builds telemetry streams from Kit.packet: TPA packets, housekeeping, product headers and
 * numbered data packets. Each test writes a stream to tm.lz in a fresh folder and runs one of the
 * DDS programs on it. assertDds rebuilds the expected tm.ddb and tm.dix from the headers and
 * decoded data, and both files are compared byte for byte. Raw products pass through DCstub, while
 * a Huffman-coded image and an LZARI-coded SPF product go through DC_2.
 */
package welledex;

import static org.junit.Assert.*;
import static welledex.Kit.*;

import DC.DecompressorsTest;
import DC.Enc;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class DDSTest {
	/** header ApID, then the data-array offsets of: word count, sample count (and its length), checksum flag, checksum */
	static final int[] AUR = {0x70c, 33, 24, 1, 32, 121}, SPR = {0x70e, 228, 34, 1, 146, 232}, SPF = {0x710, 46, 20, 2, 45, 134}, AP = {0x714, 138, 21, 2, 137, 142};
	static final byte[] NONE = new byte[0];

	static byte[] t(int sec) {
		return time(2004, 300, 5, 0, sec, 0);
	}

	static int[] words(byte[] b) {
		int[] w = new int[b.length / 4];
		for (int i = 0; i < w.length; i++) w[i] = isual.cvb(b, 4 * i, 4);
		return w;
	}

	/** A product header packet; the product time stands at data-array offset 10 and at timeAt. */
	static byte[] header(int[] k, int apid, int sec, int count, int flag, int[] w, int timeAt) {
		// packet puts the 10-byte time ahead of the body, so data-array offset o is body index o -
		// 10.
		byte[] b = new byte[240];
		System.arraycopy(t(sec), 0, b, 0, 10);
		System.arraycopy(t(sec), 0, b, timeAt - 10, 10);
		put(b, k[1] - 10, w.length, 4);
		put(b, k[2] - 10, count, k[3]);
		b[k[4] - 10] = (byte) flag;
		int x = 0;
		for (int v : w) x ^= v;
		put(b, k[5] - 10, x, 4);
		return packet(apid, t(sec), b);
	}

	static byte[] data(int apid, int seq, int[] w, int from, int n) {
		byte[] b = new byte[4 + 4 * n];
		// Sequence number and word count come first, two bytes each, then the words big-endian;
		// every data packet carries time t(0).
		put(b, 0, seq, 2);
		put(b, 2, n, 2);
		for (int i = 0; i < n; i++) put(b, 4 + 4 * i, w[from + i], 4);
		return packet(apid, t(0), b);
	}

	/** The numbered data packets, 1018 words each, with between after the first. */
	static byte[] data(int apid, int[] w, byte[] between) {
		byte[] all = NONE;
		for (int seq = 0; seq * 1018 < w.length; seq++)
			all = cat(all, data(apid, seq, w, seq * 1018, Math.min(1018, w.length - seq * 1018)), seq == 0 ? between : NONE);
		return all;
	}

	static byte[] tpa(int sec) {
		byte[] b = new byte[42];
		new Random(sec).nextBytes(b);
		System.arraycopy(t(sec), 0, b, 0, 10);
		return packet(0x705, t(sec), b);
	}

	/** The header with the TPA records of the two packets put at data-array offsets at1 and at2. */
	static byte[] bracketed(byte[] h, byte[] tpa1, byte[] tpa2, int at1, int at2) {
		h = h.clone();
		// Index 16 skips the 6-byte header and the 10-byte packet time, so the whole 42-byte TPA
		// body lands at data-array offset at1 of the header.
		System.arraycopy(tpa1, 16, h, 6 + at1, 42);
		System.arraycopy(tpa2, 16, h, 6 + at2, 42);
		return h;
	}

	/** Expected .ddb and .dix from triples: index ApID, header packet, the data written after it (null: none). */
	static void assertDds(File d, Object... e) throws Exception {
		ByteArrayOutputStream ddb = new ByteArrayOutputStream(), dix = new ByteArrayOutputStream();
		// dp lives across records, so a record without data repeats the last data offset, which is
		// 0 before any data.
		long dp = 0;
		for (int i = 0; i < e.length; i += 3) {
			byte[] h = (byte[]) e[i + 1], data = (byte[]) e[i + 2], r = new byte[32];
			long hp = ddb.size();
			// The .ddb keeps each header packet minus its 6-byte header, followed right after by
			// its decoded data.
			ddb.write(h, 6, h.length - 6);
			if (data != null) {
				dp = ddb.size();
				ddb.writeBytes(data);
			}
			// Each 32-byte record holds the ApID minus 0x700, the packet time, the header and data
			// offsets as 8-byte numbers, the header length in one byte and the data length in
			// four.
			r[0] = (byte) ((int) e[i] - 0x700);
			System.arraycopy(h, 6, r, 1, 10);
			put(r, 11, hp, 8);
			put(r, 19, dp, 8);
			r[27] = (byte) (h.length - 6);
			put(r, 28, data == null ? 0 : data.length, 4);
			dix.writeBytes(r);
		}
		assertArrayEquals(ddb.toByteArray(), read(d, "tm.ddb"));
		assertArrayEquals(dix.toByteArray(), read(d, "tm.dix"));
	}

	// raw products for DCstub
	static final int[] SPF_RAW = new int[12], AP_RAW = new int[65 * 16];
	static {
		for (int i = 0; i < AP_RAW.length; i++) AP_RAW[i] = i * 0x01020304 + 5;
		System.arraycopy(AP_RAW, 100, SPF_RAW, 0, 12);
	}
	/**
	 * RAW_TM puts both products between two TPAs and adds a 0x7FF packet, which DDS is expected to
	 * report and skip.
	 */
	static final byte[] HK = packet(0x703, t(1), new byte[20]), TPA1 = tpa(1), TPA2 = tpa(10), H709 = packet(0x709, t(11), new byte[5]),
		SPF_H = header(SPF, 0x710, 2, 4, 1, SPF_RAW, 139), AP_H = header(AP, 0x714, 3, 65, 1, AP_RAW, 146),
		RAW_TM = cat(TPA1, HK, SPF_H, data(0x711, SPF_RAW, NONE), AP_H, data(0x715, AP_RAW, packet(0x71d, t(3), new byte[200])),
			packet(0x7ff, t(4), new byte[3]), TPA2);

	// an aurora image Huffman-coded and an SPF product LZARI-coded for DC_2
	static final int[] IMAGE = new int[524 * 128];
	static final byte[] SPF_DATA = new byte[1200];
	static final int[] AUR_C, SPF_C;
	static {
		Random r = new Random(7);
		for (int i = 0; i < IMAGE.length; i++) IMAGE[i] = new int[] {100, 200, 4000}[r.nextInt(3)];
		for (int i = 0; i < SPF_DATA.length; i++) SPF_DATA[i] = (byte) (i % 12 < 6 ? i / 12 : 0);
		AUR_C = Enc.cat(new int[] {1 << 8, IMAGE.length / 2, 0, 0, 0}, new Enc.Huff(100, 200, 4000).words(IMAGE));
		SPF_C = words(DecompressorsTest.dc2Lzari(SPF_DATA));
	}
	static final byte[] AUR_H = header(AUR, 0x70c, 2, 1, 0, AUR_C, 10), SPF2_H = header(SPF, 0x710, 3, 100, 0, SPF_C, 10),
		TM2 = cat(TPA1, HK, AUR_H, data(0x70d, AUR_C, packet(0x71d, t(2), new byte[200])), SPF2_H, data(0x711, SPF_C, NONE), H709, TPA2);

	static File dir(byte[] tm) throws Exception {
		File d = Kit.dir();
		write(d, "tm.lz", tm);
		return d;
	}

	@Test
	public void ddsPassesDataThroughDcstub() throws Exception {
		File d = dir(RAW_TM);
		String out = run(d, "welledex.DDS");
		assertTrue(out, out.contains("skipping ApiD 7FF\n") && out.contains("DDS tm successfully written"));
		// The 0x71D packet between AP's data packets leaves no trace, and raw words appear as
		// big-endian bytes.
		assertDds(d, 0x705, TPA1, null, 0x703, HK, null, 0x710, SPF_H, Enc.bytes(SPF_RAW, true), 0x714, AP_H,
			Enc.bytes(AP_RAW, true), 0x705, TPA2, null);
	}

	@Test
	public void ddstpaStoresTheBracketingTpas() throws Exception {
		File d = dir(RAW_TM);
		run(d, "welledex.DDSTPA");
		// DDSTPA indexes only the products, and each header carries the two TPA bodies 42 bytes
		// apart.
		assertDds(d, 0x710, bracketed(SPF_H, TPA1, TPA2, 50, 92), Enc.bytes(SPF_RAW, true), 0x714,
			bracketed(AP_H, TPA1, TPA2, 53, 95), Enc.bytes(AP_RAW, true));
	}

	@Test
	public void dds2DecompressesThroughDc2AndWritesHeaderOnlyPackets() throws Exception {
		File d = dir(TM2);
		run(d, "welledex.DDS2");
		assertDds(d, 0x705, TPA1, null, 0x703, HK, null, 0x70c, AUR_H, Enc.shorts(IMAGE, true), 0x710, SPF2_H, SPF_DATA,
			0x709, H709, null, 0x705, TPA2, null);
	}

	@Test
	public void dds2tReadsItsOwnHeaderApids() throws Exception {
		// The header ApIDs are 0x704 and 0x708 here, yet the SPF record is still expected under
		// 0x710.
		byte[] aur = header(AUR, 0x704, 2, 1, 0, AUR_C, 10), spf = header(SPF, 0x708, 3, 100, 0, SPF_C, 10);
		File d = dir(cat(HK, aur, data(0x705, AUR_C, NONE), spf, data(0x711, SPF_C, NONE)));
		run(d, "welledex.DDS2T");
		assertDds(d, 0x703, HK, null, 0x704, aur, Enc.shorts(IMAGE, true), 0x710, spf, SPF_DATA);
	}

	@Test
	public void dds3StoresBracketingTpasAndSignalsImageData() throws Exception {
		byte[] spr = header(SPR, 0x70e, 4, 1, 0, AUR_C, 236);
		// TM2 without its last TPA, then an SPR product, then that TPA again, so all three
		// products sit between the two TPAs.
		File d = dir(cat(Arrays.copyOf(TM2, TM2.length - TPA2.length), spr, data(0x70f, AUR_C, NONE), TPA2));
		Thread waiter = imageWaiter();
		// Started directly rather than through run, so the waiter can catch the signal while DDS3
		// is still running.
		Process p = new ProcessBuilder("java", "-cp", CLASSES, "welledex.DDS3").directory(d).start();
		waiter.join(60000);
		assertFalse(waiter.isAlive());
		// The signal must come only after the image data has reached tm.ddb, which is more than 2
		// bytes for each image value.
		assertTrue(new File(d, "tm.ddb").length() > 2 * IMAGE.length);
		p.waitFor();
		// a display program waits on the same port again
		waiter = imageWaiter();
		wait.signal.send_signal(0x201d);
		waiter.join(10000);
		assertFalse(waiter.isAlive());
		assertDds(d, 0x70c, bracketed(AUR_H, TPA1, TPA2, 37, 79), Enc.shorts(IMAGE, true), 0x710,
			bracketed(SPF2_H, TPA1, TPA2, 50, 92), SPF_DATA, 0x70e, bracketed(spr, TPA1, TPA2, 62, 104), Enc.shorts(IMAGE, true));
	}

	/** A thread that waits for the image signal, started and listening. */
	static Thread imageWaiter() throws Exception {
		Thread waiter = new Thread(() -> wait.signal.wait_signal(0x201d));
		waiter.start();
		// Polls for up to 5 s, 100 rounds of 50 ms, so the signal is not sent before the socket
		// listens.
		for (int i = 0; i < 100 && !listening(":201D"); i++)
			Thread.sleep(50);
		return waiter;
	}

	/** Whether a socket listens on the port, from the kernel's tables. */
	static boolean listening(String port) throws Exception {
		for (String f : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
			if (new File(f).exists())
				for (String l : Files.readAllLines(new File(f).toPath())) {
					String[] c = l.trim().split("\\s+");
					// /proc lists the local address as uppercase hex ip:port, and state 0A is
					// LISTEN; the heading line never matches.
					if (c[1].endsWith(port) && c[3].equals("0A")) return true;
				}
		return false;
	}

	@Test
	public void sequenceErrorsInterruptionsAndChecksumMismatches() throws Exception {
		// A 12-byte product, and a copy that differs only in the lowest bit of its first word, so
		// the copy's XOR no longer matches the header's.
		int[] w = words(DecompressorsTest.dc2Lzari(Arrays.copyOf(SPF_DATA, 12))), bad = w.clone();
		bad[0] ^= 1;
		// DDS2 and DDS2T check the checksum of compressed data (flag 0) and write uncompressed data only when complete
		for (String prog : new String[] {"DDS 710 1 18,10", "DDSTPA 710 1 10", "DDS3 710 1 10", "DDS2 710 0 18", "DDS2T 708 0 18",
			"DDS2 710 1 18,10", "DDS2T 708 1 18,10"}) {
			String[] a = prog.split(" ");
			int apid = Integer.parseInt(a[1], 16), flag = Integer.parseInt(a[2]);
			boolean two = a[0].startsWith("DDS2");
			// Products in turn: data numbered 1 instead of 0, data cut off by a 0x718 packet, data
			// failing the checksum, and a last header with no data at all.
			File d = dir(cat(header(SPF, apid, 2, 1, flag, w, 139), data(0x711, 1, w, 0, w.length),
				header(SPF, apid, 3, 1, flag, w, 139), packet(0x718, t(3), new byte[4]),
				header(SPF, apid, 4, 1, flag, w, 139), data(0x711, bad, NONE), header(SPF, apid, 5, 1, flag, w, 139)));
			String out = run(d, "welledex." + a[0]);
			assertTrue(out, out.contains("data ApID=711-- sequence err -- was=1 expected=0\n"));
			assertTrue(out, out.contains(two ? "reading 711 interrupted by 718\n" : "instead of data ApID=711, found 718\n"));
			// The warning is expected with flag 1 under DDS, DDSTPA and DDS3, and with flag 0
			// under DDS2 and DDS2T.
			assertEquals(out, (flag == 1) != two, out.contains("warning: SPF data checksum failed\n"));
			// the input ends inside the last product: no success, no signals
			assertTrue(out, out.endsWith("I/O err -- premature EOF reading data packets\nexit=1"));
			byte[] dix = read(d, "tm.dix");
			String apids = "";
			// The records' ApIDs minus 0x700, in hex and joined by commas; "18,10" means a 0x718
			// record, then a 0x710 one.
			for (int i = 0; i < dix.length; i += 32) apids += (apids.isEmpty() ? "" : ",") + Integer.toHexString(dix[i]);
			assertEquals(prog, a[3], apids);
		}
	}
}
