/*
 * Reads packets one at a time from a file, keeping a byte offset so that reading can resume after
 * the stream is closed. readPacket scans for a 0x0f sync byte, reads the 6-byte header and data,
 * and checks the 0xAA trailer and XOR checksum. After each packet it fills ApID, hd, data_length
 * and data_array for the caller.
 */
package welledex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PacketReader {

private File f;
private FileInputStream in;
private long packetoffset = 0;
private String fname;
private boolean opened = false;
public int ApID;
public byte hd[] = new byte[6];
public int data_length;
public byte data_array[];

public PacketReader(String _fname,boolean g) throws IOException {
	fname = _fname;
	open_file();
	if(g) {
		// With g set, reading starts 256 bytes before the end. For example, a 1000-byte file skips
		// 744 bytes, and a file shorter than 256 bytes starts at 0.
		packetoffset = in.available() -256;
		if(packetoffset < 0) packetoffset = 0;
		else {
			packetoffset = in.skip(packetoffset);
			}
		}
		
	}
public PacketReader(String _fname) throws IOException {
	fname = _fname;
	open_file();
	}
private void open_file()  throws IOException   {
	f = new File(fname);
	in = new FileInputStream(f);
	// On reopen, the stream skips to the saved offset so reading resumes where it left off. If the
	// file is now shorter than that, it restarts at 0.
	if(in.available() < packetoffset) 
		packetoffset = 0;
	else {
		packetoffset = in.skip(packetoffset);
		}
	opened = true;
	}
public void close_file() {
	try {
		in.close();
		}
	catch(IOException e) {}
	}
	
public boolean readPacket() throws IOException {
int i;
	if(!opened) open_file();

	while(true) {
		if(in.available() == 0) {
			in.close();
			opened = false;
			return(false);
			}
	// read first byte of header, looking for the 0x0f sync byte
		in.read(hd,0,1);
		// Any byte other than 0x0f is dropped one at a time until the stream is back in sync.
		if(hd[0] != (byte) 0x0f) {
			packetoffset++;
			continue;
			}

	// read rest of header
		if(in.available() < 5) {
			in.close();
			opened = false;
			return(false);
			}
		in.read(hd,1,5);
			
		ApID = isual.cvb(hd,0,2) & 0x7ff;
		int len =  1 + isual.cvb(hd,4,2);
		data_length = len;
		// This throws before the array is allocated, so an oversized length never reaches new
		// byte[len].
		if(len > 4095) throw new IOException("length too big - "+len);
		if(in.available() < len) {
			in.close();
			opened = false;
			return(false);
			}
		data_array = new byte[len];
		in.read(data_array,0,len);
		if(isual.bint(data_array[len-1]) != 0xaa) {
			throw new IOException("missing AA Trailer");
			}
		byte ck = 0;
		// The XOR runs over all but the last two bytes. For len=12, bytes 0..9 are compared with
		// byte 10, and byte 11 is the 0xAA trailer. A mismatch only prints a message; the packet
		// is still returned.
		for(i=0;i<len-2;i++) ck ^= data_array[i];
		if(ck != data_array[len-2])
			System.out.println("bad packet checksum -- ApID="+hex.n12(ApID));
		packetoffset += 6 + len;
		return(true);
		}
	}
	
}
