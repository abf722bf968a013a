package com.rallelin.luna.X509;

/**
 * BasicConstraints extension value:
 * SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER (0..MAX) OPTIONAL }.
 */
public class AsnExtensionBasicConstraints extends AsnExtensionValue {

    private boolean mCA;
    /** -1 when pathLenConstraint is absent. */
    private int mPathLen;

    public AsnExtensionBasicConstraints(byte[] encodedValue, int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength);
    }

    /**
     * As X509Certificate.getBasicConstraints: -1 for a non-CA, the path length for a CA, or
     * Integer.MAX_VALUE for a CA without one.
     */
    public int GetBasicConstraints() {
        if (!mCA)
            return -1;
        return (mPathLen < 0) ? Integer.MAX_VALUE : mPathLen;
    }

    @Override
    public String toString() {
        return "AsnExtensionBasicConstraints(cA=" + mCA + ",pathLen=" + mPathLen + ")";
    }

    @Override
    protected void DecodeValue(byte[] value, AsnBase parameters) {
        AsnBase[] items = new AsnSequence(value).GetSequence();
        // A null sequence counts as empty: cA stays false and no path length is set.
        int count = (items == null) ? 0 : items.length;
        int i = 0;
        // Both fields are reset first, since each element is optional and either may be absent.
        mCA = false;
        mPathLen = -1;
        if (i < count && items[i] instanceof AsnBoolean) {
            mCA = ((AsnBoolean) items[i]).GetValue();
            i++;
        }
        if (i < count && items[i] instanceof AsnInteger) {
            // GetIntValue throws for a path length that does not fit an int.
            mPathLen = ((AsnInteger) items[i]).GetIntValue();
            if (mPathLen < 0)
                throw new AsnDecodingException("BasicConstraints path length is negative");
            i++;
        }
        // Leftovers are rejected, including out-of-order elements such as an INTEGER before the
        // BOOLEAN.
        if (i != count)
            throw new AsnDecodingException("BasicConstraints has unexpected elements");
    }
}
