package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA signature support with SHA1.
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 */
public final class LunaSignatureSHA1withRSA extends LunaSignatureRSAWithDigest {
    public LunaSignatureSHA1withRSA () {
        // SHA1 digest, encoded by the RSA digest base class.
        super ("SHA1");
    }
}
