/*
 * Selects SHA512 as the digest for the shared ECDSA-with-digest parent, which supplies all signing
 * behaviour.
 */
package com.rallelin.luna.provider.signature;

/**
 * Implementation of SHA512withECDSA.
 * 
 * @see LunaSignatureECDSA
 */
public final class LunaSignatureSHA512withECDSA extends LunaSignatureECDSAWithDigest {
    public LunaSignatureSHA512withECDSA () {
        super ("SHA512");
    }
}
