/*
 * Converts a packet file named base.lz into a DDS file. Single-packet ApIDs are copied straight
 * through as a header plus an index entry. The AUR, Sprite, SPF, SPS and AP header packets each
 * start a product whose data packets are gathered by assembleData, XOR-checked, decompressed
 * through temporary files and written with writeData and writeIndex. main and assembleData share
 * static state: the PacketReader, the word count nOI, the buffer compressed_data, the running
 * checksum and the need_to_read flag, which lets the main loop handle a packet that assembleData
 * stopped on. After the DDS is closed, a signal is sent for each product kind that was written.
 */
package welledex;

import DC.DCstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import wait.signal;

public class DDS {
    static PacketReader pr;
    static DDSWriter ddsw;
    static int ApID;
    /**
     * Output bytes of the current product; main replaces this array with the decompressed result
     * before writing it.
     */
    static byte[] imarray;
    /**
     * Compressed word count taken from the current header packet; assembleData derives its packet
     * count from it.
     */
    static int nOI;
    /**
     * Receives the payloads of the data packets; main sizes it to nOI*4 bytes before assembleData
     * fills it.
     */
    static byte[] compressed_data;
    static byte[] time;
    /**
     * When false, the main loop skips readPacket once and dispatches the packet already held in
     * pr.
     */
    static boolean need_to_read = true;
    /**
     * XOR of every 4-byte data word that assembleData copied for the current product.
     */
    static int data_checksum;
    /**
     * These flags are set as products are written and are read only at the end of main to choose
     * which signals to send; imgdata covers both AUR and Sprite.
     */
    static boolean imgdata = false;
    static boolean aurdata = false;
    static boolean sprdata = false;
    static boolean spfdata = false;
    static boolean spsdata = false;
    static boolean apdata = false;
    // decompress
    static byte[] decompress( byte[] data, int ndumps ) {
	byte[] uncompressed = null;
	try {
	    String dc1name = "dc1.tmp";
	    FileOutputStream dc1stream = new FileOutputStream( dc1name );
	    dc1stream.write( data, 0, ndumps*4 );
	    dc1stream.close();
	    String dc2name = "dc2.tmp";
	    DCstub dccomp = new DCstub( dc1name, dc2name );
	    dccomp.doDecompression();
	    File dc2file = new File( dc2name );
	    uncompressed = new byte[ (int) dc2file.length() ];
	    FileInputStream dc2stream = new FileInputStream( dc2file );
	    dc2stream.read( uncompressed );
	    dc2stream.close();
	}
	catch( IOException e ) {
	    System.out.println( "IOEX reading decompressed" );
	    System.out.println( e.getMessage() );
	    System.exit(1);
	}
	catch( Exception e2 ) {
	    System.out.println( "other exception reading decompressed" );
	    System.out.println( e2.getMessage() );
	    System.exit(1);
	}
	return uncompressed;
    }  // decompress
    /**
     * The first argument is the input base name (default tm, giving tm.lz) and the second is the
     * output DDS name (default tm).
     */
    public static void main( String[] argv ) {
        byte[] header = new byte[10];
        String base;
        if( argv.length < 1 )
            base = "tm";
        else
            base = argv[0];
        String LZfname = base + ".lz";
        
        try {
            pr = new PacketReader( LZfname );
        }
        catch ( IOException e ) {
            System.out.println( "can't open LZ file -- " +LZfname );
            System.exit(1);
        }
        
        String DDSfname;
        if( argv.length < 2 )
            DDSfname = "tm";
        else
            DDSfname = argv[1];
        try {
            ddsw = new DDSWriter( DDSfname );
        }
        catch( IOException e ) {
            System.out.println("can't open output DDS file -- " +DDSfname );
            System.exit( 1 );
        }
        
        try {
	  while ( (need_to_read == false) || pr.readPacket() ) {   // read all packets
			                              // don't read a new packet if assembleData
			                              // left an unprocessed one and set need_to_read to false
            need_to_read = true;
            ApID = pr.ApID;              // retrieve ApiD
            // These bytes are copied because assembleData overwrites pr.data_array with later
            // packets, while writeIndex still needs this header packet's bytes after the data is
            // written.
            for( int i=0; i<10; i++ )    // save first 10 bytes
                header[i] = pr.data_array[i];
            switch ( ApID ) {            // single packet - write to DDS
            case 0x703:
            case 0x705:
            case 0x709:
            case 0x718:
            case 0x71A:
            case 0x71B:
            case 0x71C:
            case 0x71D: // Science
            case 0x71E:
            case 0x71F:
                ddsw.writeHeader( pr.data_array, pr.data_length );
                ddsw.writeIndex( ApID, header );
                break;
            case 0x70C: // Aur
                System.out.println(" Aurora header");
                ddsw.writeHeader( pr.data_array, pr.data_length );
                // nOI must pass validWordCount before nOI*4 is used as an array size; on failure
                // the header is already written, but no data or index entry follows for this
                // product.
                nOI = isual.cvb( pr.data_array, 33, 4 );
                if (!validWordCount(nOI)) {
			System.out.println("corrupt data");
			break;
                }
                compressed_data = new byte[nOI*4];
                int nScans = isual.cvb( pr.data_array, 24, 1 );
                int nBins = 524;
                int nRows = 128;
                // The raw image size in bytes is 2*nScans*nBins*nRows, so nScans=3 gives
                // 2*3*524*128 = 402432.
                imarray = new byte[ 2 * nScans * nBins * nRows ];
                int csOn = 1;
                // A zero byte at offset 32 turns off the checksum comparison below; a mismatch
                // only prints a warning, and the data is still decompressed and written.
                if( pr.data_array[32] == 0 ) csOn = 0;
                int data_checksum_stored = isual.cvb( pr.data_array, 121, 4 );
                // A false result means the packet now in pr belongs to another product or is out
                // of sequence; clearing need_to_read makes the main loop dispatch that packet
                // instead of reading past it.
                if (!assembleData(0x70D))
                {
                	need_to_read=false;
                	break;
                }
                if ((csOn != 0) && (data_checksum != data_checksum_stored)) {
		    System.out.println("warning: AUR data checksum failed");
		    System.out.println("was="+hex.n32(data_checksum)+" "+
				       "s/b="+hex.n32(data_checksum_stored));
                }
                imarray = decompress( compressed_data, nOI );
                // If writeData throws, the index entry and the AUR and image flags are skipped,
                // and the loop moves on to the next packet.
                try {
		    ddsw.writeData( imarray, 2*nScans*nBins*nRows );
		}
		catch ( Exception e ) {
		    System.out.println("exception in ddsw.writeData"+
				       " nimages="+nScans+
				       " ncols="+nBins+
				       " nrows="+nRows);
		    System.out.println(" imarray.length="+imarray.length);
		    break;
		}
                ddsw.writeIndex( 0x70C, header );
                System.out.println("wrote AUR");
                aurdata = true;
                imgdata = true;
                break;
            case 0x70E: // Sprite
                System.out.println(" Sprite Header");
                ddsw.writeHeader( pr.data_array, pr.data_length );
                // The Sprite product follows the same steps as AUR, with the word count at offset
                // 228, the image count at 34, the checksum flag at 146 and the stored checksum at
                // 232.
                nOI = isual.cvb( pr.data_array, 228, 4 );
                if (!validWordCount(nOI)) {
			System.out.println("corrupt data");
			break;
                }
                compressed_data = new byte[nOI*4];
                int nImages = isual.cvb( pr.data_array, 34, 1 );
                nBins = 524;
                nRows = 128;
                imarray = new byte[ 2 * nImages * nBins * nRows ];
                csOn = 1;
                if( pr.data_array[146] == 0 ) csOn = 0;
                data_checksum_stored = isual.cvb( pr.data_array, 232, 4 );
                if (!assembleData(0x70F))
                {
		    need_to_read=false;
		    break;
		}
                if ((csOn != 0) && (data_checksum != data_checksum_stored)) {
		    System.out.println("warning: Sprite data checksum failed");
		    System.out.println(Integer.toHexString(data_checksum)+
				       " "+Integer.toHexString(data_checksum_stored));
                }
                imarray = decompress( compressed_data, nOI );
                ddsw.writeData( imarray, 2*nImages*nBins*nRows );
                ddsw.writeIndex( 0x70E, header );
                System.out.println("wrote Sprite");
                sprdata = true;
                imgdata = true;
                break;
            case 0x710: // SPF
                System.out.println(" SPF header");
                ddsw.writeHeader( pr.data_array, pr.data_length );
                nOI = isual.cvb( pr.data_array, 46, 4 );
                if (!validWordCount(nOI)) {
			System.out.println("corrupt data");
			break;
                }
                compressed_data = new byte[nOI*4];
                int nSpectra = isual.cvb( pr.data_array, 20, 2 );
                int nChannels = 6;
                System.out.println("SPF nsamples="+nSpectra);
                csOn = 1;
                if( pr.data_array[45] == 0 ) csOn = 0;
                data_checksum_stored = isual.cvb( pr.data_array, 134, 4 );
                if (!assembleData(0x711))
                {
		    need_to_read=false;
		    break;
		}
                if ((csOn != 0) && (data_checksum != data_checksum_stored)) {
		    System.out.println("warning: SPF data checksum failed");
		    System.out.println(Integer.toHexString(data_checksum)+
				       " "+Integer.toHexString(data_checksum_stored));
                }
                imarray = decompress( compressed_data, nOI );
                // SPF output is 2*nSpectra*6 bytes, so 100 spectra write 1200 bytes.
                ddsw.writeData( imarray, 2*nSpectra*nChannels );
                ddsw.writeIndex( 0x710, header );
                System.out.println("wrote SPF");
                spfdata = true;
                break;
            case 0x712: // SPS
                System.out.println(" SPS header");
                ddsw.writeHeader( pr.data_array, pr.data_length );
                nOI = isual.cvb( pr.data_array, 125, 4 );
                if (!validWordCount(nOI)) {
			System.out.println("corrupt data");
			break;
                }
                compressed_data = new byte[nOI*4];
                nSpectra = isual.cvb( pr.data_array, 20, 2 );
                nChannels = 6;
                csOn = 1;
                if( pr.data_array[124] == 0 ) csOn = 0;
                data_checksum_stored = isual.cvb( pr.data_array, 129, 4 );
                if (!assembleData(0x713))
                {
		    need_to_read=false;
		    break;
		}
                // For SPS the checksum flag also selects decompression: when the byte at offset
                // 124 is zero, the assembled bytes are written as they are.
                if (csOn != 0) {
		    if (data_checksum != data_checksum_stored) {
			System.out.println("warning: SPS data checksum failed");
			System.out.println(Integer.toHexString(data_checksum)+
					   " "+Integer.toHexString(data_checksum_stored));
		    }
		    imarray = decompress( compressed_data, nOI );
		}
		else
		    imarray = compressed_data;
                ddsw.writeData( imarray, 2*nSpectra*nChannels );
                ddsw.writeIndex( 0x712, header );
                System.out.println("wrote SPS");
                spsdata = true;
                break;
            case 0x714: // AP
		System.out.println(" AP Header");
		ddsw.writeHeader( pr.data_array, pr.data_length );
		nOI = isual.cvb( pr.data_array, 138, 4 );
		// AP uses a fixed upper bound instead of validWordCount, which caps compressed_data at
		// 1073152*4 = 4292608 bytes.
		if (nOI > 1073152 || nOI <= 0) {
			System.out.println("corrupt data");
			break;
		}
		compressed_data = new byte[nOI*4];
		nChannels = 32;
		nSpectra = isual.cvb( pr.data_array, 21, 2 );
		csOn = 1;
		if( pr.data_array[137] == 0 ) csOn = 0;
		data_checksum_stored = isual.cvb( pr.data_array, 142, 4 );
		if (!assembleData(0x715))
                {
		    need_to_read=false;
		    break;
		}
                if ((csOn != 0) && (data_checksum != data_checksum_stored)) {
		    System.out.println("warning: APH data checksum failed");
		    System.out.println(Integer.toHexString(data_checksum)+
				       " "+Integer.toHexString(data_checksum_stored));
                }
                imarray = decompress( compressed_data, nOI );
		try {
			// AP output is 2*nSpectra*32 bytes; as with AUR, an exception here skips the index
			// entry and the apdata flag.
			ddsw.writeData( imarray, 2*nSpectra*nChannels );
		}
		catch (Exception e) {
			System.out.println("exception in ddsw.writeData"+
					" nsamples="+nSpectra);
			System.out.println(" imarray.length="+imarray.length);
			break;
		}
                ddsw.writeIndex( 0x714, header );
                System.out.println("wrote APH");
                apdata = true;
                break;
            default:
                // Any other ApID is only logged and is not written to the DDS.
                System.out.println("skipping ApiD "+hex.n12(ApID));
            }
        } // while
	}
        catch ( IOException e ) {
	    System.out.println("I/O err -- " + e.getMessage());
	    System.exit(1);
        }
        
        try {
            // Close runs only after every packet has been read; because a failed close exits, the
            // signals below are sent only after a successful close.
            ddsw.close();
        }
        catch( IOException e2 ) {
            System.out.println("IOEx on close - "+e2.getMessage());
            System.exit(1);
        }
        
        System.out.println("DDS "+DDSfname+" successfully written");
        if( imgdata ) signal.send_signal( 0x201d );
        if( aurdata ) signal.send_signal( 0x2021 );
        if( sprdata ) signal.send_signal( 0x2022 );
        if( spfdata ) signal.send_signal( 0x201e );
        if( spsdata ) signal.send_signal( 0x201f );
        if( apdata )  signal.send_signal( 0x2020 );
    } // main
    
    /**
     * Lists five ApIDs that assembleData lets pass between data packets. Each is also in main's
     * single-packet list, but packets skipped inside assembleData are not written to the DDS.
     */
    static boolean housekeeping( int ApiD ) {
	if( ApiD == 0x71C ) return true;
	if( ApiD == 0x71D ) return true;  // science
	if( ApiD == 0x703 ) return true;
	if( ApiD == 0x705 ) return true;
	if( ApiD == 0x71E ) return true;
	return false;
    }
    
    /**
     * Reads (nOI+1017)/1018 packets of ApiD into compressed_data, so nOI=2500 gives 3517/1018 = 3
     * packets, and XORs each copied word into data_checksum. It returns false on a foreign ApID, a
     * sequence gap or a bad length, leaving that packet in pr; end of file throws instead.
     */
    static boolean assembleData( int ApiD ) throws IOException {
	int nextByte = 0;
	int expectedSeq = 0;
	int nPkts = 0;
	nPkts = ( nOI + 1017 ) / 1018;
	data_checksum = 0;
	while ( true ) {
	    boolean pktok = pr.readPacket();
	    if( !pktok )
		throw new IOException( "premature EOF reading data packets" );
	    if( housekeeping( pr.ApID ) ) continue;
	    if( pr.ApID != ApiD ) {
		System.out.println("instead of data ApID="+hex.n12(ApiD)+", found "+hex.n12(pr.ApID) );
		return false;
	    }
	    // Sequence numbers at offset 10 must run 0, 1, 2 and so on from the first data packet; the
	    // word count sits at offset 12 and the payload words start at 14.
	    int seq = isual.cvb( pr.data_array, 10, 2 );
	    if( expectedSeq != seq ) {
		need_to_read = false;   // ensure that we read this packet again
		System.out.println( "data ApID="+hex.n12(ApiD) +"-- sequence err -- was="+
				    seq+" expected="+expectedSeq );
		return false;
	    }
	    expectedSeq += 1;
	    int nWords = isual.cvb( pr.data_array, 12, 2 );
	    int bytesToCopy = 4 * nWords;
	    // The copy is refused if nWords is negative or if its bytes would run past the end of
	    // compressed_data or past the packet payload after the 14-byte prefix.
	    if( nWords < 0 || bytesToCopy > compressed_data.length - nextByte ||
		bytesToCopy > pr.data_array.length - 14 ) {
		System.out.println( "data ApID="+hex.n12(ApiD) +"-- corrupt data length="+nWords );
		return false;
	    }
	    System.arraycopy( pr.data_array, 14, compressed_data, nextByte, bytesToCopy );
	    nextByte += bytesToCopy;
	    for ( int k=0; k<nWords; k++ ) {   // aggregate checksum
		int dataword = isual.cvb( pr.data_array, 14+4*k, 4 );
		data_checksum ^= dataword;
	    }
	    // The loop ends by packet count rather than word count, so a short last packet leaves
	    // nextByte below nOI*4.
	    nPkts -= 1;
	    if( nPkts == 0 ) break;
	}
	return true;
    }
    /**
     * Keeps n*4 within int range: the largest accepted value, Integer.MAX_VALUE/4 = 536870911,
     * times 4 is 2147483644.
     */
    private static boolean validWordCount( int n ) {
	return n > 0 && n <= Integer.MAX_VALUE / 4;
    }
    /**
     * Combines the four bytes ba[o] through ba[o+3] into one int, with ba[o] in the top eight
     * bits.
     */
    private static int cvw(byte[] ba, int o ) {
	return( (isual.bint( ba[o] ) << 24)|
		(isual.bint( ba[o+1] ) << 16)|
		(isual.bint( ba[o+2] ) << 8 )|
		(isual.bint( ba[o+3] ) ) );
    }
}
