package com.rallelin.luna.X509;

import com.rallelin.luna.LunaUtils;

import java.util.Arrays;

/**
 * OCTET STRING: the content octets are the string itself.
 */
public class AsnOctetString extends AsnBase {
    private static final byte[] AsnOctetStringTag = { (byte) 0x04 };

    private byte[] mOctets;

    public AsnOctetString() {
        mOctets = null;
    }

    public AsnOctetString(byte[] encodedValue, int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength, new AsnNull());
    }

    /**
     * Builds the string from its octets (a byte[] constructor would decode, as elsewhere here).
     */
    public static AsnOctetString ConstructOctetString(byte[] octets) {
        AsnOctetString rv = new AsnOctetString();
        // Cloned so the caller cannot change the string after it is encoded.
        rv.mOctets = octets.clone();
        rv.EncodeValue();
        return rv;
    }

    /**
     * Reads the OCTET STRING tuple at offset, which may not run past offset + remaining.
     */
    public static AsnOctetString ReadAsOctetString(byte[] value, int offset, int remaining) {
        int length = TupleLength(value, offset);
        if (length > remaining)
            throw new AsnDecodingException("Overran end of buffer");
        byte[] tag = ExtractTag(value, offset, length);
        // Only the primitive tag 04 is accepted; a constructed OCTET STRING (24) is refused.
        if (!Arrays.equals(tag, AsnOctetStringTag))
            throw new AsnDecodingException("Expected Octet String; field type not found");
        return new AsnOctetString(value, offset, length);
    }

    public byte[] GetOctetString() {
        // A copy, so the stored octets stay as decoded.
        return mOctets.clone();
    }

    @Override
    public String toString() {
        return "AsnOctetString(" + LunaUtils.getHexString(mOctets, true) + ")";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnOctetStringTag;
    }

    @Override
    protected void EncodeValue() {
        Initialize(mOctets);
    }

    @Override
    protected void DecodeValue(byte[] v, AsnBase parameters) {
        // Any content is a valid string.
        mOctets = v;
    }
}
