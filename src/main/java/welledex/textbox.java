/*
 * Holds an nrows by ncols grid of ints in one row-major array and draws each cell as a number
 * formatted by a DecimalFormat pattern. Column spacing comes from the width of '0' in the current
 * font, times the pattern length plus one.
 */
package welledex;

public class textbox
	{

	public  final int nrows, ncols;

	private final int nchars;
	private int [] da;
	private java.text.DecimalFormat df;


	public textbox(String localeDataPattern, int nr, int nc)
	{
		this.df = (java.text.DecimalFormat) java.text.NumberFormat.getNumberInstance(java.util.Locale.US);
		this.df.applyPattern(localeDataPattern);
		// The extra character leaves one digit-width gap between columns. With the pattern "0000"
		// each column is 5 widths of '0' apart.
		nchars = localeDataPattern.length() + 1;

		ncols = nc;
		nrows = nr;

		this.da = new int[ncols * nrows];

		clear();
	}




	public textbox(java.util.Locale L, String localeDataPattern, int nr, int nc)
	{
		this.df = (java.text.DecimalFormat) java.text.NumberFormat.getNumberInstance(L);
		this.df.applyPattern(localeDataPattern);
		nchars = localeDataPattern.length() + 1;

		ncols = nc;
		nrows = nr;

		// Unlike the other constructor this one does not call clear. A new int array already
		// starts at zero, though.
		this.da = new int[ncols * nrows];
	}


	public void put(int col_index, int row_index, int data)
	{
		// The index is row-major, so a column past ncols lands in the next row. Only an index
		// beyond the whole array throws.
		this.da[row_index*ncols + col_index] = data;
	}


	public void display(java.awt.Graphics gc, int x0, int y0)
	{
		java.awt.FontMetrics fm = gc.getFontMetrics();
		int rowHeight = fm.getHeight();
		int colWidth = fm.charWidth('0');
		for (int row = 0; row < nrows; ++row)
		{
			for (int col = 0; col < ncols; ++col)
			{
				int x = x0 + col*colWidth*nchars;
				// drawString places its y at the text baseline, so y0 is the baseline of row 0.
				int y = y0 + row*rowHeight;

				int i = da[col + ncols*row];
				String s = df.format(i);
				gc.drawString(s, x, y);
			}
		}
	}




	public void clear()
	{
		int ncells = ncols*nrows;
		for(int i = 0; i < ncells; ++i)
		{
			da[i] = 0;
		}
	}






}
