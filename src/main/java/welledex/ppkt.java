/*
 * Writes two test packet files, each built from 272-byte packets. 316.pkt carries the nmr table as
 * 32 chunks of 256 bytes. 317.pkt carries the hmr table as 9 chunks of up to 255 bytes, repeated
 * for each rate from 1 to 6. One buffer is reused for every packet and is filled afresh by a
 * builder before each write.
 */
package welledex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ppkt
{

	/**
	 * Fills 16 fixed header bytes, where byte 12 is offset / 256. It then copies len data bytes
	 * into positions 16 onward and stores a checksum in byte 271. Any bytes beyond 16 + len keep
	 * what the reused buffer already held.
	 */
	private static byte []  make_316(byte [] pkt, byte [] data, int offset, int len)
	{

			pkt[0] = 22;
			pkt[1] = 11;

			pkt[2] = (byte)0x00;
			pkt[3] = (byte)0xC0;

			pkt[4] = 1;
			pkt[5] = 5;
			for (int i = 0; i < 6; ++i) pkt[6 + i] = 0;

			pkt[12] = (byte)(offset / 256);
			pkt[13] = 16;
			pkt[14] = 21;
			pkt[15] = 0;

			for (int i = 0; i < len; ++i)
			{
				pkt[16 + i] = data[offset + i];
			}

			// checksum byte
			int sum = 0;
			// The sum adds signed byte values over bytes 0 to 270. The stored byte is the low 8
			// bits of 255 minus that sum.
			for (int i = 0; i < 271; ++i) sum += pkt[i];
			pkt[271] = (byte)(0xFF - sum);

			return pkt;
	}

	/**
	 * Follows the same layout as make_316. The differences are that byte 12 is offset / 255 and
	 * byte 13 carries rate.
	 */
	private static byte []  make_317(byte [] pkt, int rate, byte [] data, int offset, int len)
	{

			pkt[0] = 23;
			pkt[1] = 11;
			pkt[2] = (byte)0x00;
			pkt[3] = (byte)0xC0;

			pkt[4] = 1;
			pkt[5] = 5;
			for (int i = 0; i < 5; ++i) pkt[6 + i] = 0;

			pkt[12] = (byte)(offset / 255);
			pkt[13] = (byte)rate;
			pkt[14] = 16;
			pkt[15] = 21;

			for (int i = 0; i < len; ++i)
			{
				pkt[16 + i] = data[offset + i];
			}

			// checksum byte
			int sum = 0;
			for (int i = 0; i < 271; ++i) sum += pkt[i];
			pkt[271] = (byte)(0xFF - sum);

			return pkt;
	}




	public static void main(String [] args)
	{
		byte [] pkt = new byte[272];


		// The old file is deleted because RandomAccessFile in "rw" mode does not truncate.
		File of = new File("316.pkt");
		of.delete();

		RandomAccessFile fout = null;
		try
		{
			fout = new RandomAccessFile(of, "rw");
		}
		catch (FileNotFoundException e)
		{
			System.out.println("nmr filenotfound - " + e.getMessage());
			System.exit(0);
		}

		try
		{
			System.out.println("making nmr");

			nmr nmr_table = new nmr();

			int offset = 0;
			for (int i = 0; i < 32; ++i)
			{
				int n = 256;
				// 32 chunks of 256 bytes exactly cover the 8192-byte table. At offset 7936 the
				// test gives n = 8192 - 7936, which is still 256.
				if (offset + 256 > 8192 - 1) n = 8192 - offset;
				System.out.println(" n=" + n + " offset=" + offset);
				make_316(pkt, nmr_table.d, offset, n);
				fout.write(pkt, 0, 272);
				offset += 256;
			}
			fout.close();
		}
		catch (IOException e)
		{
			System.out.println("ioexception - " + e.getMessage());
		}




		String fn = "317.pkt";
		int hmr_size = 2048;
		int offset = 0;


		of = new File(fn);
		of.delete();

		try
		{
			fout = new RandomAccessFile(of, "rw");
		}
		catch (FileNotFoundException e)
		{
			System.out.println("hmr filenotfound - " + e.getMessage());
			System.exit(0);
		}

		try
		{
			for (int hmr_rate = 1; hmr_rate <= 6; ++hmr_rate)
			{
				System.out.println("making hmr for rate=" + hmr_rate);

				hmr hmr_table = new hmr(0);

				offset = 0;
				// 9 chunks of 255 bytes cover the 2048-byte table. The last chunk starts at offset
				// 2040, so it holds 2048 - 2040 = 8 bytes. Across the six rates this makes 54
				// packets.
				for (int i = 0; i < 9; ++i)
				{
					int n = 255;
					if (offset + 255 > hmr_size - 1) n = hmr_size - offset;
					System.out.println(" n=" + n + " offset=" + offset);
					make_317(pkt, hmr_rate, hmr_table.d, offset, n);
					fout.write(pkt, 0, 272);
					offset += 255;
				}
			}
			fout.close();
		}
		catch (IOException e)
		{
			System.out.println("ioexception - " + e.getMessage());
		}




	}


}
