/*
 * Merges packet files by calling packet_merge.go with two input names and an output name. Three
 * arguments give one merge. Four arguments merge the first two into temp.lz, then merge that with
 * the third. Any other count does nothing.
 */
package welledex;

import java.io.File;
import java.io.IOException;

public class combine {

private static void del(String s){
File f = new File(s);
        f.delete();      
}

private static void cr(String fname){
       // An IOException from createNewFile is ignored, as are failures of delete and renameTo in
       // the other helpers.
       File fin = null;
        try{
                fin = new File(fname);
                        fin.createNewFile();
                }
                catch(IOException ioerror){
                }

}

private static void ren(String s1,String s2){
File f1 = new File(s1);
File f2 = new File(s2);
        f1.renameTo(f2);      
}

	/**
	 * Starts the application.
	 * @param args an array of command-line arguments
	 */
	public static void main(String[] args) {
	packet_merge pm = new packet_merge();

	if(args.length == 3) {
		System.out.println("combining "+args[0]+" with "+args[1]+", writing "+args[2]);
		pm.go(args[0],args[1],args[2]);
		}
	else if(args.length == 4) {
		System.out.println("combining "+args[0]+" with "+args[1]+", writing temp");
		pm.go(args[0],args[1],"temp.lz");
		System.out.println("combining temp with "+args[2]+", writing "+args[3]);
		pm.go("temp.lz",args[2],args[3]);
		}
	}
}
