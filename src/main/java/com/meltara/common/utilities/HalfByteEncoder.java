/*
 * Packs strings into a compact byte form and unpacks them again. The characters '0'-'9', '+', '-',
 * '~' and '|' are stored as 4-bit codes, two to a byte, and any other character is copied as a
 * single raw byte. encode and decode share the mode protocol: the code 15 switches from nibble
 * mode to raw mode, and the byte 255 switches back. main round-trips a sample record and prints
 * whether the decoded text equals the input.
 */
package com.meltara.common.utilities;

public class HalfByteEncoder
{
    public HalfByteEncoder()
    {}

    /**
     * Writes into pBuffer from pOffset and returns the number of bytes written; the caller must
     * size the buffer. For example, "12|A3" becomes 0x12, 0xEF, 0x41, 0xFF, 0x3F (five bytes): '|'
     * (14) pairs with the escape nibble 15, 'A' is raw, 0xFF resumes nibbles, and 3 is padded with
     * 15.
     */
    public int encode(String pString, byte[] pBuffer, int pOffset)
    {
        char[] lChars = pString.toCharArray();
        boolean lEncodeOn = true, lNewByte = true;
        int lCurrentInt = 0, lBufPtr = pOffset, lEncInt;

        for (int i = 0; i < lChars.length; i ++)
        {

            lEncInt = encodeInt(lChars[i]);
            if (lEncodeOn)
            {
                if (lNewByte)
                {
                    lCurrentInt = lEncInt;
                }
                else
                {
                    // The earlier code becomes the high nibble, and this code becomes the low one.
                    lCurrentInt = (lCurrentInt<<4) + lEncInt;
                    pBuffer[lBufPtr ++] = (byte) lCurrentInt;
                }

                lNewByte = ! lNewByte;
                // Code 15 is the escape itself, so it takes the next nibble slot, and the raw
                // character follows in its own byte.
                if (lEncInt == 15)
                {
                    if (! lNewByte)
                    {
                        // A lone escape nibble sits high and the low nibble is left 0; decode
                        // stops reading at the escape and never looks at it.
                        lCurrentInt = (lCurrentInt<<4);
                        pBuffer[lBufPtr ++] = (byte) lCurrentInt;
                    }
                    pBuffer[lBufPtr ++] = (byte) lChars[i];
                    lEncodeOn = false;
                    lNewByte = true;
                }
            }
            else
            {
                if (lEncInt == 15)
                {
                    pBuffer[lBufPtr ++] = (byte) lChars[i];
                }
                else
                {
                    // A 255 marker returns decode to nibble mode, and this character becomes a
                    // pending high nibble.
                    pBuffer[lBufPtr ++] = (byte)255;
                    lCurrentInt = lEncInt;
                    lEncodeOn =  true;
                    lNewByte = false;
                }
            }
        }

        // A dangling high nibble is padded with 15, so decode ends in raw mode and adds nothing.
        if (! lNewByte )
        {
            lCurrentInt = (lCurrentInt<<4)+15;
            pBuffer[lBufPtr ++] = (byte) lCurrentInt;
        }

        return lBufPtr - pOffset;
    }

    /**
     * Maps a character code to its 4-bit code, with 15 for anything that can't be packed.
     */
    private int encodeInt(int pInt)
    {
        if (pInt >= 48 && pInt <= 57) return pInt-48;
        else if (pInt == 43) return 11;
        else if (pInt == 45) return 12;
        else if (pInt == 126) return 13;
        else if (pInt == 124) return 14;
        else return 15;
    }

    /**
     * Reverses encodeInt; 255 tells decode that the nibble was the escape.
     */
    private int decodeInt(int pInt)
    {
        if (pInt >= 0 && pInt <= 9) return pInt+48;
        else if (pInt == 11) return 43;
        else if (pInt == 12) return 45;
        else if (pInt == 13) return 126;
        else if (pInt == 14) return 124;
        else if (pInt == 15) return 255;
        else return 255;
    }

    public String decode(byte[] pBytes, int pOffset, int pLength)
    {
        StringBuffer lBuffer = new StringBuffer();
        boolean lEncodeOn = true;
        char lChar;
        int lCharInt, lDecInt, lLength = pLength + pOffset;

        for (int i = pOffset; i < lLength; i ++)
        {
            lCharInt = pBytes[i];
            // Java bytes are signed, so this maps -128..-1 to 128..255 before the 255 marker test.
            if (lCharInt < 0) lCharInt += 256;
            lChar = (char) lCharInt;

            if (lEncodeOn)
            {
                lDecInt = decodeInt(lChar >> 4);
                if (lDecInt != 255)
                {
                    lBuffer.append((char) lDecInt);
                }
                else
                {
                    lEncodeOn = false;
                }
                // Once the high nibble is an escape, the low nibble is padding and is skipped.
                if (lEncodeOn)
                {
                    lDecInt = decodeInt(lChar & 15);
                    if (lDecInt != 255)
                    {
                        lBuffer.append((char) lDecInt);
                    }
                    else
                    {
                        lEncodeOn = false;
                    }
                }
            }
            else
            {
                if (lChar != 255)
                {
                    lBuffer.append(lChar);
                }
                else
                {
                    lEncodeOn = true;
                }

            }
        }

        return lBuffer.toString();
    }

    public static void main(String args[]) throws Exception
    {
        HalfByteEncoder lHalfByteEncoder = new HalfByteEncoder();

        String lTest = "01||1|1|1778|KSK|18250|50|919003803|+|524||89083|18118|||16097|14273|17340|17165|18500|17165|200|18250|1|11|18200|2|7|18150|1|50|18140|1|25|18130|1|150|18280|2|7|18285|1|40|18290|3|2|18300|2|25|18325|1|||||||||||||||||||||";

        byte[] lBuffer = new byte[1024];

        int lCount = lHalfByteEncoder.encode(lTest, lBuffer, 0);

        String lDecoded = lHalfByteEncoder.decode(lBuffer, 0, lCount);

        System.out.println(lTest);
        System.out.println(lDecoded);
        System.out.println(lTest.equals(lDecoded));
    }
}
