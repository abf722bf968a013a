/*
 * Converts object identifiers among three forms: int arc arrays, dotted strings and DER content
 * octets. The int[] and String constructors encode at once. The byte[] constructor decodes through
 * DecodeValue. The public arc constants are compared against decoded OIDs with Equals(int[]).
 */
package com.rallelin.luna.X509;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * OBJECT IDENTIFIER. The arcs are kept as ints; the first two share one sub-identifier
 * (40 * first + second) on the wire, and every sub-identifier is base 128, high bit set on all
 * bytes but its last.
 */
public class AsnOID extends AsnBase {
    private static final byte[] AsnOIDTag = { (byte) 0x06 };

    // PKCS#1 / PKCS#3 (1.2.840.113549)
    public static final int[] rsaEncryption = { 1, 2, 840, 113549, 1, 1, 1 };
    public static final int[] md2WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 2 };
    public static final int[] md5WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 4 };
    public static final int[] sha1WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 5 };
    public static final int[] idMGF1 = { 1, 2, 840, 113549, 1, 1, 8 };
    public static final int[] idRSAwithPSS = { 1, 2, 840, 113549, 1, 1, 10 };
    public static final int[] sha256WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 11 };
    public static final int[] sha384WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 12 };
    public static final int[] sha512WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 13 };
    public static final int[] sha224WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 14 };
    public static final int[] dhKeyAgreement = { 1, 2, 840, 113549, 1, 3, 1 };
    public static final int[] idMd2 = { 1, 2, 840, 113549, 2, 2 };
    public static final int[] idMd5 = { 1, 2, 840, 113549, 2, 5 };

    // X9.57 DSA and X9.62 ECDSA
    public static final int[] idDSA = { 1, 2, 840, 10040, 4, 1 };
    public static final int[] idDSAWithSHA1 = { 1, 2, 840, 10040, 4, 3 };
    public static final int[] idECDSA = { 1, 2, 840, 10045, 2, 1 };
    public static final int[] sha1WithECDSAEncryption = { 1, 2, 840, 10045, 4, 1 };
    public static final int[] sha224WithECDSAEncryption = { 1, 2, 840, 10045, 4, 3, 1 };
    public static final int[] sha256WithECDSAEncryption = { 1, 2, 840, 10045, 4, 3, 2 };
    public static final int[] sha384WithECDSAEncryption = { 1, 2, 840, 10045, 4, 3, 3 };
    public static final int[] sha512WithECDSAEncryption = { 1, 2, 840, 10045, 4, 3, 4 };
    /**
     * GBCS signatures are ecdsa-with-SHA256 on the wire (GBCS differs only in the HSM mechanism),
     * so this is the same OID and DecodeAlgId reads it back as plain SHA256withECDSA.
     */
    public static final int[] sha256WithECDSAGBCSEncryption = sha256WithECDSAEncryption;

    // OIW and NIST digests, NIST AES
    public static final int[] idSHA1 = { 1, 3, 14, 3, 2, 26 };
    public static final int[] idSHA256 = { 2, 16, 840, 1, 101, 3, 4, 2, 1 };
    public static final int[] idSHA384 = { 2, 16, 840, 1, 101, 3, 4, 2, 2 };
    public static final int[] idSHA512 = { 2, 16, 840, 1, 101, 3, 4, 2, 3 };
    public static final int[] idSHA224 = { 2, 16, 840, 1, 101, 3, 4, 2, 4 };
    public static final int[] idAes128Cbc = { 2, 16, 840, 1, 101, 3, 4, 1, 2 };
    public static final int[] idAes128Wrap = { 2, 16, 840, 1, 101, 3, 4, 1, 5 };
    public static final int[] idAes192Cbc = { 2, 16, 840, 1, 101, 3, 4, 1, 22 };
    public static final int[] idAes192Wrap = { 2, 16, 840, 1, 101, 3, 4, 1, 25 };
    public static final int[] idAes256Cbc = { 2, 16, 840, 1, 101, 3, 4, 1, 42 };
    public static final int[] idAes256Wrap = { 2, 16, 840, 1, 101, 3, 4, 1, 45 };

    // X.509 certificate extensions (2.5.29)
    public static final int[] idCeKeyUsage = { 2, 5, 29, 15 };
    /**
     * DecodeExtensionValue matches extnID against these three extension OIDs to choose a decoding
     * subclass.
     */
    public static final int[] idCeBasicConstraints = { 2, 5, 29, 19 };
    public static final int[] idCeExtKeyUsage = { 2, 5, 29, 37 };

    /**
     * Null after the no-argument constructor; otherwise set by a constructor or by DecodeValue.
     */
    private int[] mOID;

    public AsnOID() {
        mOID = null;
    }

    public AsnOID(int[] oid) {
        // Cloned, so later changes to the caller's array, such as one of the shared constants,
        // cannot alter this OID.
        mOID = oid.clone();
        EncodeValue();
    }

    /**
     * From dotted form, e.g. "1.2.840.10045.3.1.7".
     */
    public AsnOID(String oid) {
        // The -1 limit keeps trailing empty strings, so "1.2." gives an empty arc that parseInt
        // rejects instead of silently dropping it.
        String[] arcs = oid.split("\\.", -1);
        mOID = new int[arcs.length];
        try {
            for (int i = 0; i < arcs.length; i++) {
                // A signed arc such as "-1" parses here and is refused later by EncodeValue.
                mOID[i] = Integer.parseInt(arcs[i]);
            }
        } catch (NumberFormatException e) {
            throw new AsnEncodingException("Not a dotted OID: " + oid);
        }
        EncodeValue();
    }

    public AsnOID(byte[] encodedValue, int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength, new AsnNull());
    }

    /**
     * A copy, so callers cannot change the arcs behind the encoded value.
     */
    public int[] GetOID() {
        return mOID.clone();
    }

    public String GetOIDAsString() {
        StringBuilder rv = new StringBuilder();
        for (int i = 0; i < mOID.length; i++) {
            if (i > 0)
                rv.append('.');
            rv.append(mOID[i]);
        }
        return rv.toString();
    }

    /**
     * Arrays.equals treats two nulls as equal, so an unset OID equals a null array.
     */
    public boolean Equals(int[] oid) {
        return Arrays.equals(mOID, oid);
    }

    public boolean Equals(AsnOID oid) {
        // Compares the arrays directly, which avoids the copy that GetOID makes.
        return oid != null && Arrays.equals(mOID, oid.mOID);
    }

    @Override
    public String toString() {
        return "AsnOID(" + GetOIDAsString() + ")";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnOIDTag;
    }

    @Override
    protected void EncodeValue() {
        // X.660: at least two arcs, the first 0..2, and the second under 40 unless the first is 2.
        if (mOID.length < 2 || mOID[0] < 0 || mOID[0] > 2 || mOID[1] < 0
                || (mOID[0] < 2 && mOID[1] > 39)) {
            throw new AsnEncodingException("Invalid OID " + Arrays.toString(mOID));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs merge into one sub-identifier: 1.2 gives 42 and 2.999 gives 1079. The
        // arithmetic uses long so that a large second arc under 2 cannot overflow.
        EncodeSubIdentifier(out, 40L * mOID[0] + mOID[1]);
        for (int i = 2; i < mOID.length; i++) {
            if (mOID[i] < 0)
                throw new AsnEncodingException("Negative OID arc " + mOID[i]);
            EncodeSubIdentifier(out, mOID[i]);
        }
        Initialize(out.toByteArray());
    }

    private static void EncodeSubIdentifier(ByteArrayOutputStream out, long v) {
        // 7 bits per byte, most significant group first: 840 gives 0x86 0x48.
        int groups = 1;
        // Counts the 7-bit groups; zero still takes one group and encodes as 0x00. For example,
        // 113549 needs three groups and encodes as 0x86 0xF7 0x0D.
        while ((v >> (7 * groups)) != 0)
            groups++;
        for (int g = groups - 1; g >= 0; g--) {
            int b = (int) ((v >> (7 * g)) & 0x7f);
            out.write(g > 0 ? (b | 0x80) : b);
        }
    }

    @Override
    protected void DecodeValue(byte[] v, AsnBase parameters) {
        // Refusing empty content also keeps v.length - 1 valid below and guarantees that arcs is
        // non-null at the end.
        if (v.length == 0)
            throw new AsnDecodingException("OID encoding is empty");
        // Stays null until the first complete sub-identifier.
        int[] arcs = null;
        long sub = 0;
        boolean first = true;
        for (int i = 0; i < v.length; i++) {
            // A sub-identifier may not start with 0x80 (DER: no padding) nor exceed an int.
            if (sub == 0 && v[i] == (byte) 0x80)
                throw new AsnDecodingException("OID sub-identifier has a leading zero group");
            sub = (sub << 7) | (v[i] & 0x7f);
            // The limit allows 80 extra because the first sub-identifier also carries the 2.x
            // offset. Checking after every byte keeps the 7-bit shift from overflowing the long.
            if (sub > Integer.MAX_VALUE + 80L)
                throw new AsnDecodingException("OID sub-identifier too large");
            // A set high bit means more groups follow, so the arc is not complete yet.
            if ((v[i] & 0x80) != 0)
                continue;
            if (first) {
                // Values 0 to 39 mean first arc 0, 40 to 79 mean arc 1, and 80 or more mean arc 2.
                // For example, 42 becomes 1.2 and 1079 becomes 2.999.
                int firstArc = sub < 40 ? 0 : (sub < 80 ? 1 : 2);
                arcs = ExtendIntArray(arcs, firstArc);
                sub -= 40L * firstArc;
                first = false;
            }
            // After the offset is removed, or for any later arc, the value must fit an int
            // exactly.
            if (sub > Integer.MAX_VALUE)
                throw new AsnDecodingException("OID sub-identifier too large");
            arcs = ExtendIntArray(arcs, (int) sub);
            sub = 0;
        }
        // A final byte with the high bit set would leave a pending sub-identifier whose bits were
        // never stored.
        if ((v[v.length - 1] & 0x80) != 0)
            throw new AsnDecodingException("OID ends inside a sub-identifier");
        mOID = arcs;
    }
}
