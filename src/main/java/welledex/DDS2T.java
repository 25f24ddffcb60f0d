/*
 * Converts a packet telemetry file into a DDS file. main pulls packets from a PacketReader and
 * copies header-only packets straight to a DDSWriter. For each header that announces a data
 * payload, main calls assembleData to gather the following data packets into the shared
 * compressed_data buffer. The header's flag byte and checksum then decide whether that buffer goes
 * through decompress (a round trip via temp files and DC_2) or is written as is. State passes
 * through static fields, so assembleData must run right after nOI and compressed_data are set, and
 * one signal per kind of data written is sent once the writer closes.
 */
package welledex;

import DC.DC_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import wait.signal;

public class DDS2T {

/**
 * Shared by main and assembleData; its data_array holds only the most recently read packet, so
 * each read replaces the previous contents.
 */
static PacketReader pr;
static DDSWriter ddsw;
static int ApID;
static byte []imarray;
/**
 * Payload length in 4-byte words, taken from the current header; it sizes compressed_data and sets
 * how many data packets assembleData reads.
 */
static int nOI;
static byte []compressed_data;
static byte []time;
/**
 * When false, the packet already held in pr (one that interrupted assembleData) is handled on the
 * next loop pass instead of reading a new one.
 */
static boolean need_to_read=true;
/**
 * XOR of every 4-byte word copied by assembleData, compared with the header's checksum only when
 * the payload is compressed.
 */
static int data_checksum;
// set when data of each kind has been written
static boolean imgdata=false;
static boolean spfdata =false;
static boolean spsdata=false;
static boolean apdata=false;
// set when assembleData has read every data packet of the sequence
static boolean data_complete;

/**
 * decompress data passed in an array, using temp files on disk.
 */
static byte[] decompress(byte[] compressed_data,int nOI)
{
	String infname,outfname;

	byte []iarray=null;

	try {
System.out.println(" write compressed data to a temporary file");
		infname = "dc1.tmp";
		// Writes exactly nOI*4 bytes; the fixed names mean each call overwrites the previous temp
		// files in the working directory.
		FileOutputStream fo = new FileOutputStream(infname);
		fo.write(compressed_data,0,nOI*4);
		fo.close();

System.out.println("invoke the decompressor class");
		outfname = "dc2.tmp";
		DC_2 dc = new DC_2(infname,outfname);

System.out.println("dc.doDecompression");
		dc.doDecompression();
System.out.println("read decompressed data back into an array");
	    File f = new File(outfname);
	    // The output array is sized to the decompressed file's length, so the result length comes
	    // from DC_2, not from the header.
	    iarray = new byte[(int)f.length()];
	    FileInputStream fi = new FileInputStream(f);
System.out.println("func.read");
	    fi.read(iarray); // a byte-size aligned array it is...
System.out.println("func.close");
	    fi.close();
	}
	catch (IOException ioex) {
		System.out.println("IOEX reading decompressed");
		System.out.println(ioex.getMessage());
		// An I/O failure here ends the process rather than returning to the caller.
		System.exit(1);
	}
System.out.println("return");
	return iarray;
}

 public static void main ( String[] s ) {
	byte []header = new byte[10];        

 	String lzFileName, ddsFileName,fileName;

 	// The first argument is the input base name, opened as name + .lz; the second is the output
 	// DDS name, used as given; both default to tm.
 	if (s.length < 1) fileName = "tm";    				// default
 	else fileName = s[0];
 	lzFileName = fileName + ".lz";

 	try {
 		pr = new PacketReader(lzFileName);
 	} catch (IOException ioex) {
 		System.out.println("can't open LZ file -- " + lzFileName);
 		System.exit(1);
 	}

	if (s.length < 2) fileName = "tm";
	else fileName = s[1];
 	ddsFileName = fileName;

	try {
		ddsw = new DDSWriter(ddsFileName);
	} catch (IOException ioex) {
		System.out.println("can't open output DDS file -- "+ddsFileName);
		System.exit(1);
	}

	try {
		// Short-circuit order matters: when need_to_read is false, readPacket is skipped and the
		// packet left in pr by assembleData is processed.
		while ((!need_to_read)||(pr.readPacket())) {

			need_to_read = true;
			ApID = pr.ApID;
			// Saves the header packet's first 10 bytes before assembleData overwrites
			// pr.data_array with data packets; writeIndex later uses this copy.
			for(int i=0;i<10;i++) header[i] = pr.data_array[i];
			System.out.println("processing ApID="+hex.n12(ApID));

			switch(ApID) {

// packet types written to DDS unchanged 
			case 0x703 :
			case 0x705 :
			case 0x709 :
			case 0x718 :
			case 0x71a :
			case 0x71b :
			case 0x71c :
			case 0x71d :
			case 0x71e :
			case 0x71f :
				// The whole packet goes to the DDS with an index entry and no data section.
				ddsw.writeHeader(pr.data_array,pr.data_length);
				ddsw.writeIndex(ApID,header);
				break;

			case 0x704 : // Aurora
			{
				ddsw.writeHeader(pr.data_array,pr.data_length);

				nOI = isual.cvb(pr.data_array,33,4);
				// Rejecting negatives and counts above MAX_VALUE/4 keeps nOI*4 from overflowing;
				// after this break the header is written but no data or index entry.
				if (nOI < 0 || nOI > Integer.MAX_VALUE / 4) break;
				compressed_data = new byte[ nOI *4];  	// compressed data is read here

				int nimages = isual.cvb(pr.data_array,24,1);
				int ncols = 524;
				int nrows = 128;

System.out.println("nrows="+nrows+" ncols="+ncols+" nimages="+nimages);

				// Two bytes per pixel: nimages=2 gives 2*2*524*128 = 268288 bytes, the same count
				// passed to writeData below.
				imarray = new byte [2*nimages*ncols*nrows];

				boolean decompress_p = false;
        	    System.out.println("AUR [32]="+pr.data_array[32]);
				// A zero flag byte marks the payload as compressed; only then is the checksum
				// enforced.
				if (pr.data_array[32]==0) decompress_p = true; 
				int checksum_p = isual.cvb(pr.data_array,121,4);

				// Data for this header arrives in packets of ApID 0x705, one above the header's
				// own.
				assembleData(0x705);

				// Compressed data with a bad checksum is dropped. Compressed data with a matching
				// checksum is decompressed and written. Uncompressed data is written only if
				// assembleData read every packet.
				if (decompress_p && data_checksum != checksum_p) {
					System.out.println("warning: AUR data checksum failed");
					System.out.println(
					"was=" + hex.n32(data_checksum) + " "+
					"s/b=" + hex.n32(checksum_p));
				} else if (decompress_p || data_complete) {

					if (decompress_p) {
						System.out.println("decompressing Aurora data");
					  imarray = decompress(compressed_data,nOI);
					} else {
						imarray = compressed_data;
					}
					ddsw.writeData(imarray,nimages*2*ncols*nrows);
					ddsw.writeIndex(ApID,header);
					System.out.println("wrote AUR");
					imgdata = true;
				}
				break;
			}
// The following TM streams are like Aurora, with compressed data
// following a header

			case 0x706 : {
				ddsw.writeHeader(pr.data_array,pr.data_length);

				nOI = isual.cvb(pr.data_array,228,4);
				if (nOI < 0 || nOI > Integer.MAX_VALUE / 4) break;
				compressed_data = new byte[ nOI *4];

				int nimages = isual.cvb(pr.data_array,34,1);
				int ncols = 524;
				int nrows = 128;

				imarray = new byte [2*nimages*ncols*nrows];

				boolean decompress_p = false;
				if(pr.data_array[146]==0) decompress_p = true; 

				int checksum_p = isual.cvb( pr.data_array,232,4);

				assembleData(0x707);

				if (decompress_p && data_checksum != checksum_p) {
					System.out.println("warning: Sprite data checksum failed");
					System.out.println(
					Integer.toHexString( data_checksum) + " "+
					Integer.toHexString( checksum_p ));
				} else if (decompress_p || data_complete) {

					if (decompress_p) {
						System.out.println("decompressing Sprite data");
						imarray = decompress(compressed_data,nOI);
					} else {
						imarray = compressed_data;
					}
					ddsw.writeData(imarray,nimages*2*ncols*nrows);
					ddsw.writeIndex(ApID,header);
					System.out.println("wrote Sprite");
					imgdata = true;
				}
				break;
			}
			case 0x708 : {
				ddsw.writeHeader(pr.data_array,pr.data_length);

				nOI = isual.cvb(pr.data_array,46,4);
				System.out.println("nOI="+nOI);
				if (nOI < 0 || nOI > Integer.MAX_VALUE / 4) break;
				//                        ^ 32 + 14 bytes
				compressed_data = new byte[ nOI *4];

				int nsamples = isual.cvb(pr.data_array,20,2);
				System.out.println("SPF nsamples="+nsamples);

				boolean decompress_p = false;
				if(pr.data_array[45]==0) decompress_p = true; 
				System.out.println("SPF ccode="+pr.data_array[45]);

				int checksum = isual.cvb(pr.data_array,134,4);

				// 1809 is 0x711; the index entry below uses 1808 (0x710) rather than the header's
				// own ApID.
				assembleData(1809);

				if (decompress_p && data_checksum != checksum) {
					System.out.println("warning: SPF data checksum failed");
					System.out.println(
					Integer.toHexString( data_checksum) + " "+
					Integer.toHexString( checksum ));
				} else if (decompress_p || data_complete) {
					if (decompress_p) {
						System.out.println("decompressing SPF data "
							+" nOI="+nOI);
						imarray = decompress(compressed_data,nOI);
					} else {
						imarray = compressed_data;
					}
					System.out.println("SPF size="+imarray.length+
						" nsamples="+nsamples+" "+12*nsamples);
					// Six 2-byte values per sample, so nsamples=100 writes 1200 bytes.
					ddsw.writeData(imarray, nsamples*2*6);
					ddsw.writeIndex(1808,header);
					System.out.println("wrote SPF");
					spfdata = true;
				}
				break;
			}
			case 0x70a : { // SPS
				ddsw.writeHeader(pr.data_array,pr.data_length);

				nOI = isual.cvb(pr.data_array,125,4);
				if (nOI < 0 || nOI > Integer.MAX_VALUE / 4) break;
				//                        ^ 32 + 93 bytes

				compressed_data = new byte[ nOI *4];

				int nsamples = isual.cvb(pr.data_array,20,2);

				boolean decompress_p = false;
				if(pr.data_array[124]==0) decompress_p = true; 

				int checksum = isual.cvb(pr.data_array,129,4);

				// 1811 is 0x713 and the index uses 1810 (0x712), following the same pattern as the
				// SPF case.
				assembleData(1811);

				if (decompress_p && data_checksum != checksum) {
					System.out.println("warning: SPS data checksum failed");
					System.out.println(
					Integer.toHexString( data_checksum) + " "+
					Integer.toHexString( checksum ));
				} else if (decompress_p || data_complete) {
					if (decompress_p) {
						System.out.println("decompressing SPS data");
						imarray = decompress(compressed_data,nOI);
					} else {
						imarray = compressed_data;
					}
					ddsw.writeData(imarray, nsamples*2*6);
					ddsw.writeIndex(1810,header);
					System.out.println("wrote SPS");
					spsdata = true;
				}
				break;
			}

			case 0x70c : { // AP
				ddsw.writeHeader(pr.data_array,pr.data_length);

				nOI = isual.cvb(pr.data_array,138,4);
				if (nOI < 0 || nOI > Integer.MAX_VALUE / 4) break;
				//                    ^ 32 + 106 bytes

				compressed_data = new byte[ nOI *4];

				// The sample count is read at offset 21 here, not 20 as in SPF and SPS.
				int nsamples = isual.cvb(pr.data_array,21,2);

				boolean decompress_p = false;
        		if(pr.data_array[137]==0) decompress_p = true; 

				int checksum = isual.cvb(pr.data_array,142,4);

				// 1813 is 0x715; the index entry uses 1812 (0x714).
				assembleData(1813);

				if (decompress_p && data_checksum != checksum) {
					System.out.println("warning: APH data checksum failed");
					System.out.println(
					Integer.toHexString( data_checksum) + " "+
					Integer.toHexString( checksum ));
				} else if (decompress_p || data_complete) {
					if (decompress_p) {
						System.out.println("decompressing AP data");
						imarray = decompress(compressed_data,nOI);
					} else {
						imarray = compressed_data;
					}
					// 32 two-byte values per sample, so nsamples=10 writes 640 bytes.
					ddsw.writeData(imarray, nsamples*2*32);
					ddsw.writeIndex(1812,header);
					System.out.println("wrote APH");
					apdata = true;
				}
				break;
			}
			default:
				System.out.println("skipping ApiD "+hex.n12(ApID));
				break;
			} // end switch (ApID)
		} // end while (!need_to_read||pr.readPacket())
	} catch ( IOException ex ) {
		System.out.println("I/O err -- "+ex.getMessage());
		System.exit(1);
	}
 
	try {
		ddsw.close();
	} catch (IOException ioex) {
		System.out.println("IOEx on close - "+ioex.getMessage());
		System.exit(1);
	}
	System.out.println("DDS "+ddsFileName+" successfully written");

	// Signals go out only after a successful close, one per kind of data written at least once
	// during the run.
	if(imgdata)  signal.send_signal(0x201d);
	if(spfdata)  signal.send_signal(0x201e);
	if(spsdata)  signal.send_signal(0x201f);
	if(apdata)   signal.send_signal(0x2020);

 } // end main(String[])

/*
 method assembleData reads data packets of the given ApID into compressed_data
 until the expected number of packets is read, or a packet of another ApID
 or a sequence error interrupts
*/
 static void assembleData(int ApID) throws IOException {
	int seq, samplecnt;
	// Packets must carry sequence numbers 0, 1, 2, … in order.
	int seq_expected=0;

	// Each packet is appended at destpos, so the buffer fills in packet order.
	int destpos=0; // write here in the data array, increment each time by bytes written.

	// sequence starts with 0 (zero), and increments by 1 per packet

	data_checksum = 0;      // reset checksum here
	data_complete = false;

	int count = 0;
	// read packets here until the sequence is complete: nOI rounded up to whole packets of 1018 words
	while (count < (nOI+1017)/1018) {
	   // The exception reaches main's handler, which ends the process.
	   if (!pr.readPacket() ) {
			throw new IOException("premature EOF reading data packets");
	   }

	   if (pr.ApID == ApID) {

		 seq = isual.cvb(pr.data_array,10,2);

		if (seq_expected != seq) {
			// sequence interrupted -- mark failure, resume packet read at top level
		  	need_to_read = true;
			System.out.println("data ApID="+hex.n12(ApID)+
				"-- sequence err -- was="+seq+" expected="+seq_expected);

			// data_complete stays false, so main writes this payload only if it is compressed and
			// the checksum matches.
			return;
		}

		seq_expected++;

		samplecnt = isual.cvb(pr.data_array,12,2);

		// data starts after a 14-byte header
		int offset = 14;
		int datalen = samplecnt*4;	// 4 bytes per sample
		// Rejects a packet whose sample count would read past the packet or write past
		// compressed_data; with nOI=2500 the buffer holds 10000 bytes.
		if (samplecnt < 0 || datalen > pr.data_array.length - offset
				|| datalen > compressed_data.length - destpos) {
			// sample count does not fit -- mark failure, resume packet read at top level
			need_to_read = true;
			System.out.println("data ApID="+hex.n12(ApID)+
				"-- sample count err -- was="+samplecnt);

			return;
		}
		System.arraycopy(pr.data_array, offset, compressed_data ,destpos, datalen);

		destpos += datalen; // advance the offset

// XOR the data into the checksum
		for(int i=0;i<samplecnt;i++) {
			data_checksum ^= isual.cvb(
				pr.data_array,offset+4*i,4);
		}
	  count++;
	}
	else {
		// ApID not matched
		System.out.println("reading "+hex.n12(ApID)+" interrupted by "+hex.n12(pr.ApID));
		// The foreign packet stays in pr, and need_to_read=false makes main handle it on the next
		// pass instead of dropping it.
		need_to_read = false;
		return;
	}
   }
	// Reached only when the loop has read every expected packet.
	data_complete = true;
 }
 
 /**
  * Combines isual.bint of four consecutive bytes into one int, with the first byte in the top 8
  * bits.
  */
 private static int cvw(byte []array,int offset) {
 		return
 			(isual.bint(array[offset+0])<<24) +
 			(isual.bint(array[offset+1])<<16) +
 			(isual.bint(array[offset+2])<<8) +
 			(isual.bint(array[offset+3]));
 }

}
