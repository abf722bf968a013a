package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA signature support with SHA256.
 * 
 * @see LunaRSAPrivateKey
 * @see LunaRSAPublicKey
 */
public final class LunaSignatureSHA256withRSA extends LunaSignatureRSAWithDigest {
    public LunaSignatureSHA256withRSA () {
        // SHA256 digest, encoded by the RSA digest base class.
        super ("SHA256");
    }
}
