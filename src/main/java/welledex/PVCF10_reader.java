package welledex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;

/**
 * Reads the PVCF files named, one a line, in a list file, as one stream of bytes.
 */
public class PVCF10_reader {

private ArrayList names = new ArrayList();
private int next = 0;
private PushbackInputStream in = null;
private int offset = 0;
public int N = 0;

public PVCF10_reader(String name) throws IOException {
	textFileR list = new textFileR();
	if(!list.open(name)) throw new IOException("can't open "+name);
	String s;
	while((s = list.readString()) != null)
		if(s.trim().length() > 0) names.add(s.trim());
	list.close();
	if(names.isEmpty()) throw new IOException("no PVCF listed in "+name);
	open_next();
	}
/**
 * Closes the current PVCF and opens the next listed one, counting it in N.
 */
private void open_next() throws IOException {
	if(in != null) in.close();
	in = null;
	offset = 0;
	if(next >= names.size()) return;
	in = new PushbackInputStream(new FileInputStream((String)names.get(next++)));
	N++;
	}
public boolean is_more_file() {
	return(next < names.size());
	}
public void next_pvcf() {
	try {
		open_next();
		}
	catch(IOException e) {
		System.out.println("can't open PVCF - "+e.getMessage());
		in = null;
		}
	}
/**
 * Reads n bytes, going on into the next listed PVCF only when the current one ends first.
 */
public int read(byte b[],int n) {
	int got = 0;
	while(got < n && in != null) {
		int k;
		try {
			k = in.read(b,got,n-got);
			}
		catch(IOException e) {
			k = -1;
			}
		if(k > 0) {
			got += k;
			offset += k;
			}
		else if(is_more_file()) next_pvcf();
		else break;
		}
	return(got);
	}
public int get_offset() {
	return(offset);
	}
public void skip_to_next_packet_header() {
	byte b[] = new byte[1];
	while(read(b,1) == 1) {
		if(b[0] == 0x0f) {
			try {
				in.unread(b[0]);
				offset--;
				}
			catch(IOException e) {}
			return;
			}
		}
	}
}
