/*
 * Checks four decoders end to end. Each case encodes data with Enc, writes it to a fresh temporary
 * folder, runs DC206, DC207, DC_2 or DCstub on it and compares the bytes written to "out" with the
 * expected decoding. Huffman inputs are two or more header words followed by Huff.words,
 * little-endian for DC206 and DC207 and big-endian for DC_2. Failures are checked as well: a
 * header asking for more words than the stream holds, and an output path already taken by a
 * folder.
 */
package DC;

import static DC.Enc.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;
import welledex.Kit;

public class DecompressorsTest {
	static final int[] VALUES = new int[19];
	static {
		// The values are distinct because 211 is odd, so k*211 differs for every k below 4096; k=0
		// gives 7 and k=1 gives 218.
		for (int k = 0; k < 19; k++) VALUES[k] = (k * 211 + 7) & 0xfff;
	}

	static int[] sample(int n, long seed, int... values) {
		Random r = new Random(seed);
		int[] d = new int[n];
		for (int i = 0; i < n; i++) d[i] = values[r.nextInt(values.length)];
		return d;
	}

	/** 1000 or a few less words whose last code ends in the first 12 bits of a stream word. */
	static int[] endingInFirstHalf(Huff h) {
		// The loop below drops symbols two at a time, so data.length stays even and data.length /
		// 2 stays the exact word count the header gives; for example, 30 bits end at bit 29, which
		// is chunk 2, so that length is accepted.
		int[] d = sample(1000, 1, VALUES);
		while ((h.bits(d) - 1) / 12 % 2 != 0) d = Arrays.copyOf(d, d.length - 2);
		return d;
	}

	/** Fixed 12-bit codes for 3000 symbols: the tree has more than 2048 inner nodes. */
	static Huff wide() {
		Huff h = new Huff();
		for (int s = 0; s < 3000; s++) {
			h.code[s] = s;
			h.len[s] = 12;
		}
		return h;
	}

	static int[] spread(int n) {
		int[] d = new int[n];
		// 7 and 3000 share no factor, so the first 3000 values are all distinct; i=429 gives 3003
		// % 3000 = 3.
		for (int i = 0; i < n; i++) d[i] = i * 7 % 3000;
		return d;
	}

	/** The decoder's IOException when a folder stands where its output goes. */
	static IOException writeFails(byte[] in, String which) throws Exception {
		File d = Kit.dir();
		// With a folder named out already in place, the decoder cannot create its output file;
		// null means no IOException came.
		new File(d, "out").mkdir();
		try {
			run(d, in, which);
		} catch (IOException e) {
			return e;
		}
		return null;
	}

	static byte[] decode(byte[] in, String which) throws Exception {
		File d = Kit.dir();
		run(d, in, which);
		return Kit.read(d, "out");
	}

	/** Decodes in, in folder d, to d/out. */
	static void run(File d, byte[] in, String which) throws Exception {
		String i = Kit.write(d, "in", in).getPath(), o = new File(d, "out").getPath();
		if (which.equals("206")) new DC206(i, o).doDecompression();
		else if (which.equals("207")) new DC207(i, o).doDecompress();
		else if (which.equals("2")) new DC_2(i, o).doDecompression();
		else new DCstub(i, o).doDecompression();
	}

	@Test
	public void dc206DecodesHuffmanLittleEndianWords() throws Exception {
		Huff h = new Huff(VALUES);
		int[] data = endingInFirstHalf(h);
		byte[] in = bytes(cat(new int[] {0, data.length / 2}, h.words(data)), false);
		assertArrayEquals(shorts(data, false), decode(in, "206"));

		data = spread(1000);
		assertArrayEquals(shorts(data, false), decode(bytes(cat(new int[] {0, 500}, wide().words(data)), false), "206"));
		in = bytes(cat(new int[] {0, 600}, wide().words(data)), false);
		try {
			decode(in, "206");
			fail();
		} catch (EOFException e) {
			assertEquals("input ends before 1200 words", e.getMessage());
		}
	}

	@Test
	public void dc206MarkingScheme1SetsBitsInTheNamedWords() throws Exception {
		Huff h = new Huff(VALUES);
		int[] data = sample(400, 2, VALUES);
		byte[] in = bytes(cat(new int[] {1, data.length / 2, 5, 9}, h.words(data)), false);
		// Scheme 1 carries two word indexes after the count; the expected output has bit 12 set in
		// word 5 and bit 15 set in word 9.
		data[5] |= 0x1000;
		data[9] |= 0x8000;
		assertArrayEquals(shorts(data, false), decode(in, "206"));
	}

	@Test
	public void dc207DecodesHuffmanAndLzari() throws Exception {
		Huff h = new Huff(VALUES);
		int[] data = endingInFirstHalf(h);
		assertArrayEquals(shorts(data, false), decode(bytes(cat(new int[] {0, data.length / 2}, h.words(data)), false), "207"));
		data = spread(1000);
		byte[] in = bytes(cat(new int[] {0, 500}, wide().words(data)), false);
		assertArrayEquals(shorts(data, false), decode(in, "207"));
		assertNotNull(writeFails(in, "207"));

		// a second file in the same process starts from a clean bit reader; the third codes to over 12325 bytes
		byte[] noise = new byte[14000];
		new Random(6).nextBytes(noise);
		for (String t : new String[] {"telemetry packets, telemetry packets and more telemetry packets " + new String(new byte[300])
			+ "end of the test text", "a second file, a second file with other words in it", new String(noise, ISO_8859_1)}) {
			byte[] text = t.getBytes(ISO_8859_1);
			in = Kit.cat(new byte[] {(byte) text.length, (byte) (text.length >> 8), 0, 0}, lzari(text));
			assertArrayEquals(text, decode(in, "207"));
		}
	}

	@Test
	public void dc2DecodesTwoHuffmanImagesInBigEndianWords() throws Exception {
		int n = 524 * 128;
		int[] a = sample(n, 3, 1, 2, 3, 300, 4000), b = sample(n, 4, 7, 0x801, 9);
		Huff ha = new Huff(1, 2, 3, 300, 4000), hb = new Huff(7, 0x801, 9);
		// The first word is 2 << 8 here, with two coded streams following, and 1 << 8 below, with
		// one; the four words between the streams head the second one.
		int[] words = cat(new int[] {2 << 8, n / 2, 0, 0, 0}, ha.words(a), new int[] {33536, 0, 0, 0}, hb.words(b));
		assertArrayEquals(shorts(cat(a, b), true), decode(bytes(words, true), "2"));
		a = spread(n);
		byte[] in = bytes(cat(new int[] {1 << 8, n / 2, 0, 0, 0}, wide().words(a)), true);
		assertArrayEquals(shorts(a, true), decode(in, "2"));
		assertNotNull(writeFails(in, "2"));
	}

	/** DC_2's LZARI file: header words, then the stream with the bytes of each word in reverse order. */
	public static byte[] dc2Lzari(byte[] data) {
		byte[] chars = new byte[data.length + 1];
		// Reverses the bytes of each 4-byte group, so chars[0] takes data[3]; data.length must be
		// a multiple of 4, or the last group would index past data.
		for (int i = 0; i < data.length; i++) chars[i] = data[i / 4 * 4 + 3 - i % 4];
		byte[] s = lzari(chars);
		// Zero-pads the coded stream to whole words before it is reversed back word by word below.
		s = Arrays.copyOf(s, (s.length + 3) / 4 * 4);
		byte[] in = new byte[24 + s.length];
		in[0] = 1;
		// Bytes 2 and 3 give the stream length in words, big-endian, and bytes 20 to 23 give the
		// data length in words.
		in[2] = (byte) (s.length / 4 >> 8);
		in[3] = (byte) (s.length / 4);
		Kit.put(in, 20, data.length / 4, 4);
		for (int i = 0; i < s.length; i++) in[24 + i] = s[i / 4 * 4 + 3 - i % 4];
		return in;
	}

	@Test
	public void dc2DecodesLzari() throws Exception {
		byte[] data = new byte[2400];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 7 == 0 ? i / 7 : i % 3);
		assertArrayEquals(data, decode(dc2Lzari(data), "2"));
	}

	@Test
	public void dcstubCopies() throws Exception {
		byte[] data = new byte[3000];
		new Random(5).nextBytes(data);
		assertArrayEquals(data, decode(data, "stub"));
	}
}
