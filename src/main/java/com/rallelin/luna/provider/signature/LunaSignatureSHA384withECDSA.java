/*
 * Selects SHA384 as the digest for the shared ECDSA-with-digest parent, which supplies all signing
 * behaviour.
 */
package com.rallelin.luna.provider.signature;

/**
 * Implementation of SHA384withECDSA.
 * 
 * @see LunaSignatureECDSA
 */
public final class LunaSignatureSHA384withECDSA extends LunaSignatureECDSAWithDigest {
    public LunaSignatureSHA384withECDSA () {
        super ("SHA384");
    }
}
