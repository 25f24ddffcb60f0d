/*
 * Lists each packet in the named file, or in soh.lz if no name is given, as its ApID in hex and
 * its data length. The first read error prints its message and exits with status 1.
 */
package welledex;

import java.io.IOException;

public class read_ccsds
{
	public static void main(String [] args)
	{
		PacketReader p = null;

		String name;
		if (args.length != 0) name = args[0];
		else 	           name = "soh.lz";

		try
		{
			p = new PacketReader(name);
			while (p.readPacket())
			{
				System.out.println("ApID=" + Integer.toHexString(p.ApID) + " length=" + p.data_length);
			}
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
