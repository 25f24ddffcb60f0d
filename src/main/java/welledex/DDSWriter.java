package welledex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Appends headers and data to <base>.ddb and writes one 32-byte record per header to <base>.dix.
 */
public class DDSWriter
{
	private RandomAccessFile index_file;
	private RandomAccessFile data_file;
	private byte[] index_record = new byte[32];
	private int header_length;
	private int data_length;
	private long header_file_pointer;
	private long data_file_pointer;

	public DDSWriter(String base_name) throws IOException
	{
		File finx = new File(base_name+".dix");
		// Existing files are removed because "rw" mode would not truncate old contents.
		finx.delete();
		index_file = new RandomAccessFile(finx,"rw");
		File fdat = new File(base_name+".ddb");
		fdat.delete();		
		data_file = new RandomAccessFile(fdat,"rw");
		data_length = 0;
		header_length = 0;
	}

	//******
	//	bcopy
	//	copies nbytes from src starting at sloc into dest starting at dloc
	//******
	private void bcopy(byte[] dest, int dloc, byte[] src, int sloc, int nbytes)
	{
		for(int i=0; i<nbytes; i++)
		{
			dest[dloc+i] = src[sloc+i];
		}
	}

	//******
	//	bstore
	//		Store the low "nbytes" of word big-endian into array starting at "loc"
	//******	
	private void bstore(byte[] target, int loc, int word, int nbytes)
	{
		// points to last byte of store field
		loc += nbytes-1;
		while(true)
		{
			target[loc] = (byte)(word & 0x000000ff);
			word = word >> 8;
			loc--;
			nbytes--;
			if(nbytes == 0) {break;}
		}
	}

	//******
	//	bstoreFilePointer
	//		Store an 8-byte word big-endian into array starting at "loc"
	//******	
	private void bstoreFilePointer(byte[] target, int loc, long word)
	{
		int nbytes = 8;
		// points to last byte of store field
		loc += nbytes-1;
		while(true)
		{
			target[loc] = (byte)(word & 0x00000000000000ff);
			word = word >> 8;
			loc--;
			nbytes--;
			if(nbytes == 0) {break;}
		}
	}


	public void writeHeader(byte[] data, int nbytes) throws IOException
	{
		header_length = nbytes;
		// The offset is taken before writing so the index points at the start of the header.
		header_file_pointer = data_file.getFilePointer();
		data_file.write(data,0,nbytes);
	}

	public void writeData(byte[] data, int nbytes) throws IOException
	{
		data_file_pointer = data_file.getFilePointer();
		data_file.write(data,0,nbytes);
		// Taken after the write, so a write that throws leaves no length for the next record.
		data_length = nbytes;
	}

	//******
	//	write a 32-byte index record for the last header and data written
	//******
	public void writeIndex(int ApID, byte array[]) throws IOException
	{
		// Subtracts 0x700, so 0x70c is stored as 0x0c.
		ApID -= 0x700;
		index_record[0] = (byte)ApID;	// ApID relative to 0x700
		bcopy(index_record,1,array,0,10);		// timestamp
		bstoreFilePointer(index_record,11,header_file_pointer);
		bstoreFilePointer(index_record,19,data_file_pointer);
		// Only the low 8 bits of the header length are kept.
		index_record[27] = (byte)header_length;
		bstore(index_record,28,data_length,4);
		index_file.write(index_record);
		// Reset so the next record starts from zero lengths.
		data_length = 0;
		header_length = 0;
	}
	public void close() throws IOException
	{
		index_file.close();
		data_file.close();
	}
}
