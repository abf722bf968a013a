package com.rallelin.luna.X509;

/**
 * NULL: tag 05 with no content octets.
 */
public class AsnNull extends AsnBase {
    private static final byte[] AsnNullTag = { (byte) 0x05 };

    public AsnNull() {
        // Encodes on construction; other types pass a fresh AsnNull as their decoding parameters.
        EncodeValue();
    }

    public AsnNull(byte[] encodedValue, int offset, int expectedLength) {
        // The parameters argument cannot be a new AsnNull here, which would recurse.
        super(encodedValue, offset, expectedLength, null);
    }

    @Override
    public String toString() {
        return "AsnNull()";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnNullTag;
    }

    @Override
    protected void EncodeValue() {
        Initialize(new byte[0]);
    }

    @Override
    protected void DecodeValue(byte[] v, AsnBase parameters) {
        // DER NULL is exactly 05 00, so any content octet is an error.
        if (v.length != 0) {
            throw new AsnDecodingException("NULL must have no content");
        }
    }
}
