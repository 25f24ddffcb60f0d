package welledex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Wraps a text file in a BufferedReader with a 160-character buffer. Read errors come back as the
 * same -1 or null used at end of file, so callers cannot tell an error from the end of the file.
 */
public class textFileR
{
	protected FileReader f;
	protected BufferedReader br;



	/**
	 * Returns false instead of throwing when the file cannot be opened. The readers are only
	 * usable after a true result.
	 */
	public boolean open(String text_file)
	{
		boolean r;
		try
		{
			f = new FileReader(text_file);
			br = new BufferedReader(f, 160);
			r = true;
		}
		catch (IOException e)
		{
			r = false;
		}

		return r;
	}


	public void close()
	{
		try
		{
			br.close();
			f.close();
		}
		catch (IOException e) {}
	}


	public int getc()
	{
		try
		{
			return br.read();
		}
		catch (IOException e)
		{
			return -1;
		}
	}


	/**
	 * Returns one line without its terminator, or null at end of file or on error.
	 */
	public String readString()
	{
		try
		{
			return br.readLine();
		}
		catch (IOException e)
		{
			return null;
		}
	}


}
