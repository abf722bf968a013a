package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA signature support with SHA512.
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 */
public final class LunaSignatureSHA512withRSA extends LunaSignatureRSAWithDigest {
    public LunaSignatureSHA512withRSA () {
        // SHA512 digest, encoded by the RSA digest base class.
        super ("SHA512");
    }
}
