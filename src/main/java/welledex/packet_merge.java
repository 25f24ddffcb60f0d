/*
 * Merges two packet files into one output in order of each packet's leading 10-byte timestamp.
 * Each input is read through a PacketReader that holds one current packet. The loop writes the
 * older of the two current packets and advances only that reader. When one reader runs dry, the
 * rest of the other is copied. When the timestamps are equal, only a's copy is written and both
 * readers advance.
 */
package welledex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class packet_merge
{
	private RandomAccessFile fout;

	private int bint(byte b)
	{
		int tmp = b;
		if (b < 0) tmp = 256 + b;
		return tmp;
	}



	/**
	 * The bytes are compared as unsigned values so that 0x80 sorts after 0x7F. A signed comparison
	 * would put it first.
	 */
	private int compare(byte [] a, byte [] b)
	{
		// compare the leading 10 bytes (timestamp) unsigned
		for (int i = 0; i < 10; ++i)
		{
			int c = bint(a[i]) - bint(b[i]);
			if (c != 0) return c;
		}
		return 0;
	}



	private void pwrite(PacketReader p)
	{
		try
		{
			// Writes the 6 header bytes and then data_length data bytes, so the output keeps the
			// input's packet framing.
			fout.write(p.hd, 0, 6);
			fout.write(p.data_array, 0, p.data_length);
		}
		catch (IOException e)
		{
			System.out.println("I/O Exception on output - " + e.getMessage());
			System.exit(1);
		}
	}


	/**
	 * An IOException is reported and the read is retried. The loop ends only when readPacket
	 * returns normally, and the result is whether a packet was read.
	 */
	private boolean pread(PacketReader p)
	{
		boolean b = false;
		while (true)
		{
				try
				{
					b = p.readPacket();
					break;
				}
				catch (IOException e)
				{
					System.out.println("skipping bad packet (ApID=" + hex.n16(p.ApID) + ") - " + e.getMessage());
				}
		}
		return b;
	}

	private void copytherest(PacketReader p)
	{
		// The reader's current packet has not been written yet, so it goes out before the
		// remaining packets are drained.
		pwrite(p);
		for (;;)
		{
			if (!pread(p)) return;
			pwrite(p);
		}
	}



	public void go(String na, String nb, String no)
	{
		try
		{
			PacketReader a = new PacketReader(na);
			PacketReader b = new PacketReader(nb);

			File of = new File(no);
			// RandomAccessFile in "rw" mode does not truncate an existing file, so the file is
			// deleted first. Otherwise a shorter merge would leave old bytes at the end.
			of.delete();
			fout = new RandomAccessFile(no, "rw");

			// Primes each reader with its first packet before comparing; an empty input leaves the
			// other one to copy.
			boolean more_a = pread(a), more_b = pread(b);

			for (;more_a && more_b;)
			{
				int c = compare(a.data_array, b.data_array);

				if (c < 0)	// a is older than b
				{
					pwrite(a);
					if (!pread(a)) {copytherest(b); break;}
				}
				else if (c > 0)
				{
					pwrite(b);
					if (!pread(b)) {copytherest(a); break;}
				}
				else // same timestamp
				{
					System.out.println("duplicate - writing only one copy");
					pwrite(a);
					// Both readers advance past the duplicate. Whichever one has more packets left
					// is drained.
					boolean b_has_more = pread(b);
					if (!pread(a))
					{
						if (b_has_more) copytherest(b);
						break;
					}
					else
					{
						if (!b_has_more)
						{
							copytherest(a);
							break;
						}
					}
				}


			}
			// This applies only when one input was empty from the start and the loop never ran.
			// After the loop's breaks both flags are still true, so nothing is copied twice.
			if (more_a != more_b) copytherest(more_a ? a : b);

			fout.close();
		}
		catch (IOException e)
		{
			System.out.println("IOException - " + e.getMessage());
		}
	}
}
