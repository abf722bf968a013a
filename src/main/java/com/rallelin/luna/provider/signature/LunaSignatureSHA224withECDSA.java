/*
 * Selects SHA224 as the digest for the shared ECDSA-with-digest parent, which supplies all signing
 * behaviour.
 */
package com.rallelin.luna.provider.signature;

/**
 * Implementation of SHA224withECDSA.
 * 
 * @see LunaSignatureECDSA
 */
public final class LunaSignatureSHA224withECDSA extends LunaSignatureECDSAWithDigest {
    public LunaSignatureSHA224withECDSA () {
        super ("SHA224");
    }
}
