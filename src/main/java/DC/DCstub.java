/*
 * Copies the input file unchanged to the output in 1024-byte chunks and prints the byte count. On
 * an IOException it prints the message and exits with status 1.
 */
package DC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DCstub {
    private String inf;
    private String outf;
    public DCstub(String inf, String outf){
        this.inf = inf;
        this.outf = outf;
    }
    public void doDecompression(){
        int nbytes = 0;
        try{
            File inputf = new File(inf);
            File outputf = new File(outf);
            FileInputStream fis = new FileInputStream(inputf);
            // An existing output file is deleted before the output stream opens.
            if(outputf.exists()){
                outputf.delete();
            }
            FileOutputStream fos = new FileOutputStream(outputf);
            byte[] bytes = new byte[1024];
            int n = 0;
            while(-1!=(n=fis.read(bytes, 0, 1024))){
                fos.write(bytes, 0, n);
                nbytes += n;
            }
            fis.close();
            fos.close();
        }catch (IOException e){
            System.out.println("DCstub: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("nbytes="+nbytes);
    }
}
