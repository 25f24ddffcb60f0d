/*
 * Converts a packet telemetry file named by the first argument plus ".lz" (default "tm") into a
 * DDS file named by the second argument. main reads packets one at a time through PacketReader and
 * dispatches on ApID. Each science header packet is written, then assembleData collects the data
 * packets that follow it into compressed_data. That buffer is either decompressed through
 * temporary files or used as is, then written with an index entry. The static fields carry state
 * between main and assembleData, most importantly need_to_read. After the writer closes, a signal
 * is sent for each kind of data written.
 */
package welledex;

import DC.DC_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import wait.signal;

public class DDS2
{
static PacketReader pr;
static DDSWriter ddsw;
static int ApID;
/**
 * Output buffer for the current product: the decompressed bytes, or compressed_data itself when
 * the product was not compressed.
 */
static byte[] imarray;
static int nOI;

static byte[] compressed_data;
static byte[] time;
/**
 * Cleared by assembleData when it has already read a packet of another ApID, so main processes
 * that packet instead of reading a new one.
 */
static boolean need_to_read=true;
/**
 * XOR of every 32-bit user data word gathered by the last assembleData call, compared with the
 * checksum in the header packet.
 */
static int data_checksum;
/**
 * Set once a product of each kind is written; after the output closes they decide which signals to
 * send.
 */
static boolean imgdata = false;
static boolean spfdata = false;
static boolean spsdata = false;
static boolean apdata = false;
/**
 * True only when assembleData gathered all expected packets without a sequence error or an
 * interruption.
 */
static boolean data_complete;


/**
 * Round-trips the data through DC_2, which works on file names: the input bytes go to dc1.tmp and
 * the result is read back from dc2.tmp. The temporary files are overwritten on each call. Any I/O
 * error ends the process.
 */
static byte[] decompress(byte in[], int nwords)
{
  byte[] out = null;

  try
  {
    System.out.println(" write compressed data to a temporary file");

    String infile = "dc1.tmp";
    FileOutputStream fos = new FileOutputStream(infile);
    // nwords counts 32-bit words, so 4*nwords bytes are written; for nOI=1000 that is 4000 bytes.
    fos.write(in, 0, nwords*4);
    fos.close();

    System.out.println("invoke the decompressor class");
    String outfile = "dc2.tmp";

    DC_2 dc = new DC_2(infile, outfile);

    System.out.println("dc.doDecompression");
    dc.doDecompression();

    System.out.println("read decompressed data back into an array");
    File f = new File(outfile);
    // The output array is sized from the file DC_2 produced, so its length is whatever the
    // decompressor wrote.
    int flen = (int)f.length();

    out = new byte[flen];
    FileInputStream fis = new FileInputStream(f);

    System.out.println("func.read");
    fis.read( out );

    System.out.println("func.close");
    fis.close();
  }

  catch (IOException e)
  {
    System.out.println("IOEX reading decompressed");
    System.out.println(e.getMessage());
    System.exit(1);
  }

  System.out.println("return");
  return out;
}


public static void main(String arg[])
{
  String infile, outfile;
  byte[] secondary_header = new byte[10];

  if (arg.length < 1)
    infile = "tm";
  else
    infile = arg[0];

  // The extension is added to both a given and a default name, so the argument must not already
  // end in ".lz".
  infile += ".lz";

  try
  {
    pr = new PacketReader(infile);
  }
  catch(IOException e)
  {
    System.out.println("can't open LZ file -- " + infile);
    System.exit(1);
  }

  if (arg.length < 2)
    outfile = "tm";
  else
    outfile = arg[1];

  try
  {
    ddsw = new DDSWriter(outfile);
  }
  catch(IOException e)
  {
    System.out.println("can't open output DDS file -- "+ outfile);
    System.exit(1);
  }

  try
  {
  while(true)
  {
    // When assembleData stopped on a packet of another ApID, that packet is still in pr and is
    // handled on this pass without reading.
    if(need_to_read == true)
      if(!pr.readPacket())
        break;

    need_to_read = true;

    ApID = pr.ApID;

    // The first 10 bytes of the packet data are kept, because pr.data_array is overwritten by
    // assembleData and they are needed later by writeIndex.
    for (int i=0; i<10; i++)
      secondary_header[i] = pr.data_array[i];

    System.out.println("processing ApID=" + hex.n12(ApID));

    switch(ApID)
    {
      case 1804:		// AUR data

        // The header is written before the data is gathered, so a checksum failure or an
        // incomplete read leaves a header with no data or index entry.
        ddsw.writeHeader(pr.data_array, pr.data_length);

        // Each header type keeps its word count, image or sample count, compression byte and
        // checksum at its own offsets; isual.cvb reads the field of the given byte width at that
        // offset.
        nOI = isual.cvb(pr.data_array, 33, 4);
        compressed_data = allocWords(nOI);
        int nimages = isual.cvb(pr.data_array, 24, 1);
        int ncols = 524;
        int nrows = 128;
        System.out.println("nrows="+nrows+" ncols="+ncols+" nimages="+nimages);

        // Two bytes per pixel: one image of 128 rows by 524 columns needs 2*524*128 = 134144
        // bytes.
        imarray = new byte[nimages*2*ncols*nrows];

        boolean compflag = false;
        // A zero compression byte marks compressed data; only then is the checksum tested.
        if (pr.data_array[32] == 0) compflag = true;
        int seq_checksum = isual.cvb(pr.data_array, 121, 4);

        // Data packets use the ApID one above their header packet's ApID.
        assembleData(1805);

        if(compflag == true)
        {
          if(data_checksum != seq_checksum)
          {
            System.out.println("warning: AUR data checksum failed");
            System.out.println("was=" + hex.n32(data_checksum) + " " +
                               "s/b=" + hex.n32(seq_checksum));
            // This break leaves the switch, not the loop, so processing goes on with the next
            // packet.
            break;
          }
          else
          {
            System.out.println("decompressing Aurora data");
            imarray = decompress(compressed_data, nOI);
          }
        }
        else if(data_complete) imarray = compressed_data;
        else break;

        // The byte count is computed from the header fields, not taken from imarray.length.
        ddsw.writeData(imarray, nimages*2*ncols*nrows);
        ddsw.writeIndex(ApID, secondary_header);
        System.out.println("wrote AUR");
        imgdata = true;
        break;

      case 1806:	// Sprite image
        ddsw.writeHeader(pr.data_array, pr.data_length);

        nOI = isual.cvb(pr.data_array, 228, 4);
        compressed_data = allocWords(nOI);
        nimages = isual.cvb(pr.data_array, 34, 1);
        ncols = 524;
        nrows = 128;

        imarray = new byte[nimages*2*ncols*nrows];

        boolean compflag2 = false;
        if (pr.data_array[146] == 0) compflag2 = true;
        int seq_checksum2 = isual.cvb(pr.data_array, 232, 4);

        assembleData(1807);

        if(compflag2 == true)
        {
          if(data_checksum != seq_checksum2)
          {
            System.out.println("warning: Sprite data checksum failed");
            System.out.println(Integer.toHexString(data_checksum) + " " +
                               Integer.toHexString(seq_checksum2));
            break;
          }
          else
          {
            System.out.println("decompressing Sprite data");
            imarray = decompress(compressed_data, nOI);
          }
        }
        else if(data_complete) imarray = compressed_data;
        else break;

        ddsw.writeData(imarray, nimages*2*ncols*nrows);
        ddsw.writeIndex(ApID, secondary_header);
        System.out.println("wrote Sprite");
        imgdata = true;
        break;

      case 1808:		// SPF
        ddsw.writeHeader(pr.data_array, pr.data_length);

        nOI = isual.cvb(pr.data_array, 46, 4);
        compressed_data = allocWords(nOI);
        int nspfs = isual.cvb(pr.data_array, 20, 2);
        System.out.println("SPF nsamples="+nspfs);

        boolean compflag3 = false;
        if (pr.data_array[45] == 0) compflag3 = true;
        System.out.println("SPF ccode="+pr.data_array[45]);
        int seq_checksum3 = isual.cvb(pr.data_array, 134, 4);

        assembleData(1809);

        if(compflag3 == true)
        {
          if(data_checksum != seq_checksum3)
          {
            System.out.println("warning: SPF data checksum failed");
            System.out.println(Integer.toHexString(data_checksum) + " " +
                               Integer.toHexString(seq_checksum3));
            break;
          }
          else
          {
            System.out.println("decompressing SPF data  nOI="+nOI);
            imarray = decompress(compressed_data, nOI);
          }
        }
        else if(data_complete) imarray = compressed_data;
        else break;

        System.out.println("SPF size="+imarray.length+" nsamples="+nspfs+" "+12*nspfs);

        // Six 2-byte values per sample: 100 samples give 100*2*6 = 1200 bytes.
        ddsw.writeData(imarray, nspfs*2*6);
        ddsw.writeIndex(ApID, secondary_header);
        System.out.println("wrote SPF");
        spfdata = true;
        break;

      case 1810:		// SPS
        ddsw.writeHeader(pr.data_array, pr.data_length);

        nOI = isual.cvb(pr.data_array, 125, 4);
        compressed_data = allocWords(nOI);
        int nsps = isual.cvb(pr.data_array, 20, 2);

        boolean compflag4 = false;
        if (pr.data_array[124] == 0) compflag4 = true;
        int seq_checksum4 = isual.cvb(pr.data_array, 129, 4);

        assembleData(1811);

        if(compflag4 == true)
        {
          if(data_checksum != seq_checksum4)
          {
            System.out.println("warning: SPS data checksum failed");
            System.out.println(Integer.toHexString(data_checksum) + " " +
                               Integer.toHexString(seq_checksum4));
            break;
          }
          else
          {
            System.out.println("decompressing SPS data");
            imarray = decompress(compressed_data, nOI);
          }
        }
        else if(data_complete) imarray = compressed_data;
        else break;

        System.out.println("$$$$$size of imarray was=" + imarray.length +
                           " s/b=" + nsps*2*6);
        // SPS data is written only when its size matches exactly; otherwise just the header stays
        // in the output.
        if(imarray.length == nsps*2*6)
        {
          ddsw.writeData(imarray, nsps*2*6);
          ddsw.writeIndex(ApID, secondary_header);
          System.out.println("wrote SPS");
          spsdata = true;
        }
      break;

      case 1812:		// AP data
        ddsw.writeHeader(pr.data_array, pr.data_length);

        nOI = isual.cvb(pr.data_array, 138, 4);
        compressed_data = allocWords(nOI);
        int nap = isual.cvb(pr.data_array, 21, 2);

        boolean compflag5 = false;
        if (pr.data_array[137] == 0) compflag5 = true;
        int seq_checksum5 = isual.cvb(pr.data_array, 142, 4);

        assembleData(1813);

        if(compflag5 == true)
        {
          if(data_checksum != seq_checksum5)
          {
            System.out.println("warning: APH data checksum failed");
            System.out.println(Integer.toHexString(data_checksum) + " " +
                               Integer.toHexString(seq_checksum5));
            break;
          }
          else
          {
            System.out.println("decompressing AP data");
            imarray = decompress(compressed_data, nOI);
          }
        }
        else if(data_complete) imarray = compressed_data;
        else break;

        // 32 values of 2 bytes per AP record: nap=10 gives 640 bytes.
        ddsw.writeData(imarray, nap*2*32);
        ddsw.writeIndex(ApID, secondary_header);
        System.out.println("wrote APH");
        apdata = true;
        break;

      // header-only packets: housekeeping, histograms, image headers
      case 1795:
      case 1797:
      case 1801:
      case 1816:
      case 1818:
      case 1819:
      case 1820:
      case 1821:
      case 1822:
      case 1823:
        // No data packets follow these types, so the header and an index entry are all that is
        // written.
        ddsw.writeHeader(pr.data_array, pr.data_length);
        ddsw.writeIndex(ApID, secondary_header);

        break;

      default:
        // Unknown ApIDs are logged and dropped; nothing is written for them.
        System.out.println("skipping ApiD " + hex.n12(ApID));
        break;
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
    // The signals below are sent only after the close succeeds, since every failure path before
    // them exits.
    ddsw.close();
  }

  catch (IOException e)
  {
    System.out.println("IOEx on close - "+ e.getMessage());
    System.exit(1);
  }
  System.out.println("DDS " + outfile + " successfully written");

//---------------------------------------------------------------------------
  if(imgdata == true) signal.send_signal(8221);
  if(spfdata == true) signal.send_signal(8222);
  if(spsdata == true) signal.send_signal(8223);
  if(apdata == true) signal.send_signal(8224);
}


/*---------------------------------  housekeeping()  ---------------------*/

static boolean housekeeping(int apid)
{
  // ApIDs that can appear between data packets and are skipped by assembleData; each of them is
  // also in main's header-only group.
  if(apid == 1820) return true;
  if(apid == 1821) return true;
  if(apid == 1795) return true;
  if(apid == 1797) return true;
  if(apid == 1822) return true;
  return false;
}

/*------------------------------  assembleData()  ------------------------*/

static void assembleData(int apid)
throws IOException
{
  int bytesrd;		// number of user data bytes in one packet
  int destoffset = 0;	// byte offset in compressed_data to copy to
  int next = 0;

  // Ceiling division at 1018 words per packet: nOI=2036 needs 2 packets, nOI=2037 needs 3; nOI=0
  // reads none and counts as complete.
  int npkts = (nOI+1017)/1018;

  data_checksum = 0;
  data_complete = false;

  while(npkts > 0)
  {
    if(!pr.readPacket())
      throw new IOException("premature EOF reading data packets");

    // Packets skipped here are never written, even though main would otherwise record them as
    // header-only packets.
    if(housekeeping(pr.ApID))
      continue;

    // A packet of any other ApID ends the product early; need_to_read=false hands that packet back
    // to main, and data_complete stays false.
    if(pr.ApID != apid)
    {
      System.out.println("reading " + hex.n12(apid) + " interrupted by " + hex.n12(pr.ApID));
      need_to_read = false;
      return;
    }

    // Data packet layout: 10-byte secondary header, a 2-byte sequence number at 10, a 2-byte word
    // count at 12, and user data from 14.
    int seq = isual.cvb(pr.data_array, 10, 2);

    // Sequence numbers must run 0, 1, 2 and so on; the out-of-order packet is dropped, because
    // need_to_read=true makes main read past it.
    if(next != seq)
    {
      need_to_read = true;
      System.out.println("data ApID="+hex.n12(apid)+"-- sequence err -- was="+seq+
                         " expected=" + next);
      return;
    }
    ++next;

    // size of user data portion of this packet in words
    int rpt_cnt = isual.cvb(pr.data_array, 12, 2);

    // size of user data portion of this packet in bytes
    bytesrd = 4*rpt_cnt;

    // The word count must fit both the space left in compressed_data and the bytes after the
    // 14-byte prefix in this packet.
    if(rpt_cnt < 0 || bytesrd > compressed_data.length - destoffset ||
       bytesrd > pr.data_array.length - 14)
      throw new IOException("data ApID="+hex.n12(apid)+" -- bad word count " + rpt_cnt);

    System.arraycopy(pr.data_array, 14, compressed_data, destoffset, bytesrd);

    destoffset += bytesrd;

    // The XOR covers exactly the words copied, so it can be compared with the header checksum.
    for(int i=0;i<rpt_cnt;i++)
      data_checksum ^= isual.cvb(pr.data_array, 14+4*i, 4);

    --npkts;
  }
  // Reached only after npkts packets were accepted in sequence.
  data_complete = true;
}

/*----------------------------------------------------------------------------*/

private static byte[] allocWords(int nwords)
throws IOException
{
  // Rejects counts whose byte size, nwords*4, would overflow an int, so the allocation size stays
  // exact.
  if(nwords < 0 || nwords > Integer.MAX_VALUE/4)
    throw new IOException("bad data word count " + nwords);
  return new byte[nwords*4];
}

private static int cvw(byte[] buf, int s)
{
  // Joins the four bytes at s into one int with buf[s] as the most significant byte, passing each
  // byte through isual.bint before shifting.
  return (isual.bint(buf[s  ])<<24) + (isual.bint(buf[s+1])<<16 ) +
	 (isual.bint(buf[s+2])<< 8) +  isual.bint(buf[s+3]);
}

}
