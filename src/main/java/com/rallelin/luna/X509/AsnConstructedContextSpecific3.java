/*
 * Gives the shared context-specific wrapper tag 0xA3, and the base class handles all encoding and
 * decoding of the inner element.
 */
package com.rallelin.luna.X509;

public class AsnConstructedContextSpecific3 extends
        AsnConstructedContextSpecific {

    private static final byte[] AsnConstructedContextSpecific3Tag = { (byte) 0xA3 };

    /**
     * AsnBase.DecodePrimitiveTuple instantiates this no-arg form only to read its tag during the
     * subclass scan.
     */
    public AsnConstructedContextSpecific3() {
        mContents = null;
    }

    /**
     * Encodes at once, so the tag and value are set before the object is returned.
     */
    public AsnConstructedContextSpecific3(AsnBase contents) {
        mContents = contents;
        EncodeValue();
    }

    /**
     * Reached by reflection from DecodePrimitiveTuple once 0xA3 matches the found tag.
     */
    public AsnConstructedContextSpecific3(byte[] encodedValue,
            int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength);
    }

    public AsnConstructedContextSpecific3(byte[] encodedValue) {
        super(encodedValue, 0, encodedValue.length);
    }

    @Override
    public String toString() {
        return "AsnConstructedContextSpecific3";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnConstructedContextSpecific3Tag;
    }
}
