package com.rallelin.luna.provider.signature;

/**
 * Base for ECDSA on a digest computed in software; the HSM signs the digest (CKM_ECDSA).
 */
public abstract class LunaSignatureECDSAWithDigest extends LunaSignatureECDSA {

    protected LunaSignatureECDSAWithDigest (String digest) {
        // getEncodedDigest is not overridden, so the HSM gets the bare software digest.
        super (0x1041L, digest);
    }
}
