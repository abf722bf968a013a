package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA signature support with SHA224.
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 */
public final class LunaSignatureSHA224withRSA extends LunaSignatureRSAWithDigest {
    public LunaSignatureSHA224withRSA () {
        // SHA224 digest, encoded by the RSA digest base class.
        super ("SHA224");
    }
}
