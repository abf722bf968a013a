package com.rallelin.luna.X509;

import com.rallelin.luna.LunaUtils;

/**
 * extnValue of a certificate extension: an OCTET STRING holding the DER of the extension's own
 * type. Known extensions decode into subclasses; any other is kept as its raw value.
 */
public class AsnExtensionValue extends AsnBase {
    /**
     * Same tag as OCTET STRING, since extnValue is one.
     */
    private static final byte[] AsnExtensionValueTag = { (byte) 0x04 };

    public AsnExtensionValue(byte[] encodedValue, int offset, int expectedLength) {
        // Extension values need no decoding parameters, so an AsnNull is passed in their place.
        super(encodedValue, offset, expectedLength, new AsnNull());
    }

    /**
     * Decodes the extnValue tuple at offset as the extension extnID names.
     */
    public static AsnExtensionValue DecodeExtensionValue(AsnOID extnID, byte[] encodedValue,
            int offset, int expectedLength) {
        // Only these three OIDs decode into a typed value; any other extnID keeps its raw bytes.
        if (extnID.Equals(AsnOID.idCeKeyUsage))
            return new AsnExtensionKeyUsage(encodedValue, offset, expectedLength);
        if (extnID.Equals(AsnOID.idCeExtKeyUsage))
            return new AsnExtensionExtKeyUsage(encodedValue, offset, expectedLength);
        if (extnID.Equals(AsnOID.idCeBasicConstraints))
            return new AsnExtensionBasicConstraints(encodedValue, offset, expectedLength);
        return new AsnExtensionValue(encodedValue, offset, expectedLength);
    }

    @Override
    public String toString() {
        return "AsnExtensionValue(" + LunaUtils.getHexString(mValue, true) + ")";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnExtensionValueTag;
    }

    /** The value is kept as decoded, so it encodes back unchanged. */
    @Override
    protected void EncodeValue() {
        // The typed subclasses inherit this, so they also re-encode exactly the bytes they were
        // decoded from.
        Initialize(mValue);
    }

    /** An unknown extension's value stays raw; Initialize stores it. */
    @Override
    protected void DecodeValue(byte[] value, AsnBase parameters) {
    }
}
