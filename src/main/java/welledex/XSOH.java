package welledex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Select packets of certain ApIDs from an LZ file and write them to
 * a separate output packet file.
 */

public class XSOH {

/**
 * Starts the application.
 * @param args an array of command-line arguments
 */
public static void main(String[] args) {
FileInputStream f;
FileOutputStream of;
String fstr;

	// With no argument the input is TM.lz; an argument is given without the .lz extension.
	if(args.length == 0)
		fstr = "TM";
	else	
		fstr = args[0];

	System.out.println("reading input packet file - "+fstr+".lz");
    try {
       f = new FileInputStream(fstr+".lz");
       // XSOH.lz is overwritten.
       of = new FileOutputStream("XSOH.lz");

      int i;
      byte head[] = new byte[6];
      while(true) {
        i = f.read(head,0,6);
        if(i == -1) break;
        int AP = isual.cvb(head,0,2);
        AP &= 0x7ff;
        
        // length - 1
        int len = 1 + isual.cvb(head,4,2);
        
        // The field holds length minus one, so 0 means one byte; an oversized length aborts the
        // whole copy through the catch below.
        if(len > 4095) {
          throw new IOException("length too big - "+len);
          }
          
        byte vec[] = new byte[len];
        // Packets of other ApIDs are still read in full so the next read lands on a header.
        f.read(vec,0,len);
        
        switch(AP) {
		case 0x703:
		case 0x705:
		case 0x709:
		case 0x718:
		case 0x71a:
		case 0x71b:
		case 0x71c:
		case 0x71d:
		case 0x71e:
		case 0x71f:
			// Selected packets are copied unchanged, header then data.
			of.write(head,0,6);
			of.write(vec,0,len);
			break;
		default: break;
		}
		
        
      }

      f.close();
      of.close();

      System.out.println("wrote output packet file - XSOH.lz");
      }
    catch(IOException e) {
        System.out.println("I/O exception - "+e.getMessage());
      }
      return;
    }     
}
