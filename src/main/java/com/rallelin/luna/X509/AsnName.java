/*
 * Carries a distinguished name between these ASN.1 classes and X500Principal. Encoding takes the
 * principal's full DER and keeps only the content octets. Decoding rebuilds the full SEQUENCE
 * tuple around the content octets and hands it to the principal's parser.
 */
package com.rallelin.luna.X509;

import javax.security.auth.x500.X500Principal;

/**
 * X.500 Name (a SEQUENCE of RDNs), kept as an X500Principal; the DER comes from and goes to the
 * principal unchanged.
 */
public class AsnName extends AsnBase {
    private static final byte[] AsnNameTag = { (byte) 0x30 };

    private X500Principal mName;

    public AsnName(X500Principal name) {
        mName = name;
        EncodeValue();
    }

    public AsnName(byte[] encodedValue, int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength, new AsnNull());
    }

    public X500Principal GetName() {
        return mName;
    }

    @Override
    public String toString() {
        return "AsnName(" + mName + ")";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnNameTag;
    }

    @Override
    protected void EncodeValue() {
        // getEncoded gives tag, length and content; only the content is passed to Initialize.
        byte[] encoded = mName.getEncoded();
        Initialize(ExtractValue(encoded, 0, encoded.length));
    }

    @Override
    protected void DecodeValue(byte[] v, AsnBase parameters) {
        // X500Principal parses a whole DER Name, so the 0x30 tag and the length octets are put
        // back in front of the content.
        byte[] length = encodeLength(v);
        byte[] encoded = new byte[1 + length.length + v.length];
        encoded[0] = AsnNameTag[0];
        System.arraycopy(length, 0, encoded, 1, length.length);
        System.arraycopy(v, 0, encoded, 1 + length.length, v.length);
        try {
            mName = new X500Principal(encoded);
        } catch (IllegalArgumentException e) {
            // A malformed name is reported as the package's decoding exception, and the parser's
            // error is kept as the cause.
            throw new AsnDecodingException("Bad distinguished name: " + e.getMessage(), e);
        }
    }
}
