package com.rallelin.luna.provider.signature;

import java.security.spec.MGF1ParameterSpec;

/**
 * This class implements RSA signature support with SHA-384 and Probabilistic Signature Scheme (PSS).
 * 
 * @see com.rallelin.luna.provider.key.LunaPrivateKeyRsa
 * @see com.rallelin.luna.provider.key.LunaPublicKeyRsa
 * @see LunaSignatureRSAWithDigestandPSS
 */
public final class LunaSignatureSHA384withRSAandPSS extends LunaSignatureRSAWithDigestandPSS {
    public LunaSignatureSHA384withRSAandPSS () {
        // Salt length 48 equals the 48-byte SHA-384 output.
        super ("SHA384", MGF1ParameterSpec.SHA384, 48);
    }
}
