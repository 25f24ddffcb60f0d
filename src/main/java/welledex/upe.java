package welledex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//
// create .prc file for upload.exe 
// implements shift by 6 bytes and switch all bytes to positive form
//
class upe
{
   /**
    * Reads <name>.b and writes <name>.prc. It expects three arguments: name, revision and bank.
    * Fewer arguments print usage and exit with status 1.
    */
   public static void main( String[] cmd )
   {
     int i=0, n=0;
     byte[] dB;
     String prcFName;
     textFileW prc=null;
     // 
     if( cmd.length < 3 )
     {
        System.out.println( "Invoke:" );
        System.out.println( " Java -jar upload.jar filename revision bank" );
        System.out.println( "Example:" );
        System.out.println( " Java -jar upload.jar debhp 76 B2" );
        System.exit(1);
     }
     // determine the number of bytes to upload according to the program type
     int ulim = 16384;           // for current programs upload first 16 K bytes
     // Only the names debhp and debh upload 0x500 bytes. Every other name uploads 16384.
     if( cmd[0].equals("debhp") )
     {
        ulim = 0x500;            // same size as for debh
        System.out.println( "0x500 for debhp" );
     }
     else
     if( cmd[0].equals("debh") )
     {
        ulim = 0x500;            // upload first 0x500 bytes
        System.out.println( "0x500 for debh" );
     }

     // open binary file to upload
     File dof = new File( cmd[0]+".b" );
     if( !dof.exists() )
     {
       System.out.println( "can't access file - " + cmd[0]+".b" );
       System.exit(1);
     }
     // Revision and bank come from the second and third arguments. Both are later written into the
     // patch and into the check command.
     int revision = hex.decode( cmd[1],0,2 );
     int bank = hex.decode( cmd[2],0,2 );
     FileInputStream bfile = null;
     try
     { bfile = new FileInputStream( dof );
     }
     catch( IOException ex )
     { System.out.println( "IOEx on file input stream - " +  ex.getMessage() );
       System.exit( 1 );
     }
     // create .prc file
     prcFName = cmd[0]+".prc";
     prc = new textFileW(  );
     prc.open( prcFName );

     prc.putln( "CMD I_NOP" );

     prc.putln( "CMD I_BEGIN_DSP BANK=7 OFFSET=0" );
     String s = "CMD I_DSP ";     // setup identical part of the string
     // turn off echo
     prc.putln( "CMD I_ECHO_DISABLE" );     
     i=0;
     dB = new byte[6];
     int byte_cks = 0;            // reset byte level checksum
     int adr = 0x4000;            // set starting address
     int total_read = 0;
     try 
     { do
       { n = bfile.read( dB );
         // End of file stops the loop early, so a file shorter than ulim uploads only what it
         // holds.
         if( n == -1 ) 
            break;
         // if not 6 byte last block - add 0's to expand
         for( i=n; i<6; i++)
              dB[i] = 0;
         // output 6 bytes as hex string - from unsigned bytes to positive ints
         s = "CMD I_DSP " + " D=" + hex.DQ() + "0x";
         for( i=0; i<6; i++)
         { 
           // Convert to 0..255 so each byte prints as two hex digits.
           int n1 = bint(dB[i]);
           byte_cks ^= n1;  // build checksum
           s = s + hex.n8( n1 );   // convert to hex string and add to output string
         }
         prc.putln( s + hex.DQ() );
         // adr always advances by a full 6, padding included, while total_read counts only real
         // bytes. The loop ends once total_read reaches ulim, so it can overshoot: 0x500 = 1280
         // needs 214 blocks, which is 1284 bytes.
         adr += 6;        // advance address and total bytes counter
         total_read += n;
       }
       while( total_read < ulim );
       // restore echo
       prc.putln( "CMD I_ECHO_ENABLE" );
       // write patch with special data - prepare the patch
       dB[0] = (byte)revision;  // version
       // Length covered by the I_DSP lines, always a multiple of 6. For example, 1284 = 0x504
       // gives an upper byte of 5 and a lower byte of 4.
       int u = adr-0x4000;
       dB[1] = (byte)(u/256);   // /256 int = upper byte
       dB[2] = (byte)(u);       // lower byte
       dB[3] = (byte)(byte_cks);// checksum
       // Four patch bytes at 0x7FFC: revision, length high, length low, XOR checksum.
       s = "CMD I_PATCH4 BANK=7 ADDR=" + hex.e16(0x7FFC) + " D=" + hex.DQ() + "0x";
       for( i=0; i<4; i++)
       { 
         int n1 = bint(dB[i]);
         s = s + hex.n8( n1 );
       }
       s = s + hex.DQ();
       prc.putln( s );
       prc.putln( "CMD I_BEGIN_GROUP bank=4 offset=0" );
       // copy program to EEPROM bank
       prc.putln( "CMD I_TO_EEPROM FROMBANK=7 TOBANK=" + hex.e8(bank) );
       // check program bank and revision
       prc.putln( "CMD I_CHK BANK=" + hex.e8(bank) + " REV=" + hex.e8(revision) ); 
       prc.putln( "CMD I_END_GROUP" ); 
       prc.putln( "CMD I_XGROUP BANK=4 OFFSET=0" );
       prc.putln( "; Upload Complete!!!" );
       bfile.close();
       prc.close();
     }
     catch( IOException ex )
     { System.out.println( "IOEX - " + ex.getMessage() );
     }   
     catch( ArrayIndexOutOfBoundsException ex )
     { System.out.println( "Outofbounds i=" + i + " n=" + n );
       System.exit(1);
     }     
   }  
   /**
    * Maps a signed byte to 0..255. For example, -1 becomes 255 and 127 stays 127.
    */
   public static int bint( byte b )
   {
     int rc = b;
     if( rc < 0 )
       rc = 256 + rc;
     return rc;    
   }      
}
