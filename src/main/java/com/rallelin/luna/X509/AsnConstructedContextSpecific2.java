/*
 * Gives the shared context-specific wrapper tag 0xA2; AsnCmsSharedInfo uses it to wrap its
 * key-length octet string.
 */
package com.rallelin.luna.X509;

public class AsnConstructedContextSpecific2 extends
        AsnConstructedContextSpecific {

    private static final byte[] AsnConstructedContextSpecific2Tag = { (byte) 0xA2 };

    /**
     * AsnBase.DecodePrimitiveTuple instantiates this no-arg form only to read its tag during the
     * subclass scan.
     */
    public AsnConstructedContextSpecific2() {
        mContents = null;
    }

    /**
     * Encodes at once, so the tag and value are set before the object is returned.
     */
    public AsnConstructedContextSpecific2(AsnBase contents) {
        mContents = contents;
        EncodeValue();
    }

    /**
     * Reached by reflection from DecodePrimitiveTuple once 0xA2 matches the found tag.
     */
    public AsnConstructedContextSpecific2(byte[] encodedValue,
            int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength);
    }

    public AsnConstructedContextSpecific2(byte[] encodedValue) {
        super(encodedValue, 0, encodedValue.length);
    }

    @Override
    public String toString() {
        return "AsnConstructedContextSpecific2";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnConstructedContextSpecific2Tag;
    }
}
