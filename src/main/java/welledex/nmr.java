/*
 * Builds an 8192-byte table of 32 pages of 256 bytes each. Each byte is (s << 4) + l, truncated to
 * a byte, with s and l stepping by 4. The first byte of each page is then overwritten with 240 +
 * page number.
 */
package welledex;

class nmr
{
	public byte [] d = new byte[8192];

	public nmr()
	{
		 int ptr = 0;
		 for (int p = 0; p < 32; ++p)
		 {

			int page_start = ptr;

			for (int s = 0; s < 128; s+= 4)
			{
				for (int l = 0; l < 32; l+= 4)
				{
					int ind = (s << 4) + l;
					d[ptr++] = (byte)ind;
				}
			}
			// This overwrites the entry written for s = 0 and l = 0. For page 0 the stored value
			// is 240, which is -16 as a signed byte.
			d[page_start] = (byte)(240 + p);
		 }
	}
}
