/*
 * Decodes a file packed with a prefix code of up to 4096 symbols into a file of 16-bit
 * little-endian words, then may set flag bits in some of those words. doDecompression reads a
 * header whose layout depends on the scheme, unpacks a table of 4096 24-bit codes into code and
 * 4096 12-bit lengths into codelen, and calls buildTree to turn them into the node array detree.
 * It then walks detree bit by bit over the rest of the input. The three arrays are instance state
 * shared by these steps, so buildTree must run after both tables are read and before decoding
 * starts.
 */
package DC;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DC206 {
	
	private String inputFileName;
	private String outputFileName;
	/**
	 * A node with id n keeps its children at indices 2n and 2n+1. A positive entry is the id of
	 * the next inner node; an entry of 0 or below ends a code and holds the negated symbol. Ids up
	 * to 4095 keep both children inside the 8192 slots.
	 */
	private int detree[]=new int[8192];
	/**
	 * Indexed by symbol; only the low codelen[symbol] bits count, read most significant first.
	 */
	private int code[]=new int[4096];	 
	/**
	 * Number of 16-bit words the decode loop writes before it stops; it is set to twice the header
	 * length.
	 */
	long filelength=0;
	/**
	 * Bit length of each symbol's code; 0 means the symbol has no code and buildTree skips it.
	 */
	private int codelen[]=new int[4096];

	public DC206(String inFileName, String outFileName) {
		inputFileName = inFileName;
		outputFileName = outFileName;
	}

	// decompresses the input file into the output file, one 16-bit word per decoded symbol
	public void doDecompression() throws IOException {
		// variable declaration
		long len_in_byte, cryptScheme, mask2, startAnot, numberOfBytes;
		int i;
		// variable declaration ends
		len_in_byte=0;
		cryptScheme=0; 
		mask2=0;
		startAnot=0;
		numberOfBytes=0;
		i=0;
		//
		long ExtraRange1A=-1;
		long ExtraRange1B=-1;

		long ExtRng1Mask=-1;
		long ExtRng2Mask=-1;
		byte[] bt=new byte[4];
		byte[] bt2=new byte[2];
		//
		long btl;
		long lconst1,lconst2,lconst3;
		lconst1=0xffffff;
		lconst2=0xffff;
		lconst3=0xff;
		File f=new File(inputFileName);
		File boutputFile = new File(outputFileName);
		FileOutputStream f2=null;
		FileInputStream fin=null;
		int dzlt;
		long correctLen=0;

		try{
			fin=new FileInputStream(f);
			f2= new FileOutputStream(boutputFile); 
			// read the first 4 bytes, the scheme of the header
			fin.read(bt);
			// Header fields are 4-byte little-endian unsigned values. Scheme 0 has only the
			// length; 1 and 2 add startAnot and numberOfBytes; 3 and 4 also add a mask; any other
			// value adds two range bounds and two masks.
			cryptScheme=byteArrayToLong(bt,0,4);
			if (cryptScheme==0){				    
				// read len in byte
				fin.read(bt);
				len_in_byte=byteArrayToLong(bt,0,4);
			}else if ((cryptScheme==1)||(cryptScheme==2)){
				// Read len_in_byte,startAnot,numberOfBytes
				fin.read(bt);
				len_in_byte=byteArrayToLong(bt,0,4);

				fin.read(bt);
				startAnot=byteArrayToLong(bt,0,4);

				fin.read(bt);
				numberOfBytes=byteArrayToLong(bt,0,4);
			}else if ((cryptScheme==3)|| (cryptScheme==4)){
				// Read len_in_byte,startAnot,mask2,numberOfBytes
				fin.read(bt);
				len_in_byte=byteArrayToLong(bt,0,4);

				fin.read(bt);
				startAnot=byteArrayToLong(bt,0,4);

				fin.read(bt);
				// Shifting by 4 places the mask's low nibble in bits 4-7 of the output high byte
				// once it is ORed in later; a header mask of 3 becomes 0x30.
				mask2=byteArrayToLong(bt,0,4) << 4;

				fin.read(bt);
				numberOfBytes=byteArrayToLong(bt,0,4);

			} else {
				// Read len_in_byte,startAnot,range bounds, 2x range mask,numberOfBytes

				fin.read(bt);
				len_in_byte=byteArrayToLong(bt,0,4);

				fin.read(bt);
				startAnot=byteArrayToLong(bt,0,4);

				fin.read(bt);
				ExtraRange1A=byteArrayToLong(bt,0,4);

				fin.read(bt);
				ExtraRange1B=byteArrayToLong(bt,0,4);

				fin.read(bt);
				ExtRng1Mask=byteArrayToLong(bt,0,4) << 4;

				fin.read(bt);
				ExtRng2Mask=byteArrayToLong(bt,0,4) << 4;

				fin.read(bt);
				numberOfBytes=byteArrayToLong(bt,0,4);

			}

			System.out.println("len="+len_in_byte);
			filelength=len_in_byte*2;

			correctLen=f.length();
			System.out.println("len="+correctLen);

			int num_words_d=1024;
			int lgn=0;
			// read the 4096 codes, 24 bits each, from the inputFile
			for (i=0; i<num_words_d; i++){
				fin.read(bt);
				btl=byteArrayToLong(bt, 0, 4);
				// code[lgn]=btl(24 bit)
				code[lgn]=(int)(btl&lconst1);
				code[lgn+1]=(int)(btl >> 24);
				fin.read(bt);
				btl=byteArrayToLong(bt, 0, 4);
				code[lgn+1]=code[lgn+1] | (int)((btl&lconst2) << 8);
				code[lgn+2]=(int)(btl >> 16);
				fin.read(bt);
				btl=byteArrayToLong(bt, 0, 4);
				code[lgn+2]=code[lgn+2] | (int)((btl&lconst3) << 16);
				code[lgn+3]=(int)(btl >> 8);
				lgn+=4;
			}
			// read the 4096 code lengths, 12 bits each
			num_words_d=512;
			dzlt=0;
			// The same packing with 12-bit fields: three words hold eight lengths. Fields 2 and 5
			// are split across words; field 2 takes the top 8 bits of the first word plus the low
			// 4 bits of the second.
			for (i=0; i<num_words_d; i++){
				fin.read(bt);
				btl=byteArrayToLong(bt, 0, 4);
				codelen[dzlt]=(int)(btl&0xfffl);
				codelen[dzlt+1]=(int)((btl&0xfff000l) >> 12);
				codelen[dzlt+2]=(int)(btl >> 24);
				fin.read(bt);
				btl=byteArrayToLong(bt, 0, 4);
				codelen[dzlt+2]=codelen[dzlt+2] | (int)((btl&0xfl) << 8);
				codelen[dzlt+3]=(int)((btl&0xfff0l) >> 4);
				codelen[dzlt+4]=(int)((btl&0xfff0000l)>> 16);
				codelen[dzlt+5]=(int)(btl >> 28);
				fin.read(bt);
				btl=byteArrayToLong(bt, 0, 4);
				codelen[dzlt+5]=codelen[dzlt+5] | (int)((btl&0xffl) << 4);
				codelen[dzlt+6]=(int)((btl&0xfff00l)>> 8);
				codelen[dzlt+7]=(int)(btl >> 20);
				dzlt+=8;
			}
			// Takes the code and codelen arrays, creating a decoding tree in detree array
			buildTree();

			System.out.println("endof building tree");
			// The walk starts at the root, id 1. prevNode persists across chunks and words, so a
			// code may span a chunk boundary.
			int prevNode=1;
			int nextNode;
			long bytes_written=0;

			// each 4-byte word holds two 12-bit chunks of the bit stream
			for (int j=0; (bytes_written<filelength);j++){
				int c_edw;
				// If the input ends early, the output is closed and an EOFException is raised.
				if (fin.read(bt) < 0) {
					f2.close();
					throw new EOFException("input ends before " + filelength + " words");
				}
				// Only the low 12 bits of each 16-bit half are used, most significant first; the
				// upper 4 bits are ignored.
				c_edw=(int)byteArrayToLong(bt,0,2);

				for (int ii=11;ii>=0;ii--){
					// The next bit steps to child 2n or 2n+1. An entry of 0 or below is a leaf:
					// its negated value is written as a 2-byte symbol and the walk restarts at the
					// root. Otherwise the entry is the next node's id.
					prevNode=(prevNode<<1)&0xffff;
					nextNode=prevNode+((c_edw>>ii)&0x1);
					prevNode=nextNode;
					if ((detree[prevNode]<= 0)){
						byte[] b=intToByteArray(-detree[prevNode]);
						f2.write(b);
						bytes_written++;
						if (bytes_written==filelength)
							break;
						prevNode=1;
					}else{
						prevNode=detree[prevNode];
					}					
				}
				// The inner break only leaves the bit loop, so this check stops the second half of
				// the word from being decoded once filelength words are out.
				if (bytes_written==filelength)
					break;

				c_edw=(int)byteArrayToLong(bt,2,2);
				for (int ii=11;ii>=0;ii--){
					prevNode=((prevNode<<1)&0xffff);
					nextNode=prevNode+((c_edw>>ii)&0x1);
					prevNode=nextNode;
					if (detree[prevNode]<=0){
						byte[] b=intToByteArray(-detree[prevNode]);
						f2.write(b);
						bytes_written++;
						if (bytes_written==filelength)
							break;
						prevNode=1;
					}else{
						prevNode=detree[prevNode];
					}					
				}
			}
			// the data now have been decompressed and write into outputFile
			f2.flush();
			f2.close();
			System.out.println("Reach original file length..." + filelength + " words");
			// Flags go into the high byte of a stored word, which is bits 12-15, above the 12-bit
			// symbol. 64 sets bit 14 of word startAnot and 128 sets bit 15 of word numberOfBytes;
			// byte offsets are the word index times 2.
			if (cryptScheme==5){
				RandomAccessFile rf=new RandomAccessFile(outputFileName,"rw");
				rf.seek(startAnot*2);
				rf.read(bt2);
				bt2[1]=(byte)(bt2[1]|64);
				rf.seek(startAnot*2);
				rf.write(bt2);
				rf.seek(numberOfBytes*2);
				rf.read(bt2);
				bt2[1]=(byte)(bt2[1]|128);
				rf.seek(numberOfBytes*2);
				rf.write(bt2);
				int ij=0;

				// Words before ExtraRange1A get ExtRng1Mask, words up to and including
				// ExtraRange1B get ExtRng2Mask, and the rest get ExtRng1Mask again. The
				// ij*2<filelength bound limits every pass to word indices below len_in_byte.
				for (ij=0;(ij<ExtraRange1A)&&(ij*2<filelength);ij++){
					rf.seek(ij*2);
					rf.read(bt2);
					bt2[1]=(byte)(bt2[1]|ExtRng1Mask);
					rf.seek(ij*2);
					rf.write(bt2);
				}
				for (;(ij<=ExtraRange1B)&&(ij*2<filelength);ij++){
					rf.seek(ij*2);
					rf.read(bt2);
					bt2[1]=(byte)(bt2[1]|ExtRng2Mask);
					rf.seek(ij*2);
					rf.write(bt2);
				}
				for (;(ij<filelength)&&(ij*2<filelength);ij++){
					rf.seek(ij*2);
					rf.read(bt2);
					bt2[1]=(byte)(bt2[1]|ExtRng1Mask);
					rf.seek(ij*2);
					rf.write(bt2);
				}

				rf.close();

			}else if ((cryptScheme==3)||(cryptScheme==4)){
				RandomAccessFile rf=new RandomAccessFile(outputFileName,"rw");

				rf.seek(startAnot*2);
				rf.read(bt2);
				bt2[1]=(byte)(bt2[1]|64);
				rf.seek(startAnot*2);
				rf.write(bt2);
				rf.seek(numberOfBytes*2);
				rf.read(bt2);
				bt2[1]=(byte)(bt2[1]|128);
				rf.seek(numberOfBytes*2);
				rf.write(bt2);

				// Each word below index len_in_byte gets mask2 ORed into its top nibble.
				for (int ij=0;(ij<filelength)&&(ij*2<filelength);ij++){
					rf.seek(ij*2);
					rf.read(bt2);
					bt2[1]=(byte)(bt2[1]|mask2);
					rf.seek(ij*2);
					rf.write(bt2);
				}

				rf.close();
			} else if ((cryptScheme==1)||(cryptScheme==2)){
				RandomAccessFile rf=new RandomAccessFile(outputFileName,"rw");

				// Schemes 1 and 2 mark only the two words, using bit 12 (16) at startAnot and
				// applying no mask; scheme 0 gets no marks.
				rf.seek(startAnot*2);
				rf.read(bt2);
				bt2[1]=(byte)(bt2[1]|16);
				rf.seek(startAnot*2);
				rf.write(bt2);
				rf.seek(numberOfBytes*2);
				rf.read(bt2);
				bt2[1]=(byte)(bt2[1]|128);
				rf.seek(numberOfBytes*2);
				rf.write(bt2);
			}

		} finally {
			if (fin != null) fin.close();
			if (f2 != null) f2.close();
		}

	}
	/**
	 * Builds the decoding tree in the detree array from the code and codelen arrays
	 */
	private void buildTree() {  
		int a,b,c, ldnod;

		ldnod=1;
		detree[1]=1;
		a=0;
		b=0;
		c=0;
		// For each coded symbol, every bit but the last walks down from the root and creates a new
		// inner node id where a slot is empty. The last bit picks the leaf slot, which gets -a.
		for (a=0; a<4096; a++){
			if( codelen[a]!=0){
				b=1;
				// Example on an empty tree, code 0b101 of length 3: bit 1 gives slot 3 and node 2,
				// bit 0 gives slot 4 and node 3, and the final 1 gives slot 7 = -a.
				for(c=codelen[a]- 1; c>0; c--){
					b=(detree[b]<<1)& 0xffff;
					int j=(code[a]>>c) & 0x1;
					b=b+j;
					// A slot past 8191 ends the build, which leaves this symbol and all later
					// symbols out of the tree.
					if (b>=detree.length){
						return;
					}
					if (detree[b]==0){
						detree[b]=++ldnod;
					}
				}

				b=(detree[b]<<1)& 0xffff;
				b=b+(code[a]&0x1);
				if (b>=detree.length){
					return;
				}
				// Symbol 0 stores 0 here, the same value as an empty slot; the decoder reads both
				// as symbol 0.
				detree[b]= -a;
			}
		}   
	}


	/**
	 * Returns a long value from a byte array from "start" position to the specified "length"
	 */
	private long byteArrayToLong(byte[] b,int start,int length){
		// Little-endian unsigned: byte i is weighted by 256^i, so {0x34,0x12} gives 0x1234. The
		// method returns -1 when the range passes the array end.
		if(start +length>b.length) return -1;
		int tint=0;
		long retlong=0;
		long coeff=1;
		for(tint=0;tint<length;tint++){
			int k=b[start+tint];
			if(k<0) k+=256;
			retlong+=k*coeff;
			coeff*=256;
		}
		return retlong;
	}

	/**
	 * Transforms an integer into a byte array of length 2
	 */
	private byte[] intToByteArray(int i) {
		// Low byte first, matching the input order, so 0x0ABC becomes {0xBC,0x0A}; bits above 16
		// are dropped.
		byte[] b = new byte[2];
		b[0] = (byte) (i&255);
		b[1] = (byte) (i>>8);
		return b;
	}
}
