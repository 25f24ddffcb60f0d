/*
 * Formats ints as fixed-width uppercase hex, either bare, with a 0x prefix or in X'..' quoted
 * form. It also parses hex digit runs back to an int and prints byte ranges as hex. Each width is
 * built from the 4-bit digit helper, so only the low 8, 12, 16 or 32 bits of the argument ever
 * appear.
 */
package welledex;

public class hex
{
	private static final String hextable = "0123456789ABCDEF";

	private static String hex_digit(int x)
	{
		// Masking with 0xf keeps the index in 0..15 even for negative input, so a sign-extended
		// byte such as -2 yields its low digit E.
		return hextable.substring(0xf & x, 1 + (0xf & x));
	}


	public  static String n8(int x)
	{
		// The shift brings bits 4-7 into the mask of hex_digit, so the two digits cover exactly
		// the low byte. For example, 0x1A3 gives "A3".
		return hex_digit(x >> 4) + hex_digit(x);
	}

	public static String DQ()
	{
		return "\"";
	}
	public static String SQ()
	{
		return "'";
	}

	public static String e8(int x)
	{
		return "0x" + n8(x);
	}
	public static String s8(int x)
	{
		return "X" + SQ() + n8(x) + SQ();
	}


	public static String n12(int x)	//  n8 + bits 8-11
	{
		return hex_digit(x >> 8) + n8(x);
	}
	public  static String e12(int x)
	{
		return "0x" + n12(x);
	}
	public static String s12(int x)
	{
		return "X" + SQ() + n12(x) + SQ();
	}




	public  static String n16(int x)
	{
		return n8(x >> 8) + n8(x);
	}
	public  static String e16(int x)
	{
		return "0x" + n16(x);
	}
	public static String s16(int x)
	{
		return "X" + SQ() + n16(x) + SQ();
	}


	public  static String n32(int x)
	{
		return n16(x >> 16) + n16(x);
	}
	public  static String e32(int x)
	{
		return "0x" + n32(x);
	}
	public static String s32(int x)
	{
		return "X" + SQ() + n32(x) + SQ();
	}


	public static int decode(String s, int offset, int nchars)
	{
		// OUTPUT:  s[offset] through s[offset + nchars - 1] decoded as hex; 0 on an invalid digit

		int n = 0;
		// Digits accumulate most significant first, so "1F" gives 16*1 + 15 = 31. More than 8
		// digits push earlier ones out of the int.
		for (int i = 0; i < nchars; ++i)
		{
			int c = s.charAt(offset + i);
			// An invalid digit returns 0 at once. A caller therefore cannot tell bad input from a
			// real "0".
			if		(c >= '0' && c <= '9') c = 0 + (c - '0');
			else if (c >= 'a' && c <= 'f') c = 10 + (c - 'a');
			else if (c >= 'A' && c <= 'F') c = 10 + (c - 'A');
			else return 0;
			n = 16 * n + c;
		}
		return n;
	}

	public static void show(byte [] b, int offset, int n)
	{
		String s = "";
		// Each byte becomes two digits plus a space, so the line ends with a trailing space.
		// Negative bytes still print correctly through the masking in n8.
		for (int i = 0; i < n; ++i) s = s + n8(b[offset + i]) + " ";
		System.out.println(s);
	}


}
