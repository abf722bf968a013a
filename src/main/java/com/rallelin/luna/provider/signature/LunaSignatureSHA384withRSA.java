package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA signature support with SHA384.
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 */
public final class LunaSignatureSHA384withRSA extends LunaSignatureRSAWithDigest {
    public LunaSignatureSHA384withRSA () {
        // SHA384 digest, encoded by the RSA digest base class.
        super ("SHA384");
    }
}
