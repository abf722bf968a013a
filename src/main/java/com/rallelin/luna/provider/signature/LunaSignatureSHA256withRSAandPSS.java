package com.rallelin.luna.provider.signature;

import java.security.spec.MGF1ParameterSpec;

/**
 * This class implements RSA signature support with SHA-256 and Probabilistic Signature Scheme (PSS).
 *           
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 * @see LunaSignatureRSAWithDigestandPSS
 */
public final class LunaSignatureSHA256withRSAandPSS extends LunaSignatureRSAWithDigestandPSS {
    public LunaSignatureSHA256withRSAandPSS () {
        // Salt length 32 equals the 32-byte SHA-256 output.
        super ("SHA256", MGF1ParameterSpec.SHA256, 32);
    }
}
