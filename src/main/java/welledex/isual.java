/*
 * Reads big-endian unsigned byte runs into an int and maps one signed byte onto 0..255.
 */
package welledex;

public class isual
{
	public static int cvb(byte [] a, int first, int nbytes)
	{
		// OUTPUT: a[first] ... a[first + nbytes - 1]
		int m = 0;
		// With 4 bytes and the top bit set the shifts overflow, so FF FF FF FE returns -2.
		for (int i = 0; i < nbytes; ++i) m = (m << 8) + bint(a[i + first]);
		return m;
	}
	public static int bint(byte b)
	{
		int tmp = b;
		if (b < 0) tmp = 256 + b;
		return tmp;
	}
}
