package com.rallelin.luna.provider.signature;

import java.security.spec.MGF1ParameterSpec;

/**
 * This class implements RSA signature support with SHA-224 and Probabilistic Signature Scheme (PSS).
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 * @see LunaSignatureRSAWithDigestandPSS
 */
public final class LunaSignatureSHA224withRSAandPSS extends LunaSignatureRSAWithDigestandPSS {
    public LunaSignatureSHA224withRSAandPSS () {
        // Salt length 28 equals the 28-byte SHA-224 output.
        super ("SHA224", new MGF1ParameterSpec ("SHA-224"), 28);
    }
}
