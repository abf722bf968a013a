package com.rallelin.luna.provider.signature;

import java.security.spec.MGF1ParameterSpec;

/**
 * This class implements RSA signature support with SHA-512 and Probabilistic Signature Scheme (PSS).
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 * @see LunaSignatureRSAWithDigestandPSS
 */
public final class LunaSignatureSHA512withRSAandPSS extends LunaSignatureRSAWithDigestandPSS {
    public LunaSignatureSHA512withRSAandPSS () {
        // Salt length 64 equals the 64-byte SHA-512 output.
        super ("SHA512", MGF1ParameterSpec.SHA512, 64);
    }
}
