package com.rallelin.luna.provider.signature;

/**
 * This class implements DSA signature support with SHA1.
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyDsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyDsa
 */
public final class LunaSignatureSHA1withDSA extends LunaSignatureDSA {
    public LunaSignatureSHA1withDSA () {
        // Mechanism 18 is passed as the signing mechanism.
        super (18L);
    }
}
