package com.evremex.health.core.firmware;

/***********************************************************************
 * Decoder for ADPCM streams. This is a simplified IMA ADPCM with two
 * nibbles per byte of code, high nibble first.
 **********************************************************************/
public class AdpcmDecoder {
    /**
     * Per-code change to the step index, indexed by the low three nibble bits and repeated for the
     * sign bit. Large codes (4..7) climb the table fast and small ones back off by one.
     */
    public static final int[] indexTable=new int[]{
            -1,-1,-1,-1,2,4,6,8,
            -1,-1,-1,-1,2,4,6,8};

    public static final int[] stepTable=new int[]{
            7,8,9,10,11,12,13,14,16,17,19,21,23,25,28,31,34,37,41,45,50,55,60,66,
            73,80,88,97,107,118,130,143,157,173,190,209,230,253,279,307,337,371,
            408,449,494,544,598,658,724,796,876,963,1060,1166,1282,1411,1552,
            1707,1878,2066,2272,2499,2749,3024,3327,3660,4026,4428,4871,5358,5894,
            6484,7132,7845,8630,9493,10442,11487,12635,13899,15289,16818,18500,
            20350,22385,24623,27086,29794,32767};

    /**
     * Decoded sample carried between calls, always kept within 16-bit signed range.
     */
    int predictor; // returned sample
    /**
     * Stored already multiplied by 16, as the start of a row in diffTable, and kept within
     * 0..88<<4 (1408).
     */
    int tableOffset; // index into step table
    int nibble; // current ADPCM nibble
    int diff; // current ADPCM difference
    /**
     * 0 means the next nibble is the high nibble of a new byte; 1 means the low nibble of the
     * saved byte.
     */
    int nibbleToggle; // for split nibble
    int savedNibble;

    public int[] indexStep;
    public int[] diffTable;
    /***********************************************************************
     * Builds the index step and difference tables.
     **********************************************************************/
    public AdpcmDecoder(){
        reset(true);

        // Allocate new buffers
        indexStep=new int[16];
        // 89 step sizes times 16 codes. A row is reached by tableOffset and a column by the
        // nibble.
        diffTable=new int[89*16];

        // Compute the index and difference tables

        for(int i=0;i<16;i++) indexStep[i]=indexTable[i]<<4;

        for(int i=0;i<89;i++)
        {
            for(int nibble=0;nibble<16;nibble++)
            {
                int stepVal=stepTable[i];
                // Magnitude is step/8 + step*b2 + step/2*b1 + step/4*b0, with bit 3 as the sign.
                // Example: step 7, code 0x7 gives 0+7+3+1 = 11, and code 0xF gives -11.
                int diff=stepVal>>3;
                if((nibble & 4)!=0) diff+=stepVal;
                if((nibble & 2)!=0) diff+=stepVal>>1;
                if((nibble & 1)!=0) diff+=stepVal>>2;
                if((nibble & 8)!=0) diff=-diff;
                diffTable[i*16+nibble]=diff; // store table
            }
        }
    }

    public short[] decode(byte x){
        short[] r=new short[2];
        // Restore decoder state to local variables

        int _predictor=predictor;
        int _offset=tableOffset;         // already an index into the step table

        // Each call yields two samples. Starting with the toggle at 0, they are the high then low
        // nibble of x. Starting at 1, the first comes from the byte saved on the previous call.
        for(int i=0;i<2;i++){
            int v;
            if (nibbleToggle != 0) {
                // low nibble of the saved byte
                v = savedNibble;
            } else {
                // high nibble of a new byte
                savedNibble = x;
                // A negative byte sign-extends here, but the 0xF mask below keeps only the four
                // code bits.
                v = x >> 4;
            }
            nibble = v & 0xF;
            nibbleToggle = (nibbleToggle + 1) % 2;

            diff=diffTable[_offset+nibble];    // get ADPCM difference
            _offset+=indexStep[nibble];      // advance index
            if(_offset<0) _offset=0;
            // 88<<4 is the start of the last row, so diffTable[_offset+nibble] never passes index
            // 89*16-1.
            if(_offset>88<<4) _offset=88<<4;

            _predictor+=diff;

            if(_predictor>+32767) _predictor=+32767;
            else if(_predictor<-32768) _predictor=-32768;

            r[i] = (short)_predictor;
        }

        // Store decoder state persistently

        predictor=_predictor;
        tableOffset=_offset;

        return r;
    }

    /**
     * true makes the first decode use the saved byte (zero after reset) before reading x. false
     * starts on the high nibble of x.
     */
    public void reset(Boolean _startWithNibble){
        predictor=0;
        tableOffset=0;
        nibble=0;
        diff=0;
        savedNibble=0;
        if(_startWithNibble) nibbleToggle=1; else nibbleToggle=0;
    }

}
