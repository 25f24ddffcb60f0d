/*
 * Reads every packet of base.lz (base from the first argument, default tm). For each science
 * packet with ApID 0x71D, it writes one line to cosmic.txt holding the packet's decoded time and
 * six 4-bit counter values taken from the words at offsets 196 and 198.
 */
package welledex;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class COSMIC {
private static NumberFormat nf =
            NumberFormat.getNumberInstance( Locale.US );
    /**
     * Formats n as a plain integer and adds one leading space when the text is not two characters
     * long, so 7 gives " 7" and 15 gives "15"; the pattern is reapplied to the shared static
     * format on every call.
     */
    private static String sho( int n ){
	String tmp;
	DecimalFormat nf2 = (DecimalFormat) nf;
	nf2.applyPattern( "#0" );
	tmp = nf2.format( n );
	if ( tmp.length() == 2 ) return tmp;
	tmp = " " + tmp;
	return tmp;
    }
    public static void main( String[] argv ) {
        String base;
        if( argv.length < 1 )
            base = "tm";
        else
            base = argv[0];
        String LZfname = base + ".lz";

        // open LZ file
        PacketReader pr = null;
        try {
        	pr = new PacketReader( LZfname );
        }
        catch ( IOException e ) {
        	System.out.println( "can't open LZ file -- " +LZfname );
        	System.exit(1);
        }
		textFileW cosmicfile = new textFileW();
		cosmicfile.open("cosmic.txt");
		cosmicfile.putln("Cosmic Ray Counters from "+LZfname);
        
        // read LZ file & pull out cosmic ray channels
        isual_time isuat = new isual_time();
        try {
            while ( pr.readPacket() ) {
            	if( pr.ApID==0x71D ){ // only look at science data
    				isuat.decode( pr.data_array, 0 );
            		// Each word carries three 4-bit counters in its low 12 bits, so word0 = 0x0A53
            		// gives cosA=3, cosB=5 and cosC=10; bits above the twelfth are dropped by the
            		// masks.
            		int word0 = isual.cvb( pr.data_array, 196, 2 );
            		int cosA = word0 & 0x000F;
            		int cosB = ( word0 >> 4 ) & 0x000F;
            		int cosC = ( word0 >> 8 ) & 0x000F;
            		int word1 = isual.cvb( pr.data_array, 198, 2 );
            		int cosD = word1 & 0x000F;
            		int cosE = ( word1 >> 4 ) & 0x000F;
            		int cosF = ( word1 >> 8 ) & 0x000F;
             		cosmicfile.putln(
             				isuat.display()+
             				" ch1="+sho(cosA)+
    						" ch2="+sho(cosB)+
    						" ch3="+sho(cosC)+
    						" ch4="+sho(cosD)+
    						" ch5="+sho(cosE)+
    						" ch6="+sho(cosF) );
           }
    	}
    }
	catch ( IOException e ) {
	    System.out.println( "IOEX -- " + e.getMessage() );
	    System.exit(1);
	}
    }
}
