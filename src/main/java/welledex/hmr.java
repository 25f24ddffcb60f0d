/*
 * Builds a 2048-byte table of 64 rows of 32 bytes, where each byte is (row base << 4) + column,
 * truncated to a byte.
 */
package welledex;

class hmr
{
	public byte [] d = new byte[2048];

	public hmr(int Buffer_ptr)
	{
		 int ptr = 0;
		int tt = Buffer_ptr;

		 for (int b = 0; b < 64; ++b)
		 {
			// For example, with tt = 1 and a = 3 the byte is 19. Once the sum reaches 128 the cast
			// wraps it negative.
			for (int a = 0; a < 32; ++a) d[ptr++] = (byte)((tt << 4) + a);
			tt += 1;
		 }
	}
}
