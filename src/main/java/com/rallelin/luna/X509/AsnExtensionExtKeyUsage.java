/*
 * Decodes an ExtendedKeyUsage extension value into the dotted forms of its purpose OIDs.
 * DecodeValue fills the list, and GetExtKeyUsage hands the same list out without copying it.
 */
package com.rallelin.luna.X509;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ExtendedKeyUsage extension value: SEQUENCE SIZE (1..MAX) OF KeyPurposeId (OID).
 */
public class AsnExtensionExtKeyUsage extends AsnExtensionValue {

    /**
     * Null until DecodeValue runs; after that it is an unmodifiable list, so callers can share it
     * but never change it.
     */
    private List<String> mPurposes;

    public AsnExtensionExtKeyUsage(byte[] encodedValue, int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength);
    }

    /**
     * As X509Certificate.getExtendedKeyUsage: the purpose OIDs in dotted form, unmodifiable.
     */
    public List<String> GetExtKeyUsage() {
        return mPurposes;
    }

    @Override
    public String toString() {
        return "AsnExtensionExtKeyUsage(" + mPurposes + ")";
    }

    @Override
    protected void DecodeValue(byte[] value, AsnBase parameters) {
        AsnBase[] items = new AsnSequence(value).GetSequence();
        // A null item array counts as naming no purposes and is refused, keeping the SIZE (1..MAX)
        // rule.
        if (items == null)
            throw new AsnDecodingException("ExtendedKeyUsage must name at least one purpose");
        List<String> purposes = new ArrayList<String>();
        for (AsnBase item : items) {
            // One non-OID element rejects the whole extension; it is not skipped.
            if (!(item instanceof AsnOID))
                throw new AsnDecodingException("ExtendedKeyUsage must hold only OIDs");
            purposes.add(((AsnOID) item).GetOIDAsString());
        }
        // Wrapped once here, so GetExtKeyUsage can return the field directly.
        mPurposes = Collections.unmodifiableList(purposes);
    }
}
