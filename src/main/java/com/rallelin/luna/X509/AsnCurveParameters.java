package com.rallelin.luna.X509;

/**
 * EC domain parameters of an EC key algorithm identifier, a CHOICE (RFC 5480, X9.62): a
 * named-curve OID or explicit ECParameters. Encodes exactly as the alternative it holds.
 */
public class AsnCurveParameters extends AsnBase {

    private AsnOID mNamedCurve;
    /**
     * After construction exactly one of the two fields is set.
     */
    private AsnEcParameters mEcParameters;

    /**
     * Takes an AsnOID or a SEQUENCE (decoded here as explicit parameters); anything else,
     * including null and NULL (implicitlyCA), throws AsnDecodingException.
     */
    public AsnCurveParameters(AsnBase parameters) {
        if (parameters instanceof AsnOID) {
            mNamedCurve = (AsnOID) parameters;
        } else if (parameters instanceof AsnSequence) {
            // The SEQUENCE is read again from its encoding as AsnEcParameters, which checks all
            // six elements.
            mEcParameters = new AsnEcParameters(parameters.getEncoded());
        } else {
            // A null argument prints as "null" in the message.
            throw new AsnDecodingException(
                    "EC parameters must be a named curve OID or explicit parameters, not " + parameters);
        }
        EncodeValue();
    }

    public boolean isNamedCurve() {
        return mNamedCurve != null;
    }

    public AsnOID getNamedCurve() {
        return mNamedCurve;
    }

    public AsnEcParameters getEcParameters() {
        return mEcParameters;
    }

    private AsnBase Chosen() {
        // Never null, since the constructor always sets one alternative or throws.
        return (mNamedCurve != null) ? mNamedCurve : mEcParameters;
    }

    @Override
    public String toString() {
        return "AsnCurveParameters(" + Chosen() + ")";
    }

    @Override
    public byte[] SubclassTag() {
        // The tag is the alternative's own, OID or SEQUENCE, with no wrapper tag.
        return Chosen().SubclassTag();
    }

    @Override
    protected void EncodeValue() {
        // With the tag above, the encoding is byte for byte that of the alternative.
        Initialize(Chosen().getValue());
    }

    /**
     * A CHOICE has no tag of its own to decode by; its alternatives are decoded inside the
     * algorithm identifier and handed to the constructor.
     */
    @Override
    protected void DecodeValue(byte[] value, AsnBase parameters) {
        throw new AsnDecodingException("Curve parameters are decoded through their algorithm identifier");
    }
}
