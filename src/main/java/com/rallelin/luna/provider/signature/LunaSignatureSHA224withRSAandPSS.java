package com.rallelin.luna.provider.signature;

import java.security.spec.MGF1ParameterSpec;

/**
 * This class implements RSA signature support with SHA-224 and Probabilistic Signature Scheme (PSS).
 * 
 * @see LunaRSAPrivateKey
 * @see LunaRSAPublicKey
 * @see LunaSignatureRSAWithDigestandPSS
 */
public final class LunaSignatureSHA224withRSAandPSS extends LunaSignatureRSAWithDigestandPSS {
    public LunaSignatureSHA224withRSAandPSS () {
        // MGF1 is built here because the shown code uses no predefined SHA-224 constant; salt 28
        // equals the 28-byte digest.
        super ("SHA224", new MGF1ParameterSpec ("SHA-224"), 28);
    }
}
