package welledex;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes text through a BufferedWriter with a 160-character buffer. Any I/O failure prints a
 * message and ends the process, so callers never see an exception. open must come before the other
 * calls.
 */
public class textFileW
{
	protected BufferedWriter br;


	public void open(String filename)
	{
		try
		{
			FileWriter f = new FileWriter(filename);
			br = new BufferedWriter(f,160);
		}
		catch (IOException e)
		{
			System.err.println("textFileW open: " + e.getMessage());
			System.exit(-1);
		}
	}


	public void close()
	{
		try
		{
			br.flush();
			br.close();
		}
		catch (IOException e)
		{
			System.err.println("textFileW close: " + e.getMessage());
			System.exit(-1);
		}
	}










	/**
	 * Only buffers the text, so nothing reaches the file until putNL or close flushes it.
	 */
	public void putString(String S)
	{
		try
		{
			br.write(S, 0, S.length());
		}
		catch (IOException e)
		{
			System.out.println("textFileW putString: " + e.getMessage());
			System.exit(-1);
		}
	}


	/**
	 * The flush after each newline pushes every completed line to the file immediately.
	 */
	public void putNL()
	{
		try
		{
			br.newLine();
			br.flush();
		}
		catch (IOException e)
		{
			System.out.println("newLine: " + e.getMessage());
			System.exit(-1);
		}
	}


	public void putln(String S)
	{
		putString(S);
		putNL();
	}

}
