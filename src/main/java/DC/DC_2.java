/*
 * Decompresses a file in one of two formats, chosen by its first byte. One format stores a code
 * table in the file and decodes it, image by image, into big-endian 16-bit symbols. The other
 * combines a sliding-window match dictionary with adaptive arithmetic coding. doDecompression
 * reads the type byte and calls doDeHuff or doDeLZAri, and each of these reopens the input. The
 * table path fills code and codelen, builds detree with buildTree, then walks that tree bit by
 * bit; the arithmetic path shares low, high, value and the frequency tables among StartDecode,
 * StartModel, DecodeChar, DecodePosition and UpdateModel, moving bytes through getChar and putChar
 * in reversed four-byte groups.
 */
package DC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DC_2 {
    /**
     * Array-encoded decoding tree: slot 2*id+bit holds either a positive child node id or, when
     * zero or negative, a leaf whose symbol is the negated value; node id 1 is the root.
     */
    private int[] detree = new int[8192];
    /**
     * Per-symbol code bits (up to 24), paired with codelen below; a length of zero means the
     * symbol has no code and is left out of the tree.
     */
    private int[] code = new int[4096];
    long filelength = 0;
    private int[] codelen = new int[4096];
    private String inputFileName;
    private String outputFileName;
    /**
     * Input byte limit used by getChar; doDeLZAri overwrites it with four times a 16-bit header
     * field.
     */
    static int IN_SZ = 12325;
    
    static final int OUT_SZ = 64*1024; 
    private FileInputStream fin = null;
    private FileOutputStream fout = null;
    private char[] infile = new char[IN_SZ];
    private char[] outfile = new char[OUT_SZ];

/**
 * Arithmetic-coder interval bounds with M = 15: Q1 = 32768, Q2 = 65536, Q3 = 98304 and Q4 =
 * 131072; MAX_CUM = 32767 caps the frequency total before UpdateModel halves the counts.
 */
static final int M = 15;
static int  Q1 = (1 << M);
static int  Q2 = (2 * Q1);
static int  Q3 = (3 * Q1);
static int  Q4 = (4 * Q1);
static int  MAX_CUM = (Q1 - 1);

/**
 * N is the window size, a power of two so indexes wrap with & (N - 1), and F is the longest match;
 * N_CHAR counts 256 literals plus match lengths THRESHOLD+1..F, that is 254 + 60 = 314 symbols.
 */
static final int N	     = 4096;
static final int F 	     = 60;
static final int THRESHOLD   = 2;
static int  NIL = N;
static int  N_CHAR = (256 - THRESHOLD + F);
static char[] text_buf = new char[N+F-1];

static int match_position, match_length;
int[]  lson = new int[ N + 1];
int[]  rson = new int[ N + 257];
int[]  dad  = new int[ N + 1];

/**
 * These are static, so they are shared by every instance; doDeLZAri resets the cursors, counters
 * and mask before decoding.
 */
static long fd1 = 0, fd2 = 0;
static int buffer,mask = 0,printcount, textsize, bptr1,bptr2;
static byte[] outBuf =new byte[4];
static byte[] inBuf =new byte[4]; 

/**
 * Current coding interval [low, high) and the 17-bit window of input bits held in value.
 */
long  low = 0, high = Q4, value = 0;
int shifts = 0;

/**
 * Symbol indexes are kept in descending order of frequency, and these two arrays map between a
 * byte or length code and its current index; sym_cum[i] sums the frequencies above i, so
 * sym_cum[0] is the total.
 */
int[] char_to_sym = new int[N_CHAR];
int[] sym_to_char = new int[N_CHAR + 1];

long[] sym_freq = new long[N_CHAR + 1];
long[] sym_cum = new long[N_CHAR + 1];
long[] position_cum = new long[N + 1];

    public DC_2( String inputFileName, String outputFileName){
        this.inputFileName = inputFileName;
        this.outputFileName = outputFileName; 
    }
    /**
     * Only byte 0 of the first word selects the method: zero means the table format, any other
     * value the arithmetic one.
     */
    public void doDecompression()throws IOException {
        long typ=0;
        FileInputStream in=new FileInputStream(new File(inputFileName));
        byte[] block=new byte[4];           
        in.read(block);
        typ=ByteArrayToLong(block,0,1);
        System.out.println("typ="+typ);
        in.close();
		if(typ==0)doDeHuff();
		else doDeLZAri();
    }
    public void doDeHuff() throws IOException{
        long len=0,typ=0;
        int nimgs=8;
        int i;
        int first=1;
        long tmpLen=-1;
        long tmpLen2=-1;
        byte[] intbyte = new byte[4];
        byte[] shortbyte =new byte[2];
        File file=new File(inputFileName);
        File outputFile=new File(outputFileName);
        int pos;
        
        try(FileInputStream in =new FileInputStream(file);
            FileOutputStream out =new FileOutputStream(outputFile)){
            images:
            for(pos =1;pos<=nimgs;pos++){
       			// Tables are cleared for each image because each image carries its own code table.
       			for(i=0;i<4096;i++){code[i]=0;codelen[i]=0;}
       			for(i=0;i<8192;i++){detree[i]=0;}
                        int pointer=1;
            
            // The first header word gives the type in byte 3 and the image count in byte 2; the
            // next word is a big-endian length.
            if(first!=0){
                in.read(intbyte);
                typ=ByteArrayToLong(intbyte,3,1);
                nimgs=(int)ByteArrayToLong(intbyte,2,1);
                in.read(intbyte);
                len=ByteArrayToLong(intbyte,0,4);
                first=0;
                
                }else {
                    tmpLen=-1;
                    // skip ahead to the next image marker
                    do{
                        // Later images have no full header: words are skipped until the value
                        // 33536 appears, and end of file ends the whole images loop.
                        if(in.read(intbyte)<0)break images;
                        tmpLen=ByteArrayToLong(intbyte,0,4);
                    }while(tmpLen!=33536);
                }
            System.out.println("typ="+typ+"  nIMGs="+nimgs+"  len="+len);
            
            // Three more header words are read and ignored.
            in.read(intbyte);
            in.read(intbyte);
            in.read(intbyte);
            
            filelength=len*2;
            filelength*=nimgs;
            len=(file.length());
            System.out.println("len="+len);
            
            // 24-bit codes, four packed into three words
            int idx1=0; 
            // Each 96-bit group holds four 24-bit codes. Word 1 gives code 0 from bits 0-23 and
            // the low 8 bits of code 1, word 2 adds 16 bits to code 1 and starts code 2, and word
            // 3 completes code 2 and gives code 3 from bits 8-31. XOR acts as OR here because the
            // target bits are still zero; 1024 groups fill 4096 entries.
            for(i=0;i<1024;i++){
            	in.read(intbyte);
        		tmpLen=ByteArrayToLong(intbyte,0,4);
        		tmpLen2=(tmpLen& 0xffffffl);
        		code[idx1]=(int)(tmpLen2);
        		tmpLen2=(tmpLen>>24);
        		code[idx1+1]=(int)(tmpLen2);
        			
        		in.read(intbyte);
        		tmpLen=ByteArrayToLong(intbyte,0,4);
        		tmpLen2=(tmpLen& 0xffffl);
        		tmpLen2=(tmpLen2<<8);
        		code[idx1+1]^=(int)(tmpLen2);
        		tmpLen2=(tmpLen>>16);
        		code[idx1+2]=(int)(tmpLen2);
        		    
                in.read(intbyte);
		        tmpLen=ByteArrayToLong(intbyte,0,4);
		        tmpLen2=(tmpLen& 0xffl);
		        tmpLen2=(tmpLen2<<16);
		        code[idx1+2]^=(int)(tmpLen2);
		        tmpLen2=(tmpLen>>8);
		        code[idx1+3]=(int)(tmpLen2);
		        idx1+=4;
            }

            // 12-bit code lengths, eight packed into three words
            int idx=0; 
            // Each 96-bit group holds eight 12-bit lengths, and lengths 2 and 5 are split across
            // word boundaries as 8+4 and 4+8 bits; 512 groups give 4096 lengths.
            for(i=0;i<512;i++){
            	in.read(intbyte);
        		tmpLen=ByteArrayToLong(intbyte,0,4);
        		tmpLen2=(tmpLen& 0xfffl);
        		codelen[idx]=(int)(tmpLen2);
        		tmpLen2=((tmpLen& 0xfff000l)>>12);
        		codelen[idx+1]=(int)(tmpLen2);
        		tmpLen2=(tmpLen>>24);
        		codelen[idx+2]=(int)(tmpLen2);
        		
        		in.read(intbyte);
        		tmpLen=ByteArrayToLong(intbyte,0,4);
        		tmpLen2=(tmpLen& 0xfl);
        		tmpLen2=(tmpLen2<<8);
        		codelen[idx+2]^=(int)(tmpLen2);
        		tmpLen2=((tmpLen& 0xfff0l)>>4);
        		codelen[idx+3]=(int)(tmpLen2);
        		tmpLen2=((tmpLen& 0xfff0000l)>>16);
        		codelen[idx+4]=(int)(tmpLen2);
        		tmpLen2=(tmpLen>>28);
        		codelen[idx+5]=(int)(tmpLen2);
        		
                in.read(intbyte);
		        tmpLen=ByteArrayToLong(intbyte,0,4);
		        tmpLen2=(tmpLen& 0xffl);
		        tmpLen2=(tmpLen2<<4);
		        codelen[idx+5]^=(int)(tmpLen2);
		        tmpLen2=((tmpLen& 0xfff00l)>>8);
		        codelen[idx+6]=(int)(tmpLen2);
		        tmpLen2=(tmpLen>>20);
		        codelen[idx+7]=(int)(tmpLen2);
		        idx+=8;
            }

            buildTree();
           
                  // Each image decodes exactly 67072 symbols, and reaching that count stops the
                  // word loop even in the middle of a word.
                  int fileSize=67072;
                  boolean isEnd=false;
                  int count1=0;
                   
                  while(!isEnd){
                  if(in.read(intbyte)<0)break;
                  // Each input word carries two 12-bit chunks, the low 12 bits of bytes 2-3 first
                  // and then of bytes 0-1, each read most significant bit first; pointer is not
                  // reset between chunks, so a code may span them.
                  int shortTmp1 =(int)ByteArrayToLong(intbyte,2, 2);
                  for(i=11;i>=0;i--){
                      // Doubling a node id and adding the bit gives its child slot; a value of
                      // zero or below is a leaf, written high byte first, after which decoding
                      // restarts at the root.
                      pointer=(pointer<<1)&0xffff;
                      pointer+=(shortTmp1>>i)&1;
                      if (detree[pointer]<=0){
                          shortbyte=IntToByteArray(-detree[pointer]);
                          out.write(shortbyte[1]); out.write(shortbyte[0]);
                          count1++;
                          // Setting i to 0 ends the bit loop, and isEnd ends the word loop.
                          if(count1==fileSize){i=0;isEnd=true;}
                              else pointer=1;
                          }
                          else pointer=detree[pointer];
                      }                              
                  if(isEnd)break;
                  int shortTmp2 =(int)ByteArrayToLong(intbyte,0, 2);
                  for(i=11;i>=0;i--){
                      pointer=(pointer<<1)&0xffff;
                      pointer+=(shortTmp2>>i)&1;
                      if (detree[pointer]<=0){
                          shortbyte=IntToByteArray(-detree[pointer]);
                          out.write(shortbyte[1]); out.write(shortbyte[0]);
                          count1++;
                          if(count1==fileSize){i=0;isEnd=true;}
                          else pointer=1;
                      }
                      else pointer=detree[pointer];
                  }  
                  }             
            System.out.println("Xtrad");        
            }
            
            out.flush();  
            out.close();
        }
    }

    /**
     * Inserts each symbol that has a nonzero length by following its code from the most
     * significant bit, creating node ids on demand, then stores -i in the slot of the last bit.
     * For example, code 5 (binary 101) of length 3 reaches slot 3 (new node 2), then slot 4 (new
     * node 3), and stores -i in slot 7.
     */
    private void buildTree(){
	int i,pointer,k;int node_count=1;
	detree[1]=1;
	for(i=0;i<4096;i++)
   	if(codelen[i]!=0)//process the ith symbol 
   	{
            pointer=1;
            for(k=codelen[i]-1;k>0;k--)//and decompose it into 1-bit route codes
	    {
	    pointer=((detree[pointer]<<1)&0xffff)+((code[i]>>k)&1);
	    if(detree[pointer]==0)detree[pointer]=++node_count;
 	    }
  	detree[((detree[pointer]<<1)&0xffff)+(code[i]&1)]=-i;//leaf holds the negated symbol
  	}

    } 


    /**
     * Reads len bytes from pos as a big-endian unsigned number, taking each byte as 0..255, so
     * bytes 0x01 0x02 give 258; returns -1 when the range runs past the end of t.
     */
    private long ByteArrayToLong(byte[] t,int pos, int len) {
	long re=-1;
	int i,k=0;
	if(pos+len>t.length)return re;		
	long base=1;re=0;k=0;
	for (i=pos+len-1;i>=pos;i--){
	    k=t[i];
	    if (k<0) k=256+k;
	    re+=base*k;
	    base*=256;
	}	
	return re;
    }
    /**
     * Little-endian counterpart: the byte at pos is the least significant.
     */
    private long rByteArrayToLong(byte[] t,int pos, int len) {
	long re=-1;
	int i,k=0;
	if(pos+len>t.length)return re;		
	long base=1;re=0;k=0;
	for (i=pos;i<pos+len;i++){
	    k=t[i];
	    if (k<0) k=256+k;
	    re+=base*k;
	    base*=256;
	}	
	return re;
    }
    
    /**
     * Splits the low 16 bits of num into low byte then high byte; callers write index 1 first to
     * get big-endian output.
     */
    private byte[] IntToByteArray(int num){
	byte[] re=new byte[2];
	re[0]=(byte)(num&0xff);
	re[1]=(byte)(num>>8);
	return re;
    }
    

public void doDeLZAri() throws IOException{
bptr1=bptr2=0;
fd1=fd2=0;
byte[] intbyte=new byte[4];

fin = new FileInputStream(inputFileName);
fout = new FileOutputStream(outputFileName);

fin.read(intbyte);
int i;

for (i = 0; i < N_CHAR; i++)  char_to_sym[i]=0;

    for (i = 0; i < N_CHAR + 1; i++)  sym_to_char[i]=0;  

    for (i = 0; i < N_CHAR + 1; i++) sym_freq[i] = 0;

    for (i = 0; i < N_CHAR + 1; i++) sym_cum[i] = 0;

   
    for (i = 0; i < N + 1; i++)  position_cum[i] = 0;
   
    mask = 0;

    low=0; high=Q4; value=0; fd1=0;
 
int type;

    // Header word 0 gives the type in byte 0 and the input size in words in bytes 2-3; the fifth
    // word after it gives the output length in words, stored as words*4+1.
    type=(int)ByteArrayToLong(intbyte,0,1);
    IN_SZ=(int)ByteArrayToLong(intbyte,2,2);
    IN_SZ*=4;
    fin.read(intbyte);
    fin.read(intbyte);
    fin.read(intbyte);
    fin.read(intbyte);
    fin.read(intbyte);

    textsize=(int)ByteArrayToLong(intbyte,0,4);
    textsize=textsize*4+1;

int t,r,c,i2;
int k;
    System.out.println("textsize="+textsize+" type="+type);
StartDecode(); StartModel();
    // The window starts as N - F spaces, with writing from r = N - F, so back references made
    // before any output copy spaces.
    for (i = 0; i < N - F; i++){ text_buf[i] = ' '; }
    r = N - F; i=0;
    while (i < textsize) {
        c = DecodeChar();
        // Codes below 256 are literal bytes, and higher codes are match lengths code - 255 +
        // THRESHOLD, so 256 means 3 and 313 means 60.
        if (c < 256) {
            putChar(c);
        text_buf[r++] = (char) c;  r &= (N - 1);
            i+=1;        } 
        else {
            // A distance of 0 means the byte just written; copying one byte at a time lets a match
            // overlap the bytes it produces.
            i2 = r - DecodePosition() - 1;  
	    i2 &= (N - 1);  c = c - 255 + THRESHOLD;
           for (k = 0; k < c; k++) {    
           t = text_buf[(i2 + k) & (N - 1)];
           putChar(t);

               text_buf[r++] = (char) t;      r &= (N - 1);
               i+=1;
           } 
        }
       if (i > printcount) { System.out.println("count="+i);
       printcount+=1024;}
    }
    System.out.println("COUNT="+i);
    fin.close();
    fout.flush();  fout.close();
}

/**
 * Primes value with the first M + 2 = 17 bits, the same width as the interval up to Q4.
 */
private void StartDecode() throws IOException {  int i;
    for (i = 0; i < M + 2; i++) value = 2 * value + getBit(); }   

/**
 * Every symbol starts with frequency 1, so sym_cum[0] is 314, and sym_freq[0] = 0 stops
 * UpdateModel's search at index 0. Distance weights fall with distance, 10000 / (i + 200) being 49
 * for i = 1 and 2 for i = 4096, summed from the far end.
 */
private void StartModel(){
    int ch; 
    int sym, i;    
    sym_cum[ N_CHAR] = 0;  
    for (sym = N_CHAR; sym >= 1; sym--) {	
    ch = sym - 1;    char_to_sym[ch] = sym;        sym_to_char[sym] = ch;    
    sym_freq[ sym] = 1;        sym_cum[ sym - 1] = sym_cum[ sym] + sym_freq[ sym];    
    }    sym_freq[0] = 0;     /* sentinel (!) */
    position_cum[ N] = 0;    
    for (i = N; i >= 1; i--)       position_cum[ i - 1] = position_cum[ i] + 10000 / (i + 200);
    }
/**
 * Scales value's offset in the interval to the frequency total, finds the symbol whose cumulative
 * range holds it, and narrows [low, high) to that symbol's share. It then renormalises: it shifts
 * an interval lying wholly above Q2 or within Q1..Q3 down, doubles it and shifts in a new bit,
 * until the interval straddles Q2 without fitting the middle half.
 */
private int DecodeChar() throws IOException{
    int sym, ch;      
    long range;
    long span = high - low;
    long aaa=(value - low + 1) * sym_cum[ 0] - 1;
	if(aaa/(high - low)<0)range=-((value - low + 1) * sym_cum[ 0] - 1)/(high - low);
	else range=((value - low + 1) * sym_cum[ 0] - 1)/(high - low);// 32bit   
    sym = BinarySearchSym( range);
   // Higher indexes have smaller cumulative counts, so a symbol's share runs from sym_cum[sym] up
   // to sym_cum[sym - 1].
   high = low + span * sym_cum[ sym - 1] / sym_cum[ 0];      
    low += span * sym_cum[ sym] / sym_cum[ 0];    
    while (true) {       
        if (low >= Q2) {
          value -= Q2;    
	  low -= Q2;         high -= Q2;
      } else if ((low >= Q1) && (high <= Q3)) {            
          value -= Q1;            low -= Q1;            
	  high -= Q1;        
      } else if (high > Q2) break;        
      low += low;        high += high;
        value = 2 * value + getBit();    
    }
      ch = sym_to_char[ sym];    
    UpdateModel( sym);    
    return ch;
}

/**
 * Same steps as DecodeChar, but against the fixed position_cum table and with no model update.
 */
private int DecodePosition() throws IOException{
    long range;  long ccc;
    int position;    
    long span = high - low;
    ccc=(value - low + 1) * position_cum[ 0] - 1;
    
    if(ccc/(high - low)<0)range=-((value - low + 1) * position_cum[ 0] - 1)/(high - low);
	else range=((value - low + 1) * position_cum[ 0] - 1)/(high - low);// 32bit   
    position = BinarySearchPos( range);
    high = low + span * position_cum[ position] / position_cum[ 0];
    low += span * position_cum[ position + 1] / position_cum[ 0];    
    while (true) {          
        if (low >= Q2) {
          value -= Q2;  low -= Q2;   high -= Q2;
       } else if ((low >= Q1) && (high <= Q3)) {
        value -= Q1;    low -= Q1;
        high -= Q1;        
        } else if (high > Q2) break;
        low += low;  high += high;
        value = 2 * value + getBit();    
    }
    return position;
}
/**
 * Collects bytes in outBuf from index 3 downward, so each group of four is written reversed; a
 * full group is written when the next byte arrives, and only while fd1 has not passed textsize,
 * after which -1 is returned.
 */
private int putChar(int ch) throws IOException{
if(bptr1==4){
if(fd1<=textsize) fout.write(outBuf);
    fd1+=4;
    bptr1=0;    
    outBuf[3]=(byte)ch;
    }else{outBuf[3-bptr1]=(byte)ch;};
    bptr1+=1;
    if(fd1>textsize) return -1;
    else return 0;
}


private int getBit() throws IOException{
    /* right shift mask (divide by 2) */
    /* if mask is zero, then read in   */
    /* next character and reset mask to */
    /* 80 hex (10000000 binary) */
    /* apply mask to current buffer; */
    /* if result is nonzero, return 1, else 0 */

    mask >>= 1;
    if (mask == 0) {
         buffer = getChar();
         mask = 0x80;
    }
    return((buffer & mask) == 0)? 0 : 1;
}

/**
 * Reads four bytes at a time and hands them out from index 3 down, mirroring putChar. Once more
 * than IN_SZ bytes are counted it returns all ones, so getBit then yields only 1 bits.
 */
private char getChar() throws IOException{  char re;if(bptr2%4==0){
    fin.read(inBuf);
   
    bptr2=0;re= (char)inBuf[3];
    fd2+=4;
    }
    else{re= (char)inBuf[3-bptr2];
    }
   
    bptr2+=1;
    if(fd2>IN_SZ) return(char)((~0));
    else return re;
}


/**
 * position_cum falls as the index rises, so this finds the smallest i in 1..N with position_cum[i]
 * <= val; returning i - 1 gives the position p whose range [position_cum[p+1], position_cum[p])
 * holds val.
 */
private int BinarySearchPos(long val){
    int i, j, k;
     i = 1;  j = N;            /* binary search for      */    
      while (i < j) {        
	  k = (i + j) / 2;            /* val in position_cum */
          if (position_cum[k] > val)        i = k + 1;    
          else	  j = k;        
      }
      return i - 1;
}

/**
 * Finds the smallest index in 1..N_CHAR whose sym_cum is at or below val, which is the symbol
 * whose range holds val.
 */
private int BinarySearchSym(long val){
    int i, j, k;
     i = 1;
      j = N_CHAR;            /* binary search for      */    
      while (i < j) {        
	  k = (i + j) / 2;            /* val in sym_cum */
          if (sym_cum[k] > val)        i = k + 1;    
          
       else	  j = k;
        
       } 
           
      return i;
}

/**
 * When the total reaches MAX_CUM, every frequency is halved, rounding up so none becomes zero, and
 * the cumulative counts are rebuilt. The symbol then swaps mappings with the lowest index of equal
 * frequency, keeping frequencies in descending order, and only that index and the totals before it
 * gain one. For example, at the start, updating symbol 5 swaps it with index 1, giving sym_freq[1]
 * = 2 and sym_cum[0] = 315.
 */
void UpdateModel(int sym) {    
    int i, ex1,ex2;    
   
    if (sym_cum[ 0] >= MAX_CUM) {
        int c = 0;
        for (i = N_CHAR; i > 0; i--) {
            sym_cum[ i] = c;
            sym_freq[ i] = (sym_freq[ i] + 1) >> 1;
            c = (int) (c + sym_freq[ i]);        
             }
           sym_cum[ 0] = c;    }    
           for (i = sym; sym_freq[ i] == sym_freq[ i - 1]; i--) ;//!sym of the same freq    
           if (i < sym) {
               ex1=sym_to_char[ i];
               ex2=sym_to_char[ sym];
               sym_to_char[ i] = ex2;
               sym_to_char[ sym] = ex1;
               char_to_sym[ ex1] = sym;
               char_to_sym[ ex2] = i;    }    sym_freq[i] += 1;
    while (--i >= 0)  sym_cum[i] += 1;
}
        
        

}
