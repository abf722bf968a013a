/*
 * Encodes a boolean as a one-byte value under tag 0x01, writing 0xFF for true and 0x00 for false;
 * decoding treats any nonzero byte as true.
 */
package com.rallelin.luna.X509;

public class AsnBoolean extends AsnBase {
    private static final byte[] AsnBooleanTag = { (byte) 0x01 };
    
    private boolean mBoolean;

    /**
     * Encodes false so that the no-arg instance, which AsnBase.DecodePrimitiveTuple creates to
     * read its tag, already holds a tag and a value.
     */
    public AsnBoolean() {
        mBoolean = false;
        EncodeValue();
    }
    
    public AsnBoolean(boolean b) {
        mBoolean = b;
        EncodeValue();
    }
    
    public AsnBoolean(byte[] encodedValue,int offset, int expectedLength) {
        super(encodedValue,offset,expectedLength,new AsnNull());
    }

    public AsnBoolean(byte[] encodedValue) {
        super(encodedValue,0,encodedValue.length,new AsnNull());
    }

    public boolean GetValue() {
        return mBoolean;
    }

    @Override
    public String toString() {
        return "AsnBoolean(" + mBoolean + ")";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnBooleanTag;
    }

    @Override
    protected void EncodeValue() {
        byte[] value = new byte[1];
        if (mBoolean)
            value[0] = (byte) 0xFF;
        else
            value[0] = (byte) 0x00;
        Initialize(value);
    }

    @Override
    protected void DecodeValue(byte[] v, AsnBase parameters) {
        // Any value length other than exactly one byte is rejected, and that includes an empty
        // value.
        if (v.length != 1) {
            throw new AsnDecodingException("Boolean value encoding too long");
        }
        if (v[0] == (byte) 0x00) {
            mBoolean = false;
        } else {
            mBoolean = true;
        }

    }
}
