package welledex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** 
 * A text file with procedure instructions will be written for every 
 * 4096 bytes of executable.
 *
 * Each data line is one I_DSP instruction.
 */

class eupload {

        /**
         * Maps a signed byte to 0..255, so -1 becomes 255.
         */
        public static int bint(byte b) {
                int i = b;
                if(i < 0) i += 256;
                return i;
        }


    

    public static void main (String[] args) {

    	byte buf[] = new byte[6];
    	FileInputStream inputStream = null;
    	// By default up to four files of 4096 bytes, 16384 in total; debhp and debh get one file
    	// capped at 0x500.
    	int ntimes = 4;
    	int nread = 0;
    	int n = 0;
    	int i = 0;
    	int maxbytes = 16384;
    	
    	if(args.length < 3) {
    		System.out.println("Invoke:");
    		System.out.println(" java -jar eupload.jar filename revision bank ");
    		System.out.println("Example:");
    		System.out.println(" java -jar eupload.jar isualff 77 B0");
    		System.exit(1);
    		}
    	// the name of the executable file MUST have the extension .b
    	
    	if(args[0].equals("debhp")) {
    		maxbytes = 0x500;
    	 	ntimes = 1;
    	 	System.out.println("0x500 for debhp");
    	 	}
    	else if (args[0].equals("debh")) {
    		maxbytes = 0x500;
    	 	ntimes = 1;
    	 	System.out.println("0x500 for debh");
    	 	}
    	// The argument names the executable without its .b extension.
    	String filestring = args[0]+".b";
    	    
    	File file = new File(filestring);
    	if(!file.exists())   {
    		System.out.println("can't access file - "+filestring);
    		System.exit(1);
    		}
    	
    	int revision = hex.decode(args[1],0,2);
    	int bank = hex.decode(args[2],0,2);

    	try{
    		inputStream = new FileInputStream(file);
    		}
    	catch(IOException ioex) {
            System.out.println("IOEx on file input stream - " + ioex.getMessage());
            System.exit(1);
    		}

    	int address = 0x4000;
    	String s = "CMD I_DSP ";
    	int checksum = 0;
    	int ntotal = 0;
    	int fin = 0;
    	
    	textFileW outputStream = new textFileW();
    	try{
        	for(int nf=0;nf<ntimes;nf++) {
        		n = 4096;
        		String 	dspfile = args[0]+(nf+1)+"_epc.prc";
        		System.out.println("outfilename="+dspfile);
    			outputStream.open(dspfile);
        		outputStream.putln("CMD I_NOP");
        		// OFFSET continues from the bytes already written, so each file picks up where the
        		// previous one ended.
        		outputStream.putln("CMD I_BEGIN_DSP BANK=7 OFFSET="+(address-0x4000));
        		outputStream.putln("CMD I_ECHO_DISABLE");        	
        		while(true) {
        			nread = inputStream.read(buf);
        			if(nread == -1)   {
        				fin = 1;
        				break;
        				}
    	
        			// s is the prefix to each I_DSP instruction, followed by data in hex
        			// fill buf to six bytes, if less
        			for(i=nread;i<6;i++) buf[i] = 0;
    	
        			// A short final read is zero-padded; the padding leaves the XOR checksum
        			// unchanged and is not counted in address.
        			String ln = s+" D="+hex.DQ()+"0x";
        			for(i=0;i<6;i++) {
        				int b = bint(buf[i]);
        				checksum ^= b;
        				ln += hex.n8(b);
        				}
        			outputStream.putln(ln+hex.DQ());
        			address += nread;
        			ntotal += nread;
        			// Limits are checked after whole 6-byte lines, so a file runs slightly over:
        			// 683 lines carry 4098 bytes, and the 0x500 cap stops at 1284.
        			if(ntotal >= maxbytes) break;
        			n -= nread;
        			if(n <= 0) break;
        			}
			if(fin != 0) break;
        		}
    		// The closing commands go only into the last file opened.
    		outputStream.putln("CMD I_ECHO_ENABLE");
    	// write revision, length and checksum to the last four bytes
    	// of memory bank 7, using I_PATCH4
    	buf[0] = (byte) revision;
    	// This is now the total bytes uploaded, stored high byte first: 5000 bytes gives 0x13 then
    	// 0x88.
    	address -= 0x4000;
    	buf[1] = (byte) (address/256);
    	buf[2] = (byte) address;
    	// An XOR of 0..255 values always fits in one byte.
    	buf[3] = (byte) checksum;
    	String s2 = "CMD I_PATCH4 BANK=7 ADDR=0x"+hex.n16(0x7ffc)+" D=0x";
    	
    	for(i=0;i<4;i++) {
    		int b = bint(buf[i]);
    		s2 += hex.n8(b);
    		}
    	outputStream.putln(s2);

    	outputStream.putln("CMD I_BEGIN_GROUP bank=4 offset=0");
    	// The bank from the third argument is the target for the copy and the check.
    	outputStream.putln("CMD I_TO_EEPROM FROMBANK=7 TOBANK=0x"+hex.n8(bank));
    	outputStream.putln("CMD I_CHK BANK=0x"+hex.n8(bank)+" REV=0x"+hex.n8(revision));
    	outputStream.putln("CMD I_END_GROUP");
    	outputStream.putln("CMD I_XGROUP BANK=4 OFFSET=0");
    	
    	// Command DONE
    	outputStream.putln("# Upload Complete!!!");
    	
    	inputStream.close();
    	outputStream.close();
    	}
    	catch(IOException ioex) {
            System.out.println("IOEX - " + ioex.getMessage());
    		}
    	catch(ArrayIndexOutOfBoundsException e) {
    		System.out.println("Outofbounds i="+i+" n="+nread);
            System.exit(1);
    		}
    	return ;
    	}
}
