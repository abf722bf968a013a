package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA signature support with SHA256.
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 */
public final class LunaSignatureSHA256withRSA extends LunaSignatureRSAWithDigest {
    public LunaSignatureSHA256withRSA () {
        // SHA256 digest, encoded by the RSA digest base class.
        super ("SHA256");
    }
}
