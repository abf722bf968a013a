/*
 * Selects SHA256 as the digest for the shared ECDSA-with-digest parent, which supplies all signing
 * behaviour.
 */
package com.rallelin.luna.provider.signature;

/**
 * Implementation of SHA256withECDSA.
 * 
 * @see LunaSignatureECDSA
 */
public class LunaSignatureSHA256withECDSA extends LunaSignatureECDSAWithDigest {
    public LunaSignatureSHA256withECDSA () {
        super ("SHA256");
    }
}
