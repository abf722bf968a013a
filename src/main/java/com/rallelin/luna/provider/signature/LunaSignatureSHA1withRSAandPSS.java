package com.rallelin.luna.provider.signature;

import java.security.spec.MGF1ParameterSpec;

/**
 * This class implements RSA signature support with SHA-1 and Probabilistic Signature Scheme (PSS).
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 * @see LunaSignatureRSAWithDigestandPSS
 */
public final class LunaSignatureSHA1withRSAandPSS extends LunaSignatureRSAWithDigestandPSS {
    public LunaSignatureSHA1withRSAandPSS () {
        // Salt length 20 matches the 20-byte SHA-1 output; callers may override it through
        // setParameter.
        super ("SHA1", MGF1ParameterSpec.SHA1, 20);
    }
}
