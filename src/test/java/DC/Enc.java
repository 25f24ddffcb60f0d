/*
 * Produces inputs in the formats the decoders read. The first is a prefix code whose tables and
 * bit stream Huff packs into 32-bit words. The second is an LZARI byte stream from an adaptive
 * arithmetic coder whose state lives in an Enc instance; lzari makes a new instance for each call,
 * so calls share no coder state. cat, bytes and shorts join word arrays and lay them out in either
 * byte order.
 */
package DC;

import java.io.ByteArrayOutputStream;

/** Test encoders for the decoders' formats: a Huffman-style prefix code and LZARI. */
public class Enc {
	/** Code tables for the given 12-bit values: the k-th value gets k ones and a zero, the last one k ones. */
	public static class Huff {
		final int[] code = new int[4096], len = new int[4096];

		public Huff(int... values) {
			for (int k = 0; k < values.length; k++) {
				// With values 1, 2, 3 the codes are 0 (one bit), 10, and 11 for the last; a single
				// value gets code 0 of length 1, because last needs k > 0.
				boolean last = k == values.length - 1 && k > 0;
				len[values[k]] = last ? k : k + 1;
				code[values[k]] = last ? (1 << k) - 1 : (1 << (k + 1)) - 2;
			}
		}

		public int bits(int[] data) {
			int n = 0;
			for (int s : data) n += len[s];
			return n;
		}

		/** The 3072 code words, the 1536 length words, then the bit stream: 12 bits a 16-bit half, lower half first. */
		public int[] words(int[] data) {
			// 3072 + 1536 table words, then one stream word for every 24 bits, rounded up.
			int[] w = new int[4608 + (bits(data) + 23) / 24];
			for (int i = 0; i < 1024; i++) {
				int[] c = {code[4 * i], code[4 * i + 1], code[4 * i + 2], code[4 * i + 3]};
				// Four 24-bit codes fill three words from the low bit up; c[1] is split, with its
				// low 8 bits on top of the first word.
				w[3 * i] = c[0] | c[1] << 24;
				w[3 * i + 1] = c[1] >>> 8 & 0xffff | c[2] << 16;
				w[3 * i + 2] = c[2] >>> 16 & 0xff | c[3] << 8;
			}
			for (int i = 0; i < 512; i++) {
				int[] l = new int[8];
				System.arraycopy(len, 8 * i, l, 0, 8);
				w[3072 + 3 * i] = l[0] | l[1] << 12 | l[2] << 24;
				w[3072 + 3 * i + 1] = l[2] >>> 8 | l[3] << 4 | l[4] << 16 | l[5] << 28;
				w[3072 + 3 * i + 2] = l[5] >>> 4 | l[6] << 8 | l[7] << 20;
			}
			int bit = 0;
			for (int s : data)
				for (int b = len[s] - 1; b >= 0; b--, bit++)
					if ((code[s] >> b & 1) != 0) {
						int chunk = bit / 12;
						w[4608 + chunk / 2] |= 1 << (11 - bit % 12) << (chunk % 2 * 16);
					}
			return w;
		}
	}

	public static int[] cat(int[]... parts) {
		int n = 0;
		for (int[] p : parts) n += p.length;
		int[] w = new int[n];
		n = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, w, n, p.length);
			n += p.length;
		}
		return w;
	}

	public static byte[] bytes(int[] words, boolean bigEndian) {
		byte[] b = new byte[4 * words.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (words[i / 4] >>> 8 * (bigEndian ? 3 - i % 4 : i % 4));
		return b;
	}

	/** 16-bit words as bytes. */
	public static byte[] shorts(int[] data, boolean bigEndian) {
		byte[] b = new byte[2 * data.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (data[i / 2] >> 8 * (bigEndian ? 1 - i % 2 : i % 2));
		return b;
	}

	/**
	 * NC = 256 - 2 + 60 = 314: one symbol for each byte value and one for each match length from 3
	 * to 60. Q1 to Q4 are the quarter points of a 2^17 range.
	 */
	static final int N = 4096, F = 60, T = 2, NC = 256 - T + F, Q1 = 1 << 15, Q2 = 2 * Q1, Q3 = 3 * Q1, Q4 = 4 * Q1;
	final int[] charToSym = new int[NC], symToChar = new int[NC + 1], freq = new int[NC + 1], cum = new int[NC + 1],
		posCum = new int[N + 1];
	long low = 0, high = Q4;
	int shifts = 0, buf = 0, mask = 128;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** LZARI: matches of 3 to 60 bytes within the last 4036, coded with the 15-bit adaptive arithmetic coder. */
	public static byte[] lzari(byte[] text) {
		Enc z = new Enc();
		for (int sym = NC; sym >= 1; sym--) {
			z.charToSym[sym - 1] = sym;
			z.symToChar[sym] = sym - 1;
			z.freq[sym] = 1;
			// Symbols count from 1 and each starts with frequency 1, so cum[i] = NC - i and cum[0]
			// = 314 is the total.
			z.cum[sym - 1] = z.cum[sym] + 1;
		}
		// Fixed position weights fall with distance, which gives nearer matches wider intervals.
		for (int i = N; i >= 1; i--) z.posCum[i - 1] = z.posCum[i] + 10000 / (i + 200);
		for (int i = 0; i < text.length;) {
			int best = 0, dist = 0;
			// Brute-force search for the longest match; the strict > keeps the shortest distance
			// among equal lengths.
			for (int d = 1; d <= Math.min(i, N - F); d++) {
				int k = 0;
				while (k < F && i + k < text.length && text[i + k] == text[i + k - d]) k++;
				if (k > best) {
					best = k;
					dist = d;
				}
			}
			if (best > T) {
				// Length 3 maps to character 256, the first after the byte values, and length 60
				// maps to 313.
				z.encode(z.charToSym[255 - T + best], z.cum);
				z.encode(dist - 1, z.posCum);
				i += best;
			} else z.encode(z.charToSym[text[i++] & 0xff], z.cum);
		}
		// Flushing needs one more pending bit, then a bit saying which quarter low lies in, then
		// any partly filled byte.
		z.shifts++;
		z.output(z.low < Q1 ? 0 : 1);
		if (z.mask != 128) z.out.write(z.buf);
		return z.out.toByteArray();
	}

	/** Codes sym of a character (cum), or position sym (posCum, whose interval is sym+1 .. sym). */
	void encode(int sym, int[] c) {
		long range = high - low;
		int lo = c == cum ? sym : sym + 1, hi = c == cum ? sym - 1 : sym;
		// high is set first because it needs the old low; intervals come from the descending
		// cumulative counts.
		high = low + range * c[hi] / c[0];
		low += range * c[lo] / c[0];
		for (;;) {
			if (high <= Q2) output(0);
			else if (low >= Q2) {
				output(1);
				low -= Q2;
				high -= Q2;
			} else if (low >= Q1 && high <= Q3) {
				// A straddle of the middle is not decided yet, so it is counted here and later
				// written as opposite bits after the next decided bit.
				shifts++;
				low -= Q1;
				high -= Q1;
			} else break;
			low += low;
			high += high;
		}
		if (c == cum) update(sym);
	}

	void update(int sym) {
		// Adding 1 before the shift keeps every frequency at least 1 after halving.
		if (cum[0] >= Q1 - 1) {
			int c = 0;
			for (int i = NC; i > 0; i--) {
				cum[i] = c;
				c += (freq[i] = (freq[i] + 1) >> 1);
			}
			cum[0] = c;
		}
		// freq[0] stays 0, so the scan stops at index 1. Swapping sym with the first symbol of
		// equal count keeps freq non-increasing after the increment, and the loop below raises
		// every cum below i.
		int i = sym;
		while (freq[i] == freq[i - 1]) i--;
		if (i < sym) {
			int ci = symToChar[i], cs = symToChar[sym];
			symToChar[i] = cs;
			symToChar[sym] = ci;
			charToSym[ci] = sym;
			charToSym[cs] = i;
		}
		freq[i]++;
		while (--i >= 0) cum[i]++;
	}

	void output(int bit) {
		put(bit);
		for (; shifts > 0; shifts--) put(1 - bit);
	}

	void put(int bit) {
		if (bit != 0) buf |= mask;
		if ((mask >>= 1) == 0) {
			out.write(buf);
			buf = 0;
			mask = 128;
		}
	}
}
