/*
 * Supplies tag 0xA0 to the shared context-specific wrapper, which does all of the encoding and
 * decoding.
 */
package com.rallelin.luna.X509;

public class AsnConstructedContextSpecific0 extends
        AsnConstructedContextSpecific {

    private static final byte[] AsnConstructedContextSpecific0Tag = { (byte) 0xA0 };

    /**
     * AsnBase.DecodePrimitiveTuple creates an instance through this constructor only to compare
     * SubclassTag.
     */
    public AsnConstructedContextSpecific0() {
        mContents = null;
    }

    /**
     * Encodes right away, so getEncoded works as soon as construction finishes.
     */
    public AsnConstructedContextSpecific0(AsnBase contents) {
        mContents = contents;
        EncodeValue();
    }

    /**
     * DecodePrimitiveTuple calls this three-argument constructor by reflection after a tag match.
     */
    public AsnConstructedContextSpecific0(byte[] encodedValue, int offset,
            int expectedLength) {
        super(encodedValue, offset, expectedLength);
    }

    public AsnConstructedContextSpecific0(byte[] encodedValue) {
        super(encodedValue, 0, encodedValue.length);
    }

    @Override
    public String toString() {
        return "AsnConstructedContextSpecific0";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnConstructedContextSpecific0Tag;
    }

}
