/*
 * Runs a byte-to-int conversion on two fixed 4-byte samples. For each sample it prints the bytes
 * in hex, then the result in hex and in decimal.
 */
package welledex;

public class foo
{
	static byte [] x = new byte[4];
	static int index;

	private static int cvb(byte [] a, int first, int nbytes)
	{
		// OUTPUT: a[first] ... a[first + nbytes - 1]
		int m = 0;
		for (int i = 0; i < nbytes; ++i) m = (m << 8) + isual.bint(a[i + first]);

		// convert from ushort to short

			// for example	FF FD = -3

		if (  (  a[first] < 0)
		&&    (         nbytes == 2))
		{
				// Only 2-byte fields are sign-extended here. For example, FF FF builds 65535, and
				// 65535 - 65536 gives -1. A 4-byte field gets its sign from the int overflow of
				// the shifts instead.
				m -= 65536;
		}
		return m;
	}



	public static void main(String [] args)
	{
		x[0] = (byte)0xff;
		x[1] = (byte)0xff;
		x[2] = (byte)0xff;
		x[3] = (byte)0xfe;

		int i;


		i = cvb(x, 0, 2);		hex.show(x, 0, 4);
		System.out.println("i="+hex.n32(i)+" dec="+i);


		x[0] = (byte)0xf4;
		x[1] = (byte)0x50;
		x[2] = (byte)0xff;
		x[3] = (byte)0xfe;

		int j;
		// Reading all 4 bytes shifts F4 past bit 31, so j comes out as the negative int 0xF450FFFE
		// with no correction.
		hex.show(x, 0, 2);		j = cvb(x, 0, 4);
		System.out.println("j="+hex.n32(j)+" dec="+j);




	}
}
