/*
 * Decodes one fixed binary record: a timestamp followed by position, velocity and four quaternion
 * components. Each component is a big-endian integer divided by its own scale.
 */
package welledex;

public class tpa
{
	public isual_time t = new isual_time();

	public double xPos;
	public double yPos;
	public double zPos;

	public double xV;
	public double yV;
	public double zV;

	public double Q1;
	public double Q2;
	public double Q3;
	public double Q4;

	/**
	 * 2-byte values are sign-extended explicitly, while 4-byte values take their sign from int
	 * overflow. The result is returned as a double so the divisions in decode are not integer
	 * divisions.
	 */
	private double cvb(byte [] a, int first, int nbytes)
	{
		int m = 0;
		for (int i = 0; i < nbytes; ++i)
			m = (m << 8) + isual.bint(a[i + first]);

		// sign-extend 2-byte values
		if (a[first] < 0 && nbytes == 2) m -= 65536;
		return m;
	}



	public void decode(byte [] a, int offset)
	{
		int off = offset;
		// The timestamp slot is 10 bytes wide. The 9 bytes that isual_time.decode reads fit inside
		// it.
		t.decode(a, off);  off += 10;

		double scale = 16.0;
		xPos = cvb(a, off, 4)/scale;	off += 4;
		yPos = cvb(a, off, 4)/scale;	off += 4;
		zPos = cvb(a, off, 4)/scale;	off += 4;

		scale = 65536.0;
		xV =   cvb(a, off, 4)/scale;	off += 4;
		yV =   cvb(a, off, 4)/scale;	off += 4;
		zV =   cvb(a, off, 4)/scale;	off += 4;

		scale = 32768.0;
		// A 2-byte value over 32768 covers -1.0 up to just under 1.0. For example, 0x8000 decodes
		// to -32768, which gives -1.0.
		Q1 = cvb(a, off, 2)/scale;	off += 2;
		Q2 = cvb(a, off, 2)/scale;	off += 2;
		Q3 = cvb(a, off, 2)/scale;	off += 2;
		// In total 10 + 12 + 12 + 8 = 42 bytes are read, the same as TRSIZE in traw.
		Q4 = cvb(a, off, 2)/scale;	off += 2;
	}
}
