/*
 * Holds one packet in a 4096-byte buffer built from successive write calls, then appends it to the
 * file with output_packet. clear discards a partial packet.
 */
package welledex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class Packet_writer {
private RandomAccessFile f;
private byte packet[] = new byte[4096];
private int nbtotal = 0;

public Packet_writer(String s) throws IOException {
	// The old file is deleted first, because "rw" mode would otherwise keep its old bytes past the
	// new data.
	new File(s).delete();
	f = new RandomAccessFile(s,"rw");
	}
public void clear() {
	nbtotal = 0;
	}	
public void write(byte b[],int n) {
	System.arraycopy(b, 0, packet, nbtotal, n);
	nbtotal += n;
	}
public void output_packet() throws IOException {
	if(nbtotal > 0) {
		f.write(packet,0,nbtotal);
		nbtotal = 0;
		}
	}
public void close() {
	try{ f.close(); }
	catch(IOException e) {}
	}	
}
