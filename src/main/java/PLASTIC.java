/*
 * Builds one 272-byte packet (a fixed 16-byte header, the payload, and a checksum byte at index
 * 271) and writes it to a file. main passes an all-zero 256-byte payload and deletes any earlier
 * file first.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PLASTIC {
    private static byte[] makePacket(byte[] payload, int payloadLength) {
        byte[] outData = new byte[256+16];
          int total = 0;

            outData[0] = 0x16;
            outData[1] = 0x0b;
            outData[2] = 0;
            outData[3] = -64;
            outData[4] = 1;
            outData[5] = 5;

			
        for (int i=0; i<6; i++)		// set the unused bytes to zero
			outData[6+i] = 0;

            outData[12] = 0;

            outData[13] = 16;
            outData[14] = 21;
            outData[15] = 0;

			// A payload longer than 256 bytes overruns the buffer and throws; payload byte 255
			// lands at index 271, the checksum slot.
			for (int i=0; i<payloadLength; i++) {
				outData[16+i] = payload[i];
			}
	
			// calculate checksum 
			for (int i=0; i<16+256-1; i++)
				total = total + outData[i];
          

       
			outData[16+256-1] = (byte)(255-total);

			return(outData);
    }

    public static void main(String args[]) {
        byte[] someData = new byte[256];
		File outFile = new File("plasticscience.pkt");
		outFile.delete();
    
	     RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(outFile, "rw");
        } catch (FileNotFoundException ex) {
            System.out.println("filenotfound - " + ex.getMessage());
            System.exit(0);
        }

        try {
            raf.write(PLASTIC.makePacket(someData, someData.length), 0, 256+16);
            raf.close();
        } catch (IOException ex) {
            System.out.println("ioexception - " + ex.getMessage());
            
        }
    }
}
