package welledex;

import java.io.IOException;

// Extract the TM source packets from a PVCF file (or series of 
// PVCF files), checking packet checksums and trailers, and write
// the combined TM to a file.

public class PVTM10 {

static PVCF10_reader pvcfr = null;
static int nerrs = 0;
public static textFileW log = new textFileW();
/**
 * Returns the XOR of the first n bytes after isual.bint; n of zero or less gives 0.
 */
private static int check(byte b[],int n) {
int i;
	int c = 0;
	for(i=0;i<n;i++)
		c ^= isual.bint(b[i]);
	return(c);
	}

public PVTM10() {
	super();
	}

/**
 * Starts the application.
 * @param args an array of command-line arguments
 */
public static void main(String[] args) {
byte buf[] = new byte [4096];
int npackets = 0;
int i,n;
int AP,len;
int checksum;
Packet_writer pw = null;
String PVCFname = "pvcf.dat";

    // open log file
    log.open("pvtm.log");
        
	if(args.length >= 1) PVCFname = args[0];
	
	try{
		pvcfr = new PVCF10_reader(PVCFname);
		}
	catch(java.io.IOException e) {
		System.out.println("can't access PVCF file - "+e.getMessage());
		System.exit(1);
		}
	String TMname = "tm.lz";
	try{
		pw = new Packet_writer(TMname);
		}
	catch(java.io.IOException e) {
		eroar("can't open output file - "+TMname+" e="+e.getMessage());
		System.exit(1);
		}

// optionally skip a number of PVCFs at the start
	int skip = 0;
	// A skip count is taken only when exactly two arguments are given.
	if(args.length == 2) skip = Integer.parseInt(args[1],10);
	for(i=0;i<skip;i++) pvcfr.next_pvcf();

	while(true) {
		// Packets rejected with continue leave bytes in the writer; clearing here drops them so
		// they never reach the output.
		pw.clear();

// read packet header - 6 bytes	
		n = pvcfr.read(buf, 6);
		if(n != 6) break;
// if end-marker seen, then quit
		if(buf[0] == 0) {
			// A zero first byte marks the end of a PVCF's packets; reading goes on only when
			// another file follows.
			if(pvcfr.is_more_file() == false)
				break;
			else
				System.out.println("reading beyond a PVCF end-marker");

// if end-marker, and more files, read 6 more bytes, this could
// (and will) span from one file to the next.			
			n = pvcfr.read(buf, 6);
			if(n == 0) break;
			}

// check again if end-marker seen - if still true, then quit
		if(buf[0] == 0) break;
			
		if(buf[0] != 0xf)
			eroar("packet[0]="+Integer.toHexString(isual.bint(buf[0])));
		// ApID is the low 11 bits of the first two header bytes.
		AP = isual.cvb(buf,0,2) & 0x7ff;
		// The field holds one less than the byte count after the 6-byte header; 0x0013 gives 20
		// bytes: 10 of second header, 8 of data, checksum and trailer.
		len = isual.cvb(buf,4,2) + 1;
		if(len > 4094) {
			eroar("illegal packet data length="+len);
			pvcfr.skip_to_next_packet_header();
			continue;
			}
		
	 // write packet header to output file
		pw.write(buf,6);


// read packet second header - 10 bytes
		n = pvcfr.read(buf,10);
		if(n < 10) {
			log.putln("unexpected EOF 1");
			break;
			}
// calculate checksum from second header
		checksum = check(buf,10);
// write first 10 bytes of packet data to output file
		pw.write(buf,10);
		
		len -= 10;
		if(len <= 0) {
			eroar("packet_data_length="+len);
			System.exit(1);
			}
			
	// loop reading from packet, and updating checksum, in 4K chunks		
		while(true) {
			// Reading stops two bytes short of the packet end, so len reaches exactly 2 and the
			// checksum and trailer are read separately below.
			int nb;
	// two less bytes to read since we don't want to count checksum
	// and AA trailer
			nb = len-2;
	// read a block to the buffer
			if(nb > 4096) nb = 4096;
			n = pvcfr.read(buf,nb);
			if(n < nb) {
				log.putln("unexpected EOF 2");
				break;
				}
	// update checksum
			checksum ^= check(buf,nb);
		    try{
	// write block to output file
			pw.write(buf,nb);
			}
			catch(ArrayIndexOutOfBoundsException e) {
				eroar("out of bounds "+e.getMessage()+" nb="+nb);
				System.exit(1);
				}
			len -= nb;
			if(len == 2) break;
			}

// check Trailer
		n = pvcfr.read(buf,2);
		if(n < 2) {
			log.putln("unexpected EOF 3");
			break;
			}
		// The second trailer byte must be 0xAA.
		if(isual.bint(buf[1]) != 0xaa) {
			eroar("did not see Trailer -- "+Integer.toHexString(isual.bint(buf[1]))+"  offset="+Integer.toHexString(pvcfr.get_offset())+" ck="+Integer.toHexString(checksum));
			pvcfr.skip_to_next_packet_header();
			continue;
			}
			
	// check packet checksum
		if(isual.bint(buf[0]) != checksum) {
			// The checksum byte must equal the XOR of the second header and data; on mismatch the
			// packet is dropped and the run goes on.
			eroar("packet checksum failure - ApID="+Integer.toHexString(AP));
			continue;
			}
			
	// write checksum and trailer to output file
		pw.write(buf,2);
		
	// write packet to file
		try{
			pw.output_packet();
			}
		catch(java.io.IOException e) {
			eroar("error writing output - "+e.getMessage());
			System.exit(1);
			}
		npackets++;			
		}
	pw.close();
	System.out.println("number of input PVCFs = "+pvcfr.N);
	System.out.println("number of packets written = "+npackets);
	if(nerrs > 0) {
		System.out.println("ERRORS!  -- "+nerrs+" of them");
		String cmdStr = "java -jar eRoar.jar";
        Runtime r = Runtime.getRuntime();
        try {
            // Started only when errors occurred; a failure to start it is ignored.
            r.exec(cmdStr);
		}
		catch(java.io.IOException e) {
		}
		}
	log.close();	
	return;
	}
static public void printt(String s) {
	log.putln(s);
	}
/**
 * Every error is printed, logged and counted in nerrs; the PVCF number is added only once the
 * reader exists.
 */
static public void eroar(String ss) {
	String s = ss;
	if(pvcfr != null)
		s += " - PVCF#="+pvcfr.N;
	System.out.println(s);
	nerrs++;
	log.putln(s);
	}
}
