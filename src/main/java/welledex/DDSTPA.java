/*
 * Converts a telemetry packet file named base.lz into a DDS data file and index file, then sends
 * completion signals. It reads the input twice. The first pass collects every 0x705 packet into
 * tpa_list. The second pass handles each product header: it inserts the two TPAs whose times
 * bracket the header time, writes the header, and gathers the numbered data packets into
 * compressed_data with assembleData. It then checks the XOR checksum, decompresses through
 * temporary files and writes the data and a 32-byte index record. The static fields carry this
 * state between main and assembleData.
 */
package welledex;

import DC.DCstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import wait.signal;

public class DDSTPA
{
	/**
	 * Shared by main and assembleData, so data packets that assembleData consumes are not seen
	 * again by the main loop.
	 */
	static PacketReader reader;
	static DDSWriter dds_writer;
	static int ApID;
	static byte[] imarray;
	static int num_data_items;
	/**
	 * Sized by each header case to num_data_items*4 bytes before assembleData fills it; the bounds
	 * check in assembleData relies on that size.
	 */
	static byte[] compressed_data;
	static byte[] time;
	/**
	 * Set false when assembleData stops on a packet it did not consume, so the main loop
	 * dispatches that packet without reading another.
	 */
	static boolean need_to_read = true;
	/**
	 * XOR of every 4-byte data word gathered by the last assembleData call.
	 */
	static int data_checksum;
	static boolean imgdata=false; static boolean aurdata=false; static boolean sprdata=false; static boolean spfdata=false; static boolean spsdata=false; static boolean apdata=false;

   /**
    * Filled in file order during the first pass; 300 is only the initial capacity.
    */
   static ArrayList tpa_list = new ArrayList(300);	// list of TPAs

	static void process_tpa_packet(byte[] packet)
	{
		traw tpa = new traw();
		// Offset 10 skips the 10-byte packet header that main copies into header.
		tpa.capture(packet,10);
		tpa_list.add(tpa);
	}

	// encode a tpa into a byte array
	// the byte array encoded tpa goes into destination array at offset loc
	static void encode(traw tpa, byte[] dest, int loc)
	{
		System.arraycopy(tpa.raw, 0, dest, loc, traw.TRSIZE);
	}

	// 1: time1 > time2
	// 0: time1 = time2
	// -1: time1 < time2
	static int time_compare(isual_time t1, isual_time t2)
	{
		// Fields are compared from most to least significant, so the first unequal field decides
		// the result.
		if(t1.year > t2.year) return(1);
		if(t1.year < t2.year) return(-1);

		if(t1.day_of_year > t2.day_of_year) return(1);
		if(t1.day_of_year < t2.day_of_year) return(-1);

		if(t1.hour > t2.hour) return(1);
		if(t1.hour < t2.hour) return(-1);

		if(t1.minute > t2.minute) return(1);
		if(t1.minute < t2.minute) return(-1);

		if(t1.second > t2.second) return(1);
		if(t1.second < t2.second) return(-1);

		if(t1.millisecond > t2.millisecond) return(1);
		if(t1.millisecond < t2.millisecond) return(-1);

		return(0);
	}
	
	// search the tpa_list for consecutive TPAs (before and after) that bracket
	// the given time.
	// the TPA before goes to before_dest_loc, the TPA after goes to after_dest_loc (42 bytes each)
	static void store_bracketting_TPAs(byte[] array, int timeloc, int before_dest_loc, int after_dest_loc)
	{
		isual_time t = new isual_time();
		// When tpa_list has no pair with before <= t < after, the array is left unchanged and the
		// header is written without TPAs.
		t.decode(array,timeloc);
		System.out.println("bracket " + t.display());
		Iterator i = tpa_list.iterator();
		if(!i.hasNext())
		{
			System.out.println("no bracketting TPAs");
			return;
		}
		traw t2 = new traw();
		traw t1 = (traw)i.next();
		while(true)
		{
			if(!i.hasNext())
			{
				System.out.println("did search; no bracketting TPAs");
				return;
			}
			// Keeps the previous TPA in t2 so that each step tests the consecutive pair (t2, t1)
			// in list order. Finding a pair depends on the list being in time order.
			t2.copyfrom(t1);
			t1 = (traw)i.next();
			// need t2 <= given < t1
			if(time_compare(t2.t,t)<=0)
			{
				if(time_compare(t,t1.t)<0)
				{
					// These writes go into the caller's packet buffer, so the bracketing TPAs
					// become part of the header passed to writeHeader next.
					encode(t2,array,before_dest_loc);
					encode(t1,array,after_dest_loc);
					System.out.println(" between "+t2.t.display()+" and "+t1.t.display());
					break;
				}
			}
		}
	}

	/// given an array of compressed data and the number of items contained therein, write out a compressed file
	/// and use the "dcstub" to decompress it, and return the decompressed file as a byte array
	static byte[] decompress(byte[] cdata, int nitems)
	{
		byte[] result = null;
		try
		{
			String tmp_in = "dc1.tmp";
			// Fixed names in the working directory, so each call overwrites the previous temporary
			// files.
			FileOutputStream fos = new FileOutputStream(tmp_in);
			// Only nitems words are written, which is the count the header declared and
			// assembleData filled.
			fos.write(cdata,0,nitems*4);
			fos.close();
			String tmp_out = "dc2.tmp";
			DCstub dcs = new DCstub(tmp_in,tmp_out);
			dcs.doDecompression();
			File f = new File(tmp_out);
			// The result length is whatever DCstub wrote, not the size the caller expects; callers
			// pass their own expected size to writeData.
			result = new byte[(int)f.length()];
			FileInputStream fis = new FileInputStream(f);
			fis.read(result);
			fis.close();
		}
		catch(IOException e)
		{
			System.out.println("IOEX reading decompressed");
			System.out.println(e.getMessage());
			// Any failure here ends the whole run with status 1, so callers never receive null.
			System.exit(1);
		}
		catch(Exception e)
		{
			System.out.println("other exception reading decompressed");
			System.out.println(e.getMessage());
			System.exit(1);
		}
		return(result);
	}


	public static void main(String[] args)
	{
		byte[] header = new byte[10];
		String input_base;
		if(args.length < 1)
		{
			input_base = "tm";
		}
		else
		{
			input_base = args[0];
		}
		String lz_name = input_base + ".lz";
		try
		{
			// Opening the input first means a missing .lz file stops the run before the output
			// files are deleted and recreated by DDSWriter.
			reader = new PacketReader(lz_name);
		}
		catch (IOException e)
		{
			System.out.println("can't open LZ file -- "+lz_name);
			System.exit(1);
		}

			

		String dds_name;
		if(args.length < 2)
		{
			dds_name = "tm";
		}
		else
		{
			dds_name = args[1];
		}
		try
		{
			dds_writer = new DDSWriter(dds_name);
		}
		catch(IOException e)
		{
			System.out.println("can't open output DDS file -- "+dds_name);
			System.exit(1);
		}

		// something like kluge: speed-read the TM to extract TPA packets;
		// put them in a tpa_list

		try
		{
			// A separate reader scans the whole file ahead of time, so every header can be
			// bracketed by TPAs that come later in the stream. An I/O error here only ends the
			// scan with a partial list.
			PacketReader pre = new PacketReader(lz_name);
			while(pre.readPacket())
			{
				if(pre.ApID == 0x705)
				{
                	process_tpa_packet(pre.data_array);
				}
			}
		}
		catch(IOException e)
		{
			System.out.println("IOEX1 - "+e.getMessage());
		}
		try
		{
			reader.close_file();
			// Reopened so the second pass starts at the first packet; a failure here is ignored.
			reader = new PacketReader(lz_name);
		}
		catch (IOException imposs)
		{
		}


		try
		{
			// Short-circuit: when need_to_read is false, readPacket is skipped and the packet
			// already in reader is processed again.
			while(!need_to_read || (reader.readPacket()) )
			{
				need_to_read = true;
				ApID = reader.ApID;

				// These 10 bytes become the timestamp field of the index record for whichever
				// product this packet starts.
				for(int i=0; i<10; i++)
				{
					header[i] = reader.data_array[i];
				}
		
				switch(ApID)
				{
					case 0x70c: // 1804 Aurora Header
					{

						System.out.println(" Aurora header");
						store_bracketting_TPAs(reader.data_array, 10, 10+27, 79);
						dds_writer.writeHeader(reader.data_array, reader.data_length);

						num_data_items = isual.cvb(reader.data_array,33,4);	
						// The bound keeps num_data_items*4 within int range, for example
						// 536870911*4 = 2147483644. A corrupt count writes the header but skips
						// the data and the index.
						if((num_data_items < 0) || (num_data_items > Integer.MAX_VALUE / 4))
						{
							System.out.println("corrupt data");
							break;
						}
						compressed_data = new byte[num_data_items*4];
						
						int nimages = isual.cvb(reader.data_array,24,1);
						int ncols = 524;
						int nrows = 128;
						// Expected output size: 2 bytes per pixel over 524x128 per image, so 2
						// images give 2*2*524*128 = 268288 bytes.
						imarray = new byte[nimages*2*ncols*nrows];

						int datacs_bit = 1;
						// A zero flag byte means the header carries no checksum, so the comparison
						// below is skipped.
						if (reader.data_array[32] == 0){
							datacs_bit = 0;
						}
						int datacs_bf = isual.cvb(reader.data_array,121,4);
						// On a false return the stray packet stays in reader for the next loop
						// pass, and the header already written gets no index record.
						if(!assembleData(0x70d)) // read the data frames for the aurora
						{
							need_to_read = false;
							break;		// next read_packet would be bad
						}
						// A mismatch is only reported; the data is still decompressed and written.
						if(datacs_bit != 0)
						{
							if(data_checksum != datacs_bf)
							{
								System.out.println("warning: AUR data checksum failed");
								System.out.println("was="+hex.n32(data_checksum)
									+ " " + "s/b="+hex.n32(datacs_bf));
							}
						}
						// need to unpack

						imarray = decompress(compressed_data,num_data_items);
						
						// A decompressed array shorter than the expected size is reported, and no
						// index record is written for it.
						try
						{
							dds_writer.writeData(imarray,(nimages*2*ncols*nrows));

						}
						catch(Exception e)
						{
							System.out.println("exception in ddsw.writeData"
								+" nimages="+nimages+" ncols="+ncols+" nrows="+nrows);
							System.out.println(" imarray.length="+imarray.length);
							break;
						}

							
						dds_writer.writeIndex(0x70c,header);
						
						System.out.println("wrote AUR");
						aurdata = true; imgdata = true;
						break;
					}
					case 0x70e:  // sprite header
					{
						System.out.println(" Sprite Header");
						// The header time is read at offset 236 rather than 10, and the TPAs land
						// at 62 and 104.
						store_bracketting_TPAs(reader.data_array, 10+226, 10+52, 104);
						dds_writer.writeHeader(reader.data_array, reader.data_length);
						num_data_items = isual.cvb(reader.data_array,228,4);
						if((num_data_items < 0) || (num_data_items > Integer.MAX_VALUE / 4))
						{
							System.out.println("corrupt data");
							break;
						}
						compressed_data = new byte[num_data_items*4];
						
						int nimages = isual.cvb(reader.data_array,34,1);
						int ncols = 524;
						int nrows = 128;
						imarray = new byte[nimages*2*ncols*nrows];
		
						int datacs_bit = 1;
						if(reader.data_array[146] == 0) {
							datacs_bit = 0;
						}
						
						int datacs_bf = isual.cvb(reader.data_array,232,4);
						
						if(!assembleData(0x70f)) // read the data frames for the sprite
						{
							need_to_read = false;
							break;	// next read_packet would be bad
						}
						if(datacs_bit != 0)
						{
							if(data_checksum != datacs_bf)
							{
								System.out.println("warning: Sprite data checksum failed");
								System.out.println(Integer.toHexString(data_checksum) + " " + Integer.toHexString(datacs_bf));
							}
						}

						imarray = decompress(compressed_data,num_data_items);
													
						// Unlike the aurora and AP cases there is no catch here. A decompressed
						// array shorter than the expected size would throw an unchecked exception,
						// which the IOException handler below does not catch.
						dds_writer.writeData(imarray,(nimages*2*ncols*nrows));
						
						dds_writer.writeIndex(0x70e,header);
						System.out.println("wrote Sprite");
						sprdata=true; imgdata= true;
				
				
						break;
					}
					case 0x710:  // SPF header
					{
						System.out.println(" SPF header");
						store_bracketting_TPAs(reader.data_array, 10+129, 10+40, 92);
						dds_writer.writeHeader(reader.data_array, reader.data_length);
						num_data_items = isual.cvb(reader.data_array,46,4);
						if((num_data_items < 0) || (num_data_items > Integer.MAX_VALUE / 4))
						{
							System.out.println("corrupt data");
							break;
						}
						compressed_data = new byte[num_data_items*4];
						
						int nsamples = isual.cvb(reader.data_array,20,2);
						System.out.println("SPF nsamples="+nsamples);						

						int datacs_bit = 1;
						if(reader.data_array[45] == 0)
						{
							datacs_bit = 0;
						}
						int datacs_bf = isual.cvb(reader.data_array,134,4);
						if(!assembleData(0x711)) // read the data frames for the SPF
						{
							need_to_read = false;
							break;	// next read_packet would be bad
						}
						if(datacs_bit != 0)
						{
							if(data_checksum != datacs_bf)
							{
								System.out.println("warning: SPF data checksum failed");
								System.out.println(Integer.toHexString(data_checksum)
									+ " " + Integer.toHexString(datacs_bf));
							}
						}
						
						imarray = decompress(compressed_data,num_data_items);
												
						// Six 2-byte values per sample, so 100 samples give 100*2*6 = 1200 bytes.
						dds_writer.writeData(imarray,(nsamples*2*6));
						
						dds_writer.writeIndex(0x710,header);
						System.out.println("wrote SPF");
						spfdata= true;
						break;
					}
					case 0x712:  // SPS header
					{ 
						System.out.println(" SPS header");
						store_bracketting_TPAs(reader.data_array, 10, 10+30, 82);
						dds_writer.writeHeader(reader.data_array, reader.data_length);
						num_data_items = isual.cvb(reader.data_array,125,4);
						if((num_data_items < 0) || (num_data_items > Integer.MAX_VALUE / 4))
						{
							System.out.println("corrupt data");
							break;
						}
						compressed_data = new byte[num_data_items*4];
				
						int nsamples = isual.cvb(reader.data_array,20,2);
					
						int datacs_bit = 1;
						if(reader.data_array[124] == 0)
						{
							datacs_bit = 0;
						}
						int datacs_bf = isual.cvb(reader.data_array,129,4);
						if(!assembleData(0x713)) // read the data frames for the SPS
						{
							need_to_read = false;
							break;	// next read_packet would be bad
						}
						if(datacs_bit != 0)
						{
							if(data_checksum != datacs_bf)
							{
								System.out.println("warning: SPS data checksum failed");
								System.out.println(Integer.toHexString(data_checksum)
									+ " " + Integer.toHexString(datacs_bf));
							}

							imarray = decompress(compressed_data,num_data_items);
						}
						else
						{
							// With the flag clear, the gathered words are written as they are,
							// with no decompression.
							imarray = compressed_data;
						}
												
						dds_writer.writeData(imarray,(nsamples*2*6));
				
						dds_writer.writeIndex(0x712,header);
						System.out.println("wrote SPS");
						spsdata = true;
						break;
					}
					case 0x714:
					{
						System.out.println(" AP Header");
						store_bracketting_TPAs(reader.data_array, 10+136, 10+43, 95);
						dds_writer.writeHeader(reader.data_array, reader.data_length);
						num_data_items = isual.cvb(reader.data_array,138,4);
						// Tighter than the other cases: a zero count is rejected, and the ceiling
						// 1073152 words allows at most 4292608 bytes.
						if((num_data_items <=0) || (num_data_items > 1073152) )
						{
							System.out.println("corrupt data");
							break;
						}
						compressed_data = new byte[num_data_items*4];
						int nsamples = isual.cvb(reader.data_array,21,2);
						int datacs_bit = 1;
						if(reader.data_array[137] == 0)
						{
							datacs_bit = 0;
						}
						int datacs_bf = isual.cvb(reader.data_array,142,4);
						if(!assembleData(0x715)) // read the data frames for the APH
						{
							need_to_read = false;
							break;	// next read_packet would be bad
						}
						if(datacs_bit != 0)
						{
							if(data_checksum != datacs_bf)
							{
								System.out.println("warning: APH data checksum failed");
								System.out.println(Integer.toHexString(data_checksum)
									+ " " + Integer.toHexString(datacs_bf));
							}
						}

						imarray = decompress(compressed_data,num_data_items);
						
						try
						{
							// Thirty-two 2-byte values per sample, so 10 samples give 10*2*32 =
							// 640 bytes.
							dds_writer.writeData(imarray,(nsamples*2*32));
						}
						catch(Exception e)
						{
							System.out.println("exception in ddsw.writeData"
								+" nsamples="+nsamples);
							System.out.println(" imarray.length="+imarray.length);
							break;
						}
						
						dds_writer.writeIndex(0x714,header);
						System.out.println("wrote APH");
						apdata= true;
						break;
					}
					
					case 0x703:
					// Also skipped when they appear between headers, since the first pass already
					// gathered the TPA packets.
					case 0x705: // TPA packets, collected in the first pass
					case 0x709:
					case 0x718:
					case 0x71a:
					case 0x71b:
					case 0x71c:
					case 0x71d:
					case 0x71e:
					case 0x71f:  

								// we skip all of these
					
						break;
					default:
						System.out.println("skipping ApiD "+hex.n12(ApID));
				}
			}
		}
		catch(IOException e)
		{
			System.out.println("I/O err -- "+e.getMessage());
			System.exit(1);
		}

		try
		{
			// Reached after end of input; an I/O error, including premature EOF inside assembleData,
			// has ended the run above.
			dds_writer.close();
		}
		catch(IOException e)
		{
			System.out.println("IOEx on close - "+e.getMessage());
			System.exit(1);
		}
		System.out.println("DDS "+dds_name+" successfully written");
		// Signals are sent only after the files are closed. Aurora and sprite each raise their own
		// signal and also the shared image signal 0x201D.
		if(imgdata ==true) signal.send_signal(0x201D);
		if(aurdata ==true) signal.send_signal(0x2021);
		if(sprdata ==true) signal.send_signal(0x2022);
		if(spfdata ==true) signal.send_signal(0x201E);
		if(spsdata ==true) signal.send_signal(0x201F);
		if(apdata ==true)  signal.send_signal(0x2020);
		
	}

	static boolean housekeeping(int ApID)
	{
		// These packets may be interleaved with data frames; assembleData passes over them without
		// changing the sequence count.
		if(ApID==0x71c) return(true);
		if(ApID==0x71d) return(true);
		if(ApID==0x703) return(true);
		if(ApID==0x705) return(true);
		if(ApID==0x71e) return(true);
		return(false);
	}


	// collect the data frames of the given ApID into compressed_data, skipping
	// housekeeping packets, and compute the XOR checksum of the data words
	// return false upon sequence error
	static boolean assembleData(int expect_ApID) throws IOException
	{
		int sequence_number = 0;
		int byte_location = 0;
		// Ceiling division at 1018 words per packet: 2500 items give (2500+1017)/1018 = 3 packets.
		int num_packets = (num_data_items + 1017) / 1018;
		data_checksum = 0x00000000;
		while(sequence_number < num_packets)
		{
			// Running out of input mid-product throws instead of returning false, which ends the
			// run through the I/O handler in main.
			if(!reader.readPacket())
			{
				throw(new IOException("premature EOF reading data packets"));
			}
			if(housekeeping(reader.ApID))
			{
				continue;
			}
			// A different non-housekeeping ApID ends assembly. The caller then reprocesses that
			// packet, which may be the next header.
			if(reader.ApID != expect_ApID)
			{
				System.out.println("instead of data ApID="+hex.n12(expect_ApID)
					+ ", found " + hex.n12(reader.ApID));
				return(false);
			}
			
			// Sequence numbers must run 0, 1, 2, ... with no gaps or repeats.
			int seq_number = isual.cvb(reader.data_array,10,2);
			if(sequence_number != seq_number)
			{
				need_to_read = false;
				System.out.println("data ApID="+hex.n12(expect_ApID)
					+ "-- sequence err -- was=" + seq_number + " expected=" + sequence_number);
				return(false);
			}
			sequence_number++;
			int ndata = isual.cvb(reader.data_array,12,2);
			int nbytes = ndata*4;
			// Rejects counts larger than the packet payload after its 14-byte prefix, or larger
			// than the space left in compressed_data.
			if((ndata < 0) || (nbytes > reader.data_array.length - 14)
				|| (nbytes > compressed_data.length - byte_location))
			{
				System.out.println("data ApID="+hex.n12(expect_ApID)
					+ "-- bad item count=" + ndata);
				return(false);
			}
			System.arraycopy(reader.data_array,14,compressed_data,byte_location,nbytes);
			byte_location += nbytes;
			for(int i=0; i<ndata; i++)
			{
				// Checksums the raw packet words before decompression, matching the value the
				// header carries.
				data_checksum ^= isual.cvb(reader.data_array,14+i*4,4);
			}
		}
		return(true);
	}
	private static int cvw(byte[] array, int start)
	{
		// Combines four bytes with weights 2^24, 2^16, 2^8 and 1, so the first byte is the most
		// significant.
		return(isual.bint(array[start])*0x01000000 + isual.bint(array[start+1])*0x00010000
			 + isual.bint(array[start+2])*0x00000100 + isual.bint(array[start+3]) );
	}
}
