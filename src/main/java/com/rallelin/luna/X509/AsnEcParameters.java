/*
 * Turns explicit prime-field EC domain parameters in DER into a JDK ECParameterSpec. DecodeValue
 * lets AsnSequence split the elements, checks them in order (count, version, field, curve, base,
 * order, cofactor), then builds the curve and spec; each malformed piece raises
 * AsnDecodingException. getEcParameterSpec and toString read the spec built there.
 */
package com.rallelin.luna.X509;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

/**
 * Explicit EC domain parameters over a prime field (X9.62 / SEC 1):
 * <pre>
 * ECParameters ::= SEQUENCE {
 *     version   INTEGER { ecpVer1(1) },
 *     fieldID   SEQUENCE { prime-field OID, p INTEGER },
 *     curve     SEQUENCE { a OCTET STRING, b OCTET STRING, seed BIT STRING OPTIONAL },
 *     base      OCTET STRING (04 || X || Y),
 *     order     INTEGER,
 *     cofactor  INTEGER }  -- OPTIONAL in X9.62, required here
 * </pre>
 */
public class AsnEcParameters extends AsnSequence {

    /**
     * The field-type OID that the fieldID's first element must equal; any other field type is
     * rejected.
     */
    private static final int[] primeField = { 1, 2, 840, 10045, 1, 1 };

    private ECParameterSpec mSpec;

    public AsnEcParameters(byte[] encodedValue) {
        super(encodedValue);
    }

    public ECParameterSpec getEcParameterSpec() {
        return mSpec;
    }

    @Override
    public String toString() {
        return "AsnEcParameters(" + mSpec.getCurve().getField().getFieldSize() + "-bit prime field)";
    }

    @Override
    protected void DecodeValue(byte[] value, AsnBase parameters) {
        super.DecodeValue(value, parameters);
        // Exactly six elements are required because the cofactor is mandatory here, so X9.62 input
        // that leaves it out fails.
        if (GetSequenceSize() != 6) {
            throw new AsnDecodingException("Explicit EC parameters need 6 elements, found " + GetSequenceSize());
        }
        if (Item(mList, 0, AsnInteger.class, "version").GetBigIntegerValue().intValue() != 1) {
            throw new AsnDecodingException("Explicit EC parameters version must be 1");
        }
        AsnBase[] field = Item(mList, 1, AsnSequence.class, "fieldID").GetSequence();
        // The null and length checks come before Item so its index stays inside the array.
        if (field == null || field.length != 2 || !Item(field, 0, AsnOID.class, "field type").Equals(primeField)) {
            throw new AsnDecodingException("Only prime-field EC parameters are supported");
        }
        BigInteger p = Item(field, 1, AsnInteger.class, "prime").GetBigIntegerValue();
        AsnBase[] curve = Item(mList, 2, AsnSequence.class, "curve").GetSequence();
        // A third element, the seed, is allowed but never read.
        if (curve == null || curve.length < 2 || curve.length > 3) {
            throw new AsnDecodingException("Explicit EC curve needs a, b and an optional seed");
        }
        // a and b are read as unsigned big-endian, so an octet 0xFF gives 255, not -1.
        BigInteger a = new BigInteger(1, Item(curve, 0, AsnOctetString.class, "a").GetOctetString());
        BigInteger b = new BigInteger(1, Item(curve, 1, AsnOctetString.class, "b").GetOctetString());
        byte[] base = Item(mList, 3, AsnOctetString.class, "base").GetOctetString();
        BigInteger order = Item(mList, 4, AsnInteger.class, "order").GetBigIntegerValue();
        int cofactor = Item(mList, 5, AsnInteger.class, "cofactor").GetIntValue();
        // The JDK constructors reject values such as a non-positive prime, a or b outside the
        // field, or a non-positive order or cofactor with IllegalArgumentException, rethrown as a
        // decoding error.
        try {
            EllipticCurve ec = new EllipticCurve(new ECFieldFp(p), a, b);
            mSpec = new ECParameterSpec(ec, AsnEcdsaPublicKey.DecodePoint(base, ec), order, cofactor);
        } catch (IllegalArgumentException e) {
            throw new AsnDecodingException("Invalid explicit EC parameters: " + e.getMessage(), e);
        }
    }

    /**
     * Checks the element's type before casting; isInstance is false for null, so a missing element
     * also throws.
     */
    private static <T extends AsnBase> T Item(AsnBase[] list, int index, Class<T> type, String name) {
        if (!type.isInstance(list[index])) {
            throw new AsnDecodingException("Explicit EC parameters: " + name + " is not " + type.getSimpleName());
        }
        return type.cast(list[index]);
    }
}
