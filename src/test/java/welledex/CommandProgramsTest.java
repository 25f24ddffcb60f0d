/*
 * Runs the command-writing programs as separate java processes in fresh folders and compares what
 * they write with expectations built here. Packet files are checked 272 bytes at a time against a
 * 16-byte head, a payload and the checksum rule. Upload procedures are compared line by line with
 * the I_DSP lines and patch values computed from a generated program file.
 */
package welledex;

import static org.junit.Assert.*;
import static welledex.Kit.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class CommandProgramsTest {
	/** The 272-byte command packets close with a byte that makes all of them sum to 0xFF. */
	static void assertPacket(byte[] f, int at, int[] head, byte[] payload) {
		int sum = 0;
		// Bytes are summed as signed values, but only the low 8 bits are compared, so the sign
		// makes no difference.
		for (int i = 0; i < 272; i++) sum += f[at + i];
		assertEquals(0xff, sum & 0xff);
		for (int i = 0; i < 16; i++) assertEquals("byte " + i, (byte) head[i], f[at + i]);
		assertArrayEquals(payload, Arrays.copyOfRange(f, at + 16, at + 16 + payload.length));
	}

	@Test
	public void plasticWritesOneCommandPacket() throws Exception {
		File d = dir();
		run(d, "PLASTIC");
		byte[] f = read(d, "plasticscience.pkt");
		assertEquals(272, f.length);
		assertPacket(f, 0, new int[] {0x16, 0x0b, 0, 0xc0, 1, 5, 0, 0, 0, 0, 0, 0, 0, 16, 21, 0}, new byte[255]);
	}

	@Test
	public void ppktWritesTheNmrAndHmrTables() throws Exception {
		File d = dir();
		run(d, "welledex.ppkt");
		byte[] f = read(d, "316.pkt");
		assertEquals(32 * 272, f.length);
		for (int p = 0; p < 32; p++) {
			byte[] page = new byte[255];
			// Byte k of each page is (k / 8) * 64 + (k % 8) * 4, so k = 9 gives 68; byte 0 is then
			// replaced by 240 + p.
			for (int k = 0; k < 255; k++) page[k] = (byte) ((k / 8) * 64 + (k % 8) * 4);
			page[0] = (byte) (240 + p);
			assertPacket(f, p * 272, new int[] {22, 11, 0, 0xc0, 1, 5, 0, 0, 0, 0, 0, 0, p, 16, 21, 0}, page);
		}
		f = read(d, "317.pkt");
		// Each of the 6 rates takes eight full 255-byte parts and one part of 8 bytes, 2048 table
		// bytes in all.
		assertEquals(6 * 9 * 272, f.length);
		for (int rate = 1; rate <= 6; rate++)
			for (int i = 0; i < 9; i++) {
				byte[] part = new byte[i < 8 ? 255 : 8];
				for (int k = 0; k < part.length; k++) {
					int x = 255 * i + k;
					// x = 33 gives 16 + 1 = 17; values above 255 keep only their low byte.
					part[k] = (byte) ((x / 32) * 16 + x % 32);
				}
				assertPacket(f, ((rate - 1) * 9 + i) * 272,
					new int[] {23, 11, 0, 0xc0, 1, 5, 0, 0, 0, 0, 0, 0, i, rate, 16, 21}, part);
			}
	}

	static byte[] program(int n) {
		byte[] b = new byte[n];
		// The i / 251 term shifts the pattern every 251 bytes, so it does not simply repeat every
		// 256.
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 37 + 11 + i / 251);
		return b;
	}

	/** The I_DSP lines for bytes from..to of b, six bytes a line, the last padded with zeros. */
	static List<String> dsp(byte[] b, int from, int to) {
		List<String> l = new ArrayList<>();
		// Every line takes six bytes, even past the end of b: bytes 0 to 5000 make 834 lines, and
		// the last holds 2 real bytes and 4 zeros.
		for (int i = from; i < to; i += 6) {
			String s = "CMD I_DSP  D=\"0x";
			for (int k = i; k < i + 6; k++) s += hex.n8(k < b.length ? b[k] : 0);
			l.add(s + "\"");
		}
		return l;
	}

	/** The I_PATCH4 line, its data in quotes q (upe quotes it, eupload does not). */
	static String patch(String q, int rev, int len, byte[] b, int to) {
		int x = 0;
		// XOR of the first to bytes, stopping early if b is shorter.
		for (int i = 0; i < to && i < b.length; i++) x ^= b[i] & 0xff;
		return "CMD I_PATCH4 BANK=7 ADDR=0x7FFC D=" + q + "0x" + hex.n8(rev) + hex.n16(len) + hex.n8(x) + q;
	}

	static List<String> lines(File d, String name) throws Exception {
		return Arrays.asList(text(d, name).split("\n"));
	}

	static List<String> expect(List<String> dsp, String patch, String bank, String rev, String done) {
		List<String> l = new ArrayList<>(dsp);
		l.addAll(List.of("CMD I_ECHO_ENABLE", patch, "CMD I_BEGIN_GROUP bank=4 offset=0",
			"CMD I_TO_EEPROM FROMBANK=7 TOBANK=0x" + bank, "CMD I_CHK BANK=0x" + bank + " REV=0x" + rev,
			"CMD I_END_GROUP", "CMD I_XGROUP BANK=4 OFFSET=0", done));
		return l;
	}

	static List<String> begin(int offset, List<String> rest) {
		List<String> l = new ArrayList<>(List.of("CMD I_NOP", "CMD I_BEGIN_DSP BANK=7 OFFSET=" + offset, "CMD I_ECHO_DISABLE"));
		l.addAll(rest);
		return l;
	}

	@Test
	public void upeWritesTheUploadProcedure() throws Exception {
		File d = dir();
		byte[] b = program(5000);
		write(d, "prog.b", b);
		run(d, "welledex.upe", "prog", "76", "B2");
		// upe's patch length is the padded count, 834 lines of 6 = 5004 bytes, while its XOR
		// covers only the 5000 real bytes.
		assertEquals(begin(0, expect(dsp(b, 0, 5000), patch("\"", 0x76, 5004, b, 5000), "B2", "76", "; Upload Complete!!!")),
			lines(d, "prog.prc"));

		write(d, "debh.b", b);
		// For a name starting with debh, only the first 1284 bytes are sent, in 214 lines.
		assertTrue(run(d, "welledex.upe", "debh", "76", "B2").startsWith("0x500 for debh"));
		assertEquals(begin(0, expect(dsp(b, 0, 1284), patch("\"", 0x76, 1284, b, 1284), "B2", "76", "; Upload Complete!!!")),
			lines(d, "debh.prc"));
	}

	@Test
	public void euploadSplitsTheProcedureEvery4096Bytes() throws Exception {
		File d = dir();
		byte[] b = program(5000);
		write(d, "prog.b", b);
		run(d, "welledex.eupload", "prog", "77", "B0");
		// The first part ends at 4098 bytes, 683 lines, the first whole line past 4096. The second
		// part begins there and alone carries the patch, with the unpadded length 5000.
		assertEquals(begin(0, dsp(b, 0, 4098)), lines(d, "prog1_epc.prc"));
		assertEquals(begin(4098, expect(dsp(b, 4098, 5000), patch("", 0x77, 5000, b, 5000), "B0", "77", "# Upload Complete!!!")),
			lines(d, "prog2_epc.prc"));
		// 5000 bytes make exactly two parts.
		assertFalse(new File(d, "prog3_epc.prc").exists());

		write(d, "debhp.b", b);
		run(d, "welledex.eupload", "debhp", "77", "B0");
		assertEquals(begin(0, expect(dsp(b, 0, 1284), patch("", 0x77, 1284, b, 1284), "B0", "77", "# Upload Complete!!!")),
			lines(d, "debhp1_epc.prc"));
		assertFalse(new File(d, "debhp2_epc.prc").exists());
	}

	@Test
	public void uploadProgramsReportUsageAndMissingFiles() throws Exception {
		File d = dir();
		for (String p : new String[] {"welledex.upe", "welledex.eupload"}) {
			String out = run(d, p, "prog", "76");
			// Two arguments are too few, so the program prints its usage text and exits with 1.
			assertTrue(out, out.startsWith("Invoke:\n") && out.contains("Example:") && out.endsWith("exit=1"));
			assertEquals("can't access file - none.b\nexit=1", run(d, p, "none", "76", "B2"));
		}
	}

	@Test
	public void ttAndFooPrintTheirLines() throws Exception {
		File d = dir();
		assertEquals("2004 300/02:59:06.908\n2002 001/00:00:00.000\n2004 300/02:59:06.908\nexit=0", run(d, "welledex.tt"));
		assertEquals("FF FF FF FE \ni=FFFFFFFF dec=-1\nF4 50 \nj=F450FFFE dec=-196018178\nexit=0", run(d, "welledex.foo"));
	}
}
