package com.rallelin.luna.X509;

import java.util.Arrays;

/**
 * KeyUsage extension value: a BIT STRING, digitalSignature (0) to decipherOnly (8).
 */
public class AsnExtensionKeyUsage extends AsnExtensionValue {

    /** Number of key usages RFC 5280 names. */
    private static final int STANDARD_USAGES = 9;

    private boolean[] mKeyUsage;

    public AsnExtensionKeyUsage(byte[] encodedValue, int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength);
    }

    /**
     * As X509Certificate.getKeyUsage: the bits, padded with false to at least 9.
     */
    public boolean[] GetKeyUsage() {
        // A copy, so callers cannot alter the decoded bits; a one-bit string still yields nine
        // entries, and a longer one keeps its extra bits.
        boolean[] rv = new boolean[Math.max(STANDARD_USAGES, mKeyUsage.length)];
        System.arraycopy(mKeyUsage, 0, rv, 0, mKeyUsage.length);
        return rv;
    }

    @Override
    public String toString() {
        return "AsnExtensionKeyUsage(" + Arrays.toString(mKeyUsage) + ")";
    }

    @Override
    protected void DecodeValue(byte[] value, AsnBase parameters) {
        mKeyUsage = new AsnBitString(value).GetBitString();
    }
}
