/*
 * Converts a packet file into a DDS file in two passes. The first pass reads every packet and
 * keeps each ApID 1797 packet as a traw record in tpa_list. The second pass takes each header
 * packet (ApID 1804, 1806, 1808, 1810 or 1812), writes into it the pair of stored records whose
 * times bracket its own time, and writes the header. It then gathers the data packets that follow
 * through assembleData, checks their XOR checksum, decompresses them through temporary files and
 * writes the data and an index entry. The passes share static state (pr, nOI, compressed_data,
 * data_checksum, need_to_read), and completion signals are sent only after the writer closes.
 */
package welledex;

import DC.DC_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import wait.signal;

public class DDS3 {
	/**
	 * Reader for the second pass; assembleData reads further packets from this same reader, so
	 * both move through one stream.
	 */
	static PacketReader pr;
	static DDSWriter ddsw;

	/**
	 * When false, the main loop does not read again and handles the packet already held in pr,
	 * which is the one that ended the last assembleData run.
	 */
	static boolean need_to_read = true;

	static int ApID;
	/**
	 * XOR of every 4-byte word copied by assembleData, reset to 0 at the start of each call.
	 */
	static int data_checksum;
	static byte[] imarray;
	/**
	 * Count of 4-byte words in the current compressed block, read from the header; it sets both
	 * the buffer size and the number of data packets to read.
	 */
	static int nOI;
	static byte[] compressed_data;

	static byte[] time;
	static boolean imgdata = false;
	static boolean aurdata = false;
	static boolean sprdata = false;
	static boolean spfdata = false;
	static boolean spsdata = false;
	static boolean apdata = false;
	/**
	 * Filled in file order during the first pass; store_bracketting_TPAs searches consecutive
	 * pairs in this order.
	 */
	static ArrayList tpa_list = new ArrayList(300);
	
	/**
	 * Captures the record from byte 10 onward, the same offset at which the main loop's 10-byte
	 * header copy ends.
	 */
	static void process_tpa_packet(byte[] array) {
		traw t = new traw();
		t.capture(array,10);
		tpa_list.add(t);
	}
	
	/**
	 * Copies TRSIZE raw bytes of t into array at pos; the caller must leave that much room.
	 */
	static void encode(traw t,byte[] array, int pos) {
		System.arraycopy(t.raw,0,array,pos,traw.TRSIZE);
	}

	/**
	 * Compares fields from year down to millisecond and returns at the first difference, e.g.
	 * equal years with day 100 against 99 gives +1; returns 0 only if all six fields match.
	 */
	static int time_compare(isual_time t1, isual_time t2){
		if (t1.year > t2.year) return +1;
		if (t1.year < t2.year) return -1;
		if (t1.day_of_year > t2.day_of_year) return +1;
		if (t1.day_of_year < t2.day_of_year) return -1;
		if (t1.hour > t2.hour) return +1;
		if (t1.hour < t2.hour) return -1;
		if (t1.minute > t2.minute) return +1;
		if (t1.minute < t2.minute) return -1;
		if (t1.second > t2.second) return +1;
		if (t1.second < t2.second) return -1;
		if (t1.millisecond > t2.millisecond) return +1;
		if (t1.millisecond < t2.millisecond) return -1;
		return 0;
	}
	
	/**
	 * Decodes a time at pos1 and writes the first consecutive pair t1, t2 with t1 <= t < t2 at
	 * pos2 and pos3. With list times 10, 20, 30 and t=25, the pair (10,20) fails because 25 >= 20,
	 * and (20,30) is written. If t=30, or the list holds one record, nothing is written and no
	 * message is printed.
	 */
	static void store_bracketting_TPAs(byte[] data_array,
		int pos1, int pos2, int pos3) {
		isual_time t = new isual_time();
		t.decode(data_array,pos1);

		Iterator i = tpa_list.iterator();
		if (i.hasNext() == false) {
			System.out.println("no bracketting TPAs");
			return;
		}
		traw t1 = new traw();
		traw t2 = (traw)i.next();
		while (i.hasNext() == true) {
			t1.copyfrom(t2);
			t2 = (traw)i.next();
			if (time_compare(t1.t,t) > 0) continue;
			if (time_compare(t,t2.t) >= 0) continue;
			encode(t1,data_array,pos2);
			encode(t2,data_array,pos3);
			return;
		}
		return;
	}

	/**
	 * Writes the first ndwords*4 bytes to dc1.tmp in the working directory, has DC_2 turn it into
	 * dc2.tmp, and returns that file's contents. The result's length is the output file size, not
	 * a value derived from ndwords, and each call overwrites both files. Any IOException ends the
	 * process with status 1.
	 */
	static byte[] decompress(byte[] compressed_data, int ndwords) {
		byte[] decompressed_data = null;
		
		try {
			System.out.println(" write compressed data to a temporary file");
			String inname = "dc1.tmp";
			FileOutputStream fos = new FileOutputStream(inname);
			fos.write(compressed_data,0,ndwords*4);
			fos.close();

			System.out.println("invoke the decompressor class");
			String outname = "dc2.tmp";
			DC_2 dc = new DC_2(inname,outname);

			System.out.println("dc.doDecompression");
			dc.doDecompression();

			System.out.println("read decompressed data back into an array");
			File f = new File(outname);
			int fs = (int)f.length();
			decompressed_data = new byte[fs];
			FileInputStream fi = new FileInputStream(f);

			System.out.println("func.read");
			fi.read(decompressed_data);

			System.out.println("func.close");
			fi.close();
		} catch (IOException ire) {
			System.out.println("IOEX reading decompressed");
			System.out.println(ire.getMessage());
			System.exit(1);
		}

		System.out.println("return");

		return decompressed_data;
	}

	/**
	 * args[0] is the packet base name, read from name + ".lz", and args[1] is the output name;
	 * both default to "tm".
	 */
	public static void main(String[] args) {
		String PacketFileName;
		String InputFileName = "tm.lz";
		String DDSFileName;

		if (args.length < 1) {
			PacketFileName = "tm";
			InputFileName = "tm" + ".lz";
		} else {
			PacketFileName = args[0];
			InputFileName = PacketFileName + ".lz";
		}
		try {
			pr = new PacketReader(InputFileName);
		} catch (IOException pre) {
			System.out.println("can't open LZ file -- " + InputFileName);
			System.exit(1);
		}
		if (args.length < 2) 
			DDSFileName = "tm";
		else 
			DDSFileName = args[1];

		try {
			ddsw = new DDSWriter(DDSFileName);
		} catch (IOException e) {
			System.out.println("can't open output DDS file -- " + DDSFileName);
			System.exit(1);
		}

		// first pass: collect all TPA packets
		try {
			// The first pass uses its own reader. An IOException here is only printed, so any
			// records already collected are kept and the second pass still runs.
			PacketReader reader = new PacketReader(InputFileName);

			while (reader.readPacket() != false) {
				if (reader.ApID == 1797)
					process_tpa_packet(reader.data_array);
			}
		} catch (IOException pre) {
			System.out.println("IOEX1 - "+pre.getMessage());
		}
		try {
			pr.close_file();
			// Replaces pr with a fresh reader so the second pass starts at the first packet.
			pr = new PacketReader(InputFileName);
		} catch (IOException pre) {
			;
		}

		// second pass: assemble, decompress and write the science data
		byte[] header = new byte[10];
		try {
			// The short-circuit skips readPacket while need_to_read is false, so a packet that
			// stopped assembleData is handled here as a new header.
			while (need_to_read == false || pr.readPacket() != false) {
				need_to_read = true;

				ApID = pr.ApID;
				for (int i = 0; i < 10; i++) header[i] = pr.data_array[i];

				switch (ApID) {
				// Aurora images use 2 bytes per pixel at 524x128, e.g. nimages=2 gives 2*2*524*128
				// = 268288 bytes written.
				case 1804 :
					System.out.println(" Aurora header");

					store_bracketting_TPAs(pr.data_array,10,37,79);

					ddsw.writeHeader(pr.data_array,pr.data_length);

					nOI = isual.cvb(pr.data_array,33,4);
					// Keeps 4*nOI within int range. On a corrupt count, the following 1805 packets
					// reach the default case and are skipped one by one.
					if (!validWordCount(nOI)) {
						System.out.println("corrupt data");
						break;
					}
					compressed_data = new byte[4 * nOI];

					int nimages = isual.cvb(pr.data_array,24,1);
					int ncols = 524;
					int nrows = 128;
					imarray = new byte[2 * nimages * ncols * nrows];

					boolean cc_enabled1 = true;
					// A zero flag byte turns off the checksum comparison; a mismatch only prints a
					// warning, and the data is still written.
					if (pr.data_array[32] == 0) cc_enabled1 = false;
					System.out.println("data_array[32]="+pr.data_array[32]);

					int exptd_cc = isual.cvb(pr.data_array,121,4);

					// On a false return the current packet is not a data packet of this ApID, so
					// it is kept for the next loop pass. A premature EOF instead throws to the
					// outer catch, which ends the run with exit status 1.
					if (assembleData(1805) == false) {
						need_to_read = false;
						break;
					}

					if (cc_enabled1 == true 
					&& data_checksum != exptd_cc) {
						System.out.println("warning: AUR data checksum failed");
						System.out.println("was="+hex.n32(data_checksum)+" "
							+"s/b="+hex.n32(exptd_cc));
					}

					imarray = decompress(compressed_data, nOI);

					try {
						ddsw.writeData(imarray, nimages*2*ncols*nrows);
					}
					catch (Exception xxe) {
						System.out.println("exception in ddsw.writeData"+
						" nimages="+nimages+
						" ncols="+ncols+
						" nrows="+nrows);
						System.out.println(" imarray.length="+imarray.length);
						break;
					}
		
					ddsw.writeIndex(1804, header);
					System.out.println("wrote AUR");

					aurdata = true;
					imgdata = true;
					break;

				case 1806 :
					System.out.println(" Sprite Header");

					// The time used for the sprite header is at 236 rather than 10, and the
					// bracketing records go to 62 and 104.
					store_bracketting_TPAs(pr.data_array,236,62,104);

					ddsw.writeHeader(pr.data_array,pr.data_length);

					nOI = isual.cvb(pr.data_array,228,4);
					if (!validWordCount(nOI)) {
						System.out.println("corrupt data");
						break;
					}
					compressed_data = new byte[4 * nOI];

					nimages = isual.cvb(pr.data_array,34,1);
					ncols = 524;
					nrows = 128;

					imarray = new byte[2 * nimages * ncols * nrows];

					boolean cc_enabled2 = true;
					if (pr.data_array[146] == 0) cc_enabled2 = false;

					exptd_cc = isual.cvb(pr.data_array,232,4);

					if (assembleData(1807) == false) {
						need_to_read = false;
						break;
					}

					if (cc_enabled2 == true && data_checksum != exptd_cc) {
						System.out.println("warning: Sprite data checksum failed");
						System.out.println( Integer.toHexString(data_checksum)+" "
							+Integer.toHexString(exptd_cc) );
					}

					imarray = decompress(compressed_data, nOI);

					ddsw.writeData(imarray, nimages*2*ncols*nrows);
					ddsw.writeIndex(1806, header);

					System.out.println("wrote Sprite");
 
					sprdata = true;
					imgdata = true;

					break;

				case 1808 :
					System.out.println(" SPF header");

					store_bracketting_TPAs(pr.data_array,10,50,92);

					ddsw.writeHeader(pr.data_array,pr.data_length);

					nOI = isual.cvb(pr.data_array,46,4);
					if (!validWordCount(nOI)) {
						System.out.println("corrupt data");
						break;
					}
					compressed_data = new byte[4 * nOI];
					int nsamples = isual.cvb(pr.data_array,20,2);
					System.out.println("SPF nsamples="+nsamples);


					boolean cc_enabled3 = true;
					if (pr.data_array[45] == 0) cc_enabled3 = false;

					exptd_cc = isual.cvb(pr.data_array,134,4);

					if (assembleData(1809) == false) {
						need_to_read = false;
						break;
					}

					if (cc_enabled3 == true && data_checksum != exptd_cc) {
						System.out.println("warning: SPF data checksum failed");
						System.out.println( Integer.toHexString(data_checksum)+" "
							+Integer.toHexString(exptd_cc) );
					}

					imarray = decompress(compressed_data, nOI);

					// Writes nsamples*12 bytes, e.g. nsamples=100 gives 1200 bytes.
					ddsw.writeData(imarray, nsamples*2*6);
		
					ddsw.writeIndex(1808, header);
					System.out.println("wrote SPF");

					spfdata = true;					
					break;

				case 1810 :
					System.out.println(" SPS header");

					store_bracketting_TPAs(pr.data_array,10,40,82);

					ddsw.writeHeader(pr.data_array,pr.data_length);

					nOI = isual.cvb(pr.data_array,125,4);
					if (!validWordCount(nOI)) {
						System.out.println("corrupt data");
						break;
					}
					compressed_data = new byte[4 * nOI];
					nsamples = isual.cvb(pr.data_array,20,2);

					boolean cc_enabled4 = true;
					if (pr.data_array[124] == 0) cc_enabled4 = false;

					exptd_cc = isual.cvb(pr.data_array,129,4);

					if (assembleData(1811) == false) {
						need_to_read = false;
						break;
					}

					// For SPS the flag byte also decides decompression: when it is zero, the
					// assembled bytes are written unchanged.
					if (cc_enabled4 == true) {
						if (data_checksum != exptd_cc) {
							System.out.println("warning: SPS data checksum failed");
							System.out.println( Integer.toHexString(data_checksum)+" "
								+Integer.toHexString(exptd_cc) );
						}

						imarray = decompress(compressed_data, nOI);
					}
					else {
						imarray = compressed_data;
					}

					ddsw.writeData(imarray, nsamples*2*6);
		
					ddsw.writeIndex(1810, header);
					System.out.println("wrote SPS");
					spsdata = true;					
					break;

				case 1812 :
					System.out.println(" AP Header");

					store_bracketting_TPAs(pr.data_array,10,53,95);

					ddsw.writeHeader(pr.data_array,pr.data_length);

					nOI = isual.cvb(pr.data_array,138,4);

					// Unlike validWordCount, this check rejects 0 and uses its own upper bound.
					if (nOI <= 0 || nOI > 1073152) 
						System.out.println("corrupt data");
					else {
						compressed_data = new byte[4 * nOI];
						nsamples = isual.cvb(pr.data_array,21,2);

						boolean cc_enabled5 = true;
						if (pr.data_array[137] == 0) cc_enabled5 = false;

						exptd_cc = isual.cvb(pr.data_array,142,4);

						if (assembleData(1813) == false) {
							need_to_read = false;
							break;
						}

						if (cc_enabled5 == true && data_checksum != exptd_cc) {
							System.out.println("warning: APH data checksum failed");
							System.out.println( Integer.toHexString(data_checksum)+" "
								+Integer.toHexString(exptd_cc) );
						}

						imarray = decompress(compressed_data, nOI);

						try {
							// Writes nsamples*64 bytes.
							ddsw.writeData(imarray, nsamples*2*32);
						}
						catch (Exception xxe) {
							System.out.println("exception in ddsw.writeData"+
								" nsamples="+nsamples);
							System.out.println(" imarray.length="+imarray.length);
							break;
						}
		
						ddsw.writeIndex(1812, header);
						System.out.println("wrote APH");
						apdata = true;
					}

					break;
				// These ApIDs, including the 1797 records handled in the first pass, are passed
				// over without a message.
				case 1816 :
				case 1795 :
				case 1797 :
				case 1801 :
				case 1818 :
				case 1819 :
				case 1820 :
				case 1821 :
				case 1822 :
				case 1823 :
					break;
				default :
					System.out.println("skipping ApiD "+hex.n12(ApID));
					break;
				}
			}
		} catch (IOException e) {
			// This also catches the premature EOF thrown by assembleData; the process exits with
			// status 1 before the writer is closed.
			System.out.println("I/O err -- "+e.getMessage());
			System.exit(1);
		}

		try
		{
			ddsw.close();
		}
		catch (IOException e) {
			System.out.println("IOEx on close - "+e.getMessage());
			System.exit(1);
		}

		System.out.println("DDS "+DDSFileName+" successfully written");
		// imgdata is set only by the aurora and sprite cases.
		if (imgdata == true) signal.send_signal(8221);
		if (aurdata == true) signal.send_signal(8225);
		if (sprdata == true) signal.send_signal(8226);
		if (spfdata == true) signal.send_signal(8222);
		if (spsdata == true) signal.send_signal(8223);
		if (apdata == true) signal.send_signal(8224);
	}

	/**
	 * Accepts 0 through Integer.MAX_VALUE/4, so 4*n cannot overflow; 0 gives an empty buffer, and
	 * no data packets are read.
	 */
	private static boolean validWordCount(int n) {
		return n >= 0 && n <= Integer.MAX_VALUE / 4;
	}

	/**
	 * assembleData skips packets with these ApIDs when they fall among data packets.
	 */
	static boolean housekeeping(int ApID) {
		if (ApID == 1820) return true;
		if (ApID == 1821) return true;
		if (ApID == 1795) return true;
		if (ApID == 1797) return true;
		if (ApID == 1822) return true;
		return false;
	}

	// collects the data packets of the given ApID into compressed_data,
	// skipping housekeeping packets and accumulating the XOR checksum
	static boolean assembleData(int apid)
		  throws IOException{
		// The caller must set nOI and compressed_data first. On a false return the offending
		// packet remains in pr.
		int seq_expected = 0;
		int seq = 0;
		int pos = 0;
		int nsamples;
		int packets_read = 0;
		// Rounds up, e.g. nOI=2037 gives 3 packets. With nOI=0 this is 0, and no packet is read.
		int packets_needed = (nOI + 1017)/1018;
		data_checksum = 0;
		while (packets_read < packets_needed) {
			if (pr.readPacket() == false) 
				throw new IOException("premature EOF reading data packets");

			if (housekeeping(pr.ApID)) continue; 

			if (pr.ApID != apid)  {
				System.out.println("instead of data ApID="+hex.n12(apid)
					+", found "+ hex.n12(pr.ApID));
				return false;
			}

			// Sequence numbers in bytes 10-11 must run 0, 1, 2, … with no gap.
			seq = isual.cvb(pr.data_array,10,2);
			if (seq_expected != seq) {
				need_to_read = false;
				System.out.println(
					"data ApID="+hex.n12(apid)+
					"-- sequence err -- was="+seq+
					" expected="+seq_expected);
				return false;
			}
			seq_expected = seq_expected + 1;
			nsamples = isual.cvb(pr.data_array,12,2);
			// The word count must fit both in the packet after its 14-byte prefix and in the
			// buffer space left, e.g. with 40 bytes left at most 10 words are accepted.
			if (nsamples < 0
				|| nsamples > (pr.data_array.length - 14) / 4
				|| nsamples > (compressed_data.length - pos) / 4) {
				System.out.println(
					"data ApID="+hex.n12(apid)+
					"-- sample count err -- was="+nsamples);
				return false;
			}
			System.arraycopy(pr.data_array,14,compressed_data,pos,4*nsamples);

			// Folds in exactly the words just copied, read as 4-byte values.
			for (int l = 14; l < 14+4*nsamples; l+=4) {
				data_checksum = data_checksum ^ isual.cvb(pr.data_array,l,4); 
			}

			pos = pos + 4 * nsamples;
			packets_read++;
		}

		return true;

	}

	/**
	 * Joins four bytes, first byte most significant, e.g. bint values 1, 2, 3, 4 give 0x01020304.
	 */
	private static int cvw(byte[] ascii, int index)
    {
        int value =
            (isual.bint(ascii[index]) << 24) +
            (isual.bint(ascii[index+1]) << 16) +
            (isual.bint(ascii[index+2]) << 8) +
             isual.bint(ascii[index+3]);
        return value;
    }

    /**
     * Copies the two consecutive bytes at fromIndex to toIndex.
     */
    private static void cp(byte[] from,int fromIndex,byte[] to,int toIndex) {
    	to[toIndex] = from[fromIndex];
    	to[toIndex+1] = from[fromIndex+1];
    }

	/**
	 * For each row j, reads from image at pos+2*j*nrows and places byte pairs into line at offsets
	 * (ncols-1-k)*2. The left half uses even k and the right half uses odd k, walking inward, and
	 * each loop stops when its counter reaches ncols. With ncols=4 the left loop fills offsets 6
	 * and 2, the right loop fills 4 and 0, and the right loop breaks with xright=2.
	 */
	private static void flipit(byte[] image, int pos, int ncols, int nrows) {

		int half = ncols/2;

		byte[] line = new byte[ncols];

		for (int j=0; j<nrows; j++) {
			int left_pos = 0;
			for (int xleft=0; xleft<half; xleft++) {
				cp(image,pos+2*j*nrows+xleft,line, (ncols-1-left_pos)*2); 
				left_pos = left_pos + 2;
				if (left_pos >= ncols) break;
			}
	        int right_pos = 1;
	        int xright;
    	    for (xright=(ncols-1); xright>=half; xright--) {
				cp(image,pos+2*j*nrows+xright,line,(ncols-1-right_pos)*2);
				right_pos = right_pos + 2;
            	if (right_pos >= ncols) break;
        	}
        	System.arraycopy(line,0,image,pos+2*j*nrows+xright,(2*ncols));
        }
    }
}
