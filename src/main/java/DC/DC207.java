package DC;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This wraps some of the functionality of the original style compressor
 * code with a more object like structure.
 */

public class DC207
{


    private int[] decodeTree  =  new int[8192]; /* make the tree this big */
    private int[] codeValues   =  new int[4096];
    long filelength = 0;
    private int[] codeLengths =  new int[4096];
    private String inputFileName;
    private String outputFileName;
    static final int IN_SZ = 12325;
    static final int OUT_SZ = 65536;
    private FileInputStream fin = null;
    private FileOutputStream fout = null;
    private char[] infile = new char[IN_SZ];
    private char[] outfile = new char[OUT_SZ];


    /**
     * Creates a decompressor that reads the given input file and
     * writes the given output file.
     */

    public DC207(String inputFileName, String outputFileName)
    {
        this.inputFileName = inputFileName;
        this.outputFileName = outputFileName;
    }

    /**
     * Reads the method marker at the start of the input file and
     * calls the matching decoder.
     */

    public void doDecompress() throws IOException
    {
        /* first figure out which method was used so that
              the correct routine is called. */

        /* open the file, get the first long, and then
           close it again */
        FileInputStream input = new FileInputStream(new File(inputFileName));
        long len =0;
        /* create a buffer */
        byte[] temp = new byte[4];
        /* read 4 bytes into the buffer */
        input.read(temp);
        /* turn them into a long */
        len = ByteArrayToLong(temp, 0, 4);
        /* close the input file */
        input.close();
        /* if it's 0 go to huffman decode */
        if (len == 0)
            doDeHuff();
            /* otherwise go to lzari*/
        else
            doDeLZAri();

    }
    /**
     * Decodes a Huffman coded input file into the output file.
     */

    public void doDeHuff() throws IOException
    {
        /* set up all of the temporary variables used for reading
          and decoding */
        int idx1, idx3 = 0, idx4 = 0;
        long bcount =0, c=-1,c1=-1, i1=-1,i2=-1,i3=-1;
        byte[] ibuf = new byte[4];
        byte[] obuf = new byte[2];
        byte[] buf = new byte[2];
        long ub1 = 0;
        /* open all of the i/o streams */
        File infile = new File(inputFileName);
        File outfile = new File(outputFileName);
        try (FileInputStream input = new FileInputStream(infile);
            FileOutputStream output = new FileOutputStream(outfile))
        {
            long len = 0;
            long cryptScheme = 0;
            /* get the lowest 32 bits */
            input.read(ibuf);
            cryptScheme = ByteArrayToLong(ibuf, 0, 4);
            /* be sure to track type */
            if (cryptScheme == 0)
            {
                /* get the length */
                input.read(ibuf);
                len = ByteArrayToLong(ibuf, 0, 4);
            }
            /* be sure not to lose track of case 2*/
            else if (cryptScheme == 1 || cryptScheme == 2)
            {
                /* read the length */
                input.read(ibuf);
                len = ByteArrayToLong(ibuf, 0, 4);
                /* read i1 */
                input.read(ibuf);
                i1 = ByteArrayToLong(ibuf, 0, 4);
                /* read i2 */
                input.read(ibuf);
                i2 = ByteArrayToLong(ibuf, 0, 4);
            }
            /*more loss of data tracking*/
            else if (cryptScheme == 3 || cryptScheme == 4)
            {
                /* read the length */
                input.read(ibuf);
                len = ByteArrayToLong(ibuf, 0, 4);
                /* read i3 */
                input.read(ibuf);
                i3 = ByteArrayToLong(ibuf, 0, 4);
                /* read idx3 */
                input.read(ibuf);
                idx3 = (int) ByteArrayToLong(ibuf, 0, 4) << 4;
                /* read i2 */
                input.read(ibuf);
                i2 = ByteArrayToLong(ibuf, 0, 4);
            }
            /* more loss of data tracking */
            else
            {
                /* read length */
                input.read(ibuf);
                len = ByteArrayToLong(ibuf, 0, 4);
                /* read i3 */
                input.read(ibuf);
                i3 = ByteArrayToLong(ibuf, 0, 4);
                /* read c */
                input.read(ibuf);
                c = ByteArrayToLong(ibuf, 0, 4);
                /* read c1 */
                input.read(ibuf);
                c1 = ByteArrayToLong(ibuf, 0, 4);
                /* read idx3 */
                input.read(ibuf);
                idx3 = (int) ByteArrayToLong(ibuf, 0, 4) << 4;
                /* read idx4 */
                input.read(ibuf);
                idx4 = (int) ByteArrayToLong(ibuf, 0, 4) << 4;
                /* read i2 */
                input.read(ibuf);
                i2 = ByteArrayToLong(ibuf, 0, 4);
            }
            System.out.println("len=" + len);
            /* change length into words*/

            filelength = len * 2;
            long filelen = infile.length();
            System.out.println("len=" + filelen);

            /* read in the 4096 code values*/
            for (int group = 0, j=0; group < 1024; group++)
            {
                /* read in a long of data from the file*/
                input.read(ibuf);
                /* convert it to a long */
                ub1 = ByteArrayToLong(ibuf, 0, 4);
                /* break it down */
                codeValues[j] = (int) (ub1 & 0xFFFFFFL);
                codeValues[j+1] = (int) (ub1 >>24);
                /* read another long */
                input.read(ibuf);
                ub1 = ByteArrayToLong(ibuf, 0, 4);
                /* break it down */
                codeValues[j+1] = ((int)(codeValues[j+1] | ((ub1 & 0xFFFFL) << 8)));
                codeValues[j+2] = (int)(ub1 >>16);
                /* read another long */
                input.read(ibuf);
                ub1 = ByteArrayToLong(ibuf, 0, 4);
                /* break it down */
                codeValues[j+2] = ((int)(codeValues[j+2] | ((ub1 &0xFF) << 16)));
                codeValues[j+3] = (int) (ub1 >>8);
                /* increment the counter */
                j=j+4;
            }
            /* read in the 4096 code lengths */
            for (int group=0, j=0; group < 512; group++)
            {
                /* read a long */
                input.read(ibuf);
                ub1 = ByteArrayToLong(ibuf, 0, 4);
                /* break it down */
                codeLengths[j] = (int) (ub1 & 0xFFFL);
                codeLengths[j+1] = (int) ((ub1 & 0xFFF000)>>12);
                codeLengths[j+2] = (int)(ub1 >> 24);
                /* read another long */
                input.read(ibuf);
                ub1 = ByteArrayToLong(ibuf, 0, 4);
                codeLengths[j+2] = ((int) (codeLengths[j+2] | ((ub1 &0xF) << 8)));
                codeLengths[j+3] = ((int) ((ub1 &0xFFF0)>> 4));
                codeLengths[j+4] = ((int) ((ub1 &0xFFF0000)>> 16));
                codeLengths[j+5] = ((int) (ub1 >> 28));
                /* read another long */
                input.read(ibuf);
                ub1 = ByteArrayToLong(ibuf, 0, 4);
                codeLengths[j+5] = ((int) (codeLengths[j+5] | ((ub1 & 0xFF) << 4)));
                codeLengths[j+6] = ((int)((ub1 & 0xFFF00)>> 8));
                codeLengths[j+7] = ((int) (ub1 >> 20));
                /* increment counter */
                j+=8;
            }
            /* we have the lengths and values now build tree */
            buildTree();

            System.out.println("endof building tree");

            /* set up while-loop variables */
            idx1 =1;
            bcount = 0;
            int bit=0;
            /* decode the input file*/
            int twoChars;
            /* while we have not processed the whole file */
            while (bcount < filelength)
            {
                /* read in the input buffer*/
                if (input.read(ibuf) < 0)
                    break;
                /* extract the 12 bit code */
                twoChars = (int) ByteArrayToLong(ibuf, 0, 2);
                for (bit=11; bit>=0; bit--)
                {
                    /* grab the next bit */
                    idx1 = ((idx1<<1) & 0xFFFF) + ((twoChars>>bit)&1);
                    /* look up that node in the tree */
                    if (decodeTree[idx1] <= 0)
                    {
                        /* output the character */
                        output.write(IntToByteArray(-decodeTree[idx1]));
                        bcount++;
                        if (bcount == filelength)
                        {
                            bit=0;
                        }
                        else
                        {
                            /* reset the index */
                            idx1 = 1;
                        }
                    }
                    else
                        idx1 = decodeTree[idx1];

                }
                /* stop when the last code ended in the first 12 bits */
                if (bcount == filelength)
                    break;
                /* grab the next 12 bits */
                twoChars = (int) ByteArrayToLong(ibuf, 2, 2);
                for (bit=11; bit>=0; bit--)
                {
                    /* grab the next bit */
                    idx1 = ((idx1<<1) & 0xFFFF) + ((twoChars>>bit)&1);
                    /* look up that node in the tree */
                    if (decodeTree[idx1] <= 0)
                    {
                        /* output the character */
                        output.write(IntToByteArray(-decodeTree[idx1]));
                        /* increment the counter */
                        bcount++;
                        if (bcount == filelength)
                        {
                            bit=0;
                        }
                        else
                        {
                            /* reset the index */
                            idx1 = 1;
                        }
                    }
                    else
                        idx1 = decodeTree[idx1];

                }


            }
            /* flush the output stream */
            output.flush();
            /* we are done decoding */
            output.close();
            input.close();
            System.out.println("Reach original file length..."+ filelength + " words");

            if (cryptScheme == 5)
            {
                // execute all the instructions recorded in preceding record
                RandomAccessFile rafile = new RandomAccessFile(outputFileName, "rw");
                if (isWordInFile(rafile, i3))
                {
                    rafile.seek(i3*2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|64);
                    rafile.seek(i3*2);
                    rafile.write(buf);
                }

                if (isWordInFile(rafile, i2))
                {
                    rafile.seek(i2*2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|128);
                    rafile.seek(i2*2);
                    rafile.write(buf);
                }


                for (idx1=0; idx1 < c && idx1*2<filelength && isWordInFile(rafile, idx1); idx1++)
                {
                    rafile.seek(idx1*2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|idx3);
                    rafile.seek(idx1*2);
                    rafile.write(buf);
                }

                for (; idx1 <= c1 && idx1*2<filelength && isWordInFile(rafile, idx1); idx1++)
                {
                    rafile.seek(idx1*2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|idx4);
                    rafile.seek(idx1*2);
                    rafile.write(buf);
                }

                for (; idx1 < filelength && idx1*2 < filelength && isWordInFile(rafile, idx1); idx1++)
                {
                    rafile.seek(idx1*2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|idx3);
                    rafile.seek(idx1*2);
                    rafile.write(buf);
                }
                rafile.close();
            }


            else if ((cryptScheme == 3) || (cryptScheme == 4))
            {
                RandomAccessFile rafile = new RandomAccessFile(outputFileName, "rw");
                if (isWordInFile(rafile, i3))
                {
                    rafile.seek(i3 * 2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|64);
                    rafile.seek(i3 * 2);
                    rafile.write(buf);
                }
                if (isWordInFile(rafile, i2))
                {
                    rafile.seek(i2 * 2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|128);
                    rafile.seek(i2*2);
                    rafile.write(buf);
                }
                for (int idx = 0; idx < filelength && idx * 2 < filelength && isWordInFile(rafile, idx); idx++)
                {
                    rafile.seek(idx * 2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|idx3);
                    rafile.seek(idx * 2);
                    rafile.write(buf);
                }
                rafile.close();
            }
            else if ((cryptScheme == 1) || (cryptScheme == 2))
            {
                RandomAccessFile rafile = new RandomAccessFile(outputFileName, "rw");
                if (isWordInFile(rafile, i1))
                {
                    rafile.seek(i1 * 2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|16);
                    rafile.seek(i1 * 2);
                    rafile.write(buf);
                }
                if (isWordInFile(rafile, i2))
                {
                    rafile.seek(i2 * 2);
                    rafile.read(buf);
                    buf[1] = (byte)(buf[1]|128);
                    rafile.seek(i2 * 2);
                    rafile.write(buf);
                }
                rafile.close();
            }
        }



    }

    /*
         * Here we adjust the input values and lengths to match what
         *  we really should have, namely a tree.
         */
    private void buildTree()
    {
        /* set up the temporary variables used in the loops */
        int idx1, idx2, idx3, idx4;
        idx2 = 1;
        idx3 = 0;
        idx4 = 1;
        /* set the top node */
        decodeTree[1] = 1;
        /* scan through all of the possible codes*/
        for (idx1=0; idx1 < 4096; idx1++)
        {
            /* if there is a real code here */
            if (codeLengths[idx1] != 0)
            {
                /* set the tree to work with */
                idx4 = 1;
                /* find were the code belongs */
                for (idx3=codeLengths[idx1]-1; idx3 > 0; idx3--)
                {
                    /* follow the branch for the next bit of the code */
                    idx4 = ((decodeTree[idx4]<<1)&0xFFFF) + ((codeValues[idx1]>>idx3)&1);
                    /* if the slot is not in use */
                    if (decodeTree[idx4] == 0)
                    {
                        decodeTree[idx4] = ++idx2;
                    }
                }
                /* put the character in the tree*/
                decodeTree[((decodeTree[idx4]<<1)&0xFFFF)+(codeValues[idx1]&1)] = -idx1;
            }
        }
    }

    /**
     * Tells whether the two byte word at the given word index lies
     * inside the current contents of the file.
     */

    private boolean isWordInFile(RandomAccessFile file, long word) throws IOException
    {
        return word >= 0 && word * 2 + 2 <= file.length();
    }

    /**
     * A utility method to convert a couple of bytes into a long.
     */

    private long ByteArrayToLong(byte[] buffer, int start, int numBytes)
    {
        /* make sure the buffer is big enough */
        if ((start+numBytes) > buffer.length)
            return -1;
        System.out.println("len=" + numBytes);
        /* set up the temporary variables */
        long wordValue =0;
        int tempValue =0;
        long shifter =1;
        /* decode the bytes as if they were base 256 */
        for (int index = 0; index < numBytes; index++)
        {
            tempValue = buffer[start + index];
            if (tempValue < 0)
                tempValue = tempValue + 256;
            /* split that into a long value */
            wordValue += (tempValue * shifter);
            shifter *= 256;
        }
        return wordValue;
    }

    /**
     * Another nice useful utility method to convert an int
     * (which is generally all that comes out of the 12 bits used to
     * encode the input data) to an array of bytes.
     */

    private byte[] IntToByteArray(int value)
    {
        byte[] b = new byte[2];
        /* grab the first bytes ignoring overflow */
        b[0] = (byte) (value & 0xff);
        /* shift the second bytes to the right */
        b[1] = (byte) (value >> 8);
        /* return the array */
        return b;
    }

    /**
     * Decodes an LZARI compressed input file into the output file.
     */

    public void doDeLZAri() throws IOException
    {
        fin = new FileInputStream(inputFileName);
        fout = new FileOutputStream(outputFileName);
        textsize = 0;
        fd2 = 0;
        mask = 0;
        int i;
        int  c;
        int  r;

        for (i = 0; i < 4; i++)
        {
            c = fin.read();
            if (c < 0)
                throw new EOFException("input ends in its length");
            textsize = textsize + (c << i * 8);
        }
        System.out.println("textsize=" + textsize);

        StartDecode();				/* decoder's initialization */
        StartModel();
        for (i = 0; i < N - F; i++) text_buf[i] = ' ';
        r = N - F;
        long count1 = 0;
        while (count1 < textsize)
        {
            c = DecodeChar();
            if (c < 256)
            {
                pc(c);
                text_buf[r++] = c;
                r &= (N - 1);
                count1++;
            } else
            {
                i = (r - DecodePosition() - 1) & (N - 1);
                int j = c - 255 + THRESHOLD;

                for (int k = 0; k < j; k++)
                {
                    c = text_buf[(i + k) & (N - 1)];
                    pc(c);
                    text_buf[r++] = c;
                    r &= (N - 1);
                    count1++;
                }
            }
            if (count1 > printcount)
            {
                System.out.println("count=" + count1);
                printcount += 1024;
            }
        }
        System.out.println("COUNT=" + count1);
        fin.close();
        fout.flush();
        fout.close();
    }
    /* ------private methods----- */

    /***** LZARI DECODING *******/
    private void StartDecode() throws IOException
    {
        int i;

        for (i = 0; i < M + 2; i++)
            value = 2 * value + GetBit();
    }

    private void StartModel()
    {
        int ch, sym, i;

        sym_cum[N_CHAR] = 0;
        for (sym = N_CHAR; sym >= 1; sym--)
        {
            ch = sym - 1;
            char_to_sym[ch] = sym;
            sym_to_char[sym] = ch;
            sym_freq[sym] = 1;
            sym_cum[sym - 1] = sym_cum[sym] + sym_freq[sym];
        }
        sym_freq[0] = 0;			/* sentinel (!= sym_freq[1]) */
        position_cum[N] = 0;
        for (i = N; i >= 1; i--)
            position_cum[i - 1] = position_cum[i] + 10000 / (i + 200);
        /* empirical distribution function (quite tentative) */
    }
    private int DecodeChar() throws IOException
    {
        int ch;
        int sym;
        long range;
        sym = 1;
        range = (high - low);
        sym = BinarySearchSym((int) (((value - low + 1) * sym_cum[0] - 1) / range));
        high = low + (range * sym_cum[sym - 1]) / sym_cum[0];
        low += (range * sym_cum[sym]) / sym_cum[0];
        for (; ; )
        {
            if (low >= Q2)
            {
                value -= Q2;
                low -= Q2;
                high -= Q2;
            } else if (low >= Q1 && high <= Q3)
            {
                value -= Q1;
                low -= Q1;
                high -= Q1;
            } else if (high > Q2)
            {
                ch = sym_to_char[sym];
                UpdateModel(sym);
                return ch;
            }
            low += low;
            high += high;
            value = 2 * value + GetBit();
        }
    }

    private int DecodePosition() throws IOException
    {
        long range = high - low;
        int i = BinarySearchPos((int)(((value - low + 1) * position_cum[0] - 1) / range));
        high = low + (range * position_cum[i]) / position_cum[0];
        low += (range * position_cum[i + 1]) / position_cum[0];
        for (; ; )
        {
            if (low >= Q2)
            {
                value -= Q2;
                low -= Q2;
                high -= Q2;
            } else if (low >= Q1 && high <= Q3)
            {
                value -= Q1;
                low -= Q1;
                high -= Q1;
            } else if (high > Q2)
            {
                return i;
            }
            low += low;
            high += high;
            value = 2 * value + GetBit();
        }
    }

    /**
     * There are two input and output streams for this section
     * so this is mapped different from the original code for
     * reading and writing.
     */

    private int pc(int c) throws IOException
    {
        fout.write(c);
        fd1++;
        if (fd1 > 65536)
            return(-1);
        else
            return (0);
    }

    /*
         * Reads the next bit of the input, fetching a new byte
         * once all bits of the current one are used.
         */
    private int GetBit() throws IOException
    {
        if (((mask >>= 1) == 0))
        {
            buffer = gchar();
            mask = 128;
        }
        return ((buffer & mask)==0) ? 0 : 1;
    }

    /*
         * This is also now going to be different because we have to go
         * through fin.read()
         */
    private char gchar() throws IOException
    {
        char c = (char) fin.read();
        fd2++;
        return c;
    }

    /* Just the reverse of BinarySearchSym(). */
    private int BinarySearchPos(int cumFreq)
    {
        int i, j, k;
        i = 1; j = N;
        while (i < j)
        {
            k = (i + j) / 2;
            if (position_cum[k] > cumFreq)
                i = k + 1;
            else
                j = k;
        }
        return i - 1;
    }

    private int BinarySearchSym(int cumFreq)
    {
        int i, j, k;
        i = 1;
        j = N_CHAR;
        while (i < j)
        {
            k = (i + j) / 2;
            if (sym_cum[k] > cumFreq)
                i = k + 1;
            else
                j = k;
        }
        return i;
    }

    /*
     * Update tree for i'th symbol (tentative...)
     */
    void UpdateModel(int sym)
    {
        int i;
        int c;
        int ch_i, ch_sym;

        if (sym_cum[0] >= MAX_CUM)
        {
            c = 0;
            for (i = N_CHAR; i > 0; i--)
            {
                sym_cum[i] = c;
                c += (sym_freq[i] = (sym_freq[i] + 1) >> 1);
            }
            sym_cum[0] = c;
        }
        for (i = sym; sym_freq[i] == sym_freq[i - 1]; i--) ;
        if (i < sym)
        {
            ch_i = sym_to_char[i];
            ch_sym = sym_to_char[sym];
            sym_to_char[i] = ch_sym;
            sym_to_char[sym] = ch_i;
            char_to_sym[ch_i] = sym;
            char_to_sym[ch_sym] = i;
        }
        sym_freq[i]++;
        while (--i >= 0)
            sym_cum[i]++;
    }
    /* ------end of private methods------- */


    /* ------ lzhuf constants and tables used to decode ------- */
    static final int N = 1<<12;     /* buffer size */
    static final int F  =   60; /* look ahead buffer size */
    static final int THRESHOLD  =   2;
    static int NIL = N;
    /* number of symbols: 256 characters plus one symbol per match length */
    static int N_CHAR = ((255) - (THRESHOLD) + 1 + (F));
    static int[] text_buf= new int[N+ (F) -1];
    /*ring buffer of size N, with extra F-1 bytes to facilitate string
    comparison */
    static int match_position,match_length;
    int[] lson = new int[N+1]; /* left children */
    int[] rson = new int[N + 256 + 1]; /* right children */
    int[] dad = new int[N+1]; /* parent of lson[] and rson[] (root of tree) */
    static long fd1, fd2;
    /* number of bytes written and number of bytes read */
    static int buffer, mask;
    static int printcount;		/* next count at which progress is printed */
    static int textsize;
    /*original file length (in this version, less than 2^32 bytes) */

// ------- arithmetic decoding ----------------
    long low = 0;
    long high = Q4;    /* high end of legal position range (exclusive) */
    long value;    /* current code value */
    int shifts;

    int[] char_to_sym = new int[DC207.N_CHAR];
    int[] sym_to_char = new int[DC207.N_CHAR + 1];
    int[] sym_freq = new int[DC207.N_CHAR + 1];
    int[] sym_cum = new int[DC207.N_CHAR + 1];
    int[] position_cum = new int[DC207.N + 1];

    static final int M    = 15;	/* number of bits of the code value */
    static int Q1      =      (1 << M);	/* first quarter of the interval */
    static int Q2      =      (2 * Q1);	/* middle point */
    static int Q3      =      (3 * Q1);	/* third quarter of the interval */
    static int Q4      =      (4 * Q1);	/* limit of legal range + 1 */
    static int    MAX_CUM = Q1 - 1;
    /* maximum cumulative frequency before the model is rescaled */



}
