/*
 * Represents a bit string as packed bytes plus a bit count, encoded as a leading spare-bit count
 * byte followed by the data bytes under tag 0x03. Building from bits or bytes packs the data,
 * clears unused trailing bits and calls EncodeValue to set the tag and value. Building from an
 * encoded buffer runs the inherited Decode, which checks the tag, calls DecodeValue to unpack and
 * then stores the raw value.
 */
package com.rallelin.luna.X509;

import com.rallelin.luna.LunaUtils;

public class AsnBitString extends AsnBase {
    private static final byte[] AsnBitStringTag = { (byte) 0x03 };
    
    /**
     * Bits are packed most significant first, so bit 0 is the 0x80 bit of byte 0.
     */
    protected byte[] mByteString;
    /**
     * Number of meaningful bits, which can be less than 8 times the byte count; neither field has
     * an initializer, so values DecodeValue sets during the superclass constructor survive.
     */
    protected int mLength;

    /**
     * AsnBase.DecodePrimitiveTuple creates an instance through this no-arg constructor only to
     * read SubclassTag.
     */
    public AsnBitString() {
        mByteString = null;
    }

    public AsnBitString(boolean[] b) {
        // convert bitstring to array of bytes, with the first bit numbered 0
        mByteString = new byte[(b.length + 7) / 8];
        mLength = b.length;
        for (int i = 0; i < mLength; i++) {
            if (b[i]) {
                int byteIndex = i / 8;
                byte bitmask = (byte) (1 << (7 - i % 8));
                mByteString[byteIndex] |= bitmask;
            }
        }
        ClearExtraBits();
        EncodeValue();
    }

    public AsnBitString(byte[] b, int length) {
        if (b == null) {
            mByteString = new byte[0];
            mLength = 0;
        } else {
            mByteString = b.clone();
            mLength = length;
            ClearExtraBits();
        }
        EncodeValue();
    }
    
    public AsnBitString(byte[] encodedValue,int offset, int expectedLength) {
        super(encodedValue,offset,expectedLength,new AsnNull());
    }

    public AsnBitString(byte[] encodedValue) {
        super(encodedValue,0,encodedValue.length,new AsnNull());
    }
    
    public AsnBitString(byte[] encodedValue, int offset, int expectedLength,
            AsnBase parameters) {
        super(encodedValue,offset,expectedLength,parameters);
    }
    
    public AsnBitString(byte[] encodedValue, AsnBase parameters) {
        super(encodedValue,0,encodedValue.length,parameters);
    }

    public byte[] GetByteString() {
        return mByteString.clone();
    }

    public boolean[] GetBitString() {
        boolean[] rv = new boolean[mLength];
        for (int i = 0; i < mLength; i++) {
            // calculate index of bit to read
            int byteIndex = i / 8;
            int bitIndex = i % 8;
            byte bitMask = (byte) (1 << (7 - bitIndex));

            rv[i] = (mByteString[byteIndex] & bitMask) != 0x00;
        }
        return rv;
    }

    @Override
    public String toString() {
        return "AsnBitString(length=" + mLength + ",value={"
                + LunaUtils.getHexString(mByteString,true) + "})";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnBitStringTag;
    }

    @Override
    protected void EncodeValue() {
        byte[] value;
        if ((mByteString == null) || (mByteString.length == 0)) {
            // An empty string encodes as the single byte 0x00, meaning zero spare bits and no
            // data.
            value = new byte[] { 0x00 };
        } else {
            value = new byte[mByteString.length + 1];
            value[0] = (byte) SpareBits(mLength);
            System.arraycopy(mByteString, 0, value, 1, mByteString.length);
        }
        Initialize(value);
    }

    @Override
    protected void DecodeValue(byte[] v, AsnBase parameters) {
        if (v == null) {
            mByteString = new byte[0];
        }
        else {
            if (v.length < 1) {
                throw new AsnDecodingException("Bit string encoding is empty");
            }
            // v[0] is a signed byte, so a count of 0x80 or more reads as negative and is rejected.
            int spareBits = v[0];
            if (spareBits < 0 || spareBits > 7 || (v.length == 1 && spareBits != 0)) {
                throw new AsnDecodingException("Invalid bit string spare-bit count: " + spareBits);
            }
            mByteString = new byte[v.length - 1];
            System.arraycopy(v, 1, mByteString, 0, v.length - 1);
            // the spare-bit count from the encoding is within 0..7 at this point
            mLength = ((8 * mByteString.length) - spareBits);
            ClearExtraBits();
        }
    }

    private int SpareBits(int length) {
        // Counts the unused bits in the last byte: 10 bits give (8-2)%8 = 6, and any multiple of 8
        // gives 0.
        return ((8 - (length % 8)) % 8);
    }

    // make sure the spare bits are clear
    private void ClearExtraBits() {
        if (mLength > 0) {
            int spareBits = SpareBits(mLength);
            // With 6 spare bits, 0xFF<<6 cut to a byte is 0xC0, which keeps only the top two bits
            // of the last byte.
            byte bitmask = (byte) (0xFF << spareBits);
            mByteString[mByteString.length - 1] &= bitmask;
        }
    }
}
