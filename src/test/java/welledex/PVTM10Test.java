/*
 * Runs PVTM10 on a list of PVCFs and checks that only packets with a good checksum and trailer
 * reach tm.lz, that the counts are printed, and that each fault is logged to pvtm.log.
 */
package welledex;

import static org.junit.Assert.*;
import static welledex.Kit.*;

import java.io.File;
import org.junit.Test;

public class PVTM10Test {
	/**
	 * Six zero bytes written after the last packet of each PVCF.
	 */
	static final byte[] END = new byte[6];

	@Test
	public void extractsGoodPacketsOfAllListedPvcfs() throws Exception {
		File d = dir();
		byte[] a1 = packet(0x703, time(2004, 300, 1, 2, 3, 4), new byte[] {1, 2, 3});
		byte[] bad = packet(0x709, time(2004, 300, 1, 2, 4, 0), new byte[] {9, 9});
		// Flipping one bit near the end makes this packet fail its checksum, so it is dropped and
		// logged with PVCF#=1.
		bad[bad.length - 2] ^= 1;
		byte[] noTrailer = packet(0x71c, time(2004, 300, 1, 2, 4, 500), new byte[] {5});
		// With 0x55 as the last byte the trailer is missing; a3 after it must still be extracted.
		noTrailer[noTrailer.length - 1] = 0x55;
		byte[] a3 = packet(0x71d, time(2004, 300, 1, 2, 5, 0), new byte[300]);
		byte[] b1 = packet(0x705, time(2004, 300, 1, 3, 0, 0), new byte[] {7});
		byte[] b2 = packet(0x718, time(2004, 300, 1, 3, 1, 0), new byte[] {8, 8, 8, 8});
		write(d, "a.pvcf", cat(a1, bad, noTrailer, a3, END));
		write(d, "b.pvcf", cat(b1, b2, END));
		write(d, "pvcf.dat", "a.pvcf\nb.pvcf\n".getBytes());

		String out = run(d, "welledex.PVTM10");
		assertArrayEquals(cat(a1, a3, b1, b2), read(d, "tm.lz"));
		assertTrue(out, out.contains("number of input PVCFs = 2\nnumber of packets written = 4\nERRORS!  -- 2 of them"));
		assertTrue(text(d, "pvtm.log").contains("packet checksum failure - ApID=709 - PVCF#=1"));
		assertTrue(text(d, "pvtm.log").contains("did not see Trailer -- 55"));

		// A start argument of 1 leaves out a.pvcf, so only the packets of b.pvcf are written and
		// nothing is logged.
		out = run(d, "welledex.PVTM10", "pvcf.dat", "1");
		assertArrayEquals(cat(b1, b2), read(d, "tm.lz"));
		assertTrue(out, out.contains("number of packets written = 2"));
		assertEquals("", text(d, "pvtm.log"));
	}

	@Test
	public void missingListIsReported() throws Exception {
		String out = run(dir(), "welledex.PVTM10", "none.dat");
		assertTrue(out, out.startsWith("can't access PVCF file - ") && out.endsWith("exit=1"));
	}
}
