/*
 * Selects SHA1 as the digest for the shared ECDSA-with-digest parent, which supplies all signing
 * behaviour.
 */
package com.rallelin.luna.provider.signature;

/**
 * Implementation of SHA1withECDSA.
 * 
 * @see LunaSignatureECDSA
 */
public final class LunaSignatureSHA1withECDSA extends LunaSignatureECDSAWithDigest {
    public LunaSignatureSHA1withECDSA () {
        super ("SHA1");
    }
}
