/*
 * Keeps a copy of one 42-byte record together with its decoded timestamp. copyfrom lets one
 * instance take over another's contents.
 */
package welledex;

class traw
{
	final static int TRSIZE = 42;
	byte [] raw = new byte[TRSIZE];
	isual_time t = new isual_time();

	public void capture(byte [] buff, int ptr)
	{
		// This throws if fewer than 42 bytes remain after ptr.
		System.arraycopy(buff, ptr, raw, 0, TRSIZE);
		t.decode(buff, ptr);
		System.out.println("captured:" + t.display());
	}

	public void copyfrom(traw  f)
	{
		// Copies into this object's own array and time fields, so the two instances share no state
		// afterwards.
		System.arraycopy(f.raw, 0, raw, 0, TRSIZE);
		t.copyFrom(f.t);
	}



}
