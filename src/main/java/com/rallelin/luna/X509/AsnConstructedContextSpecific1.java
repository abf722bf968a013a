/*
 * Gives the shared context-specific wrapper tag 0xA1, and the base class handles all encoding and
 * decoding of the inner element.
 */
package com.rallelin.luna.X509;

public class AsnConstructedContextSpecific1 extends
        AsnConstructedContextSpecific {

    private static final byte[] AsnConstructedContextSpecific1Tag = { (byte) 0xA1 };

    /**
     * AsnBase.DecodePrimitiveTuple instantiates this no-arg form only to read its tag during the
     * subclass scan.
     */
    public AsnConstructedContextSpecific1() {
        mContents = null;
    }

    /**
     * Encodes at once, so the tag and value are set before the object is returned.
     */
    public AsnConstructedContextSpecific1(AsnBase contents) {
        mContents = contents;
        EncodeValue();
    }

    /**
     * Reached by reflection from DecodePrimitiveTuple once 0xA1 matches the found tag.
     */
    public AsnConstructedContextSpecific1(byte[] encodedValue,
            int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength);
    }

    public AsnConstructedContextSpecific1(byte[] encodedValue) {
        super(encodedValue, 0, encodedValue.length);
    }

    @Override
    public String toString() {
        return "AsnConstructedContextSpecific1";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnConstructedContextSpecific1Tag;
    }
}
