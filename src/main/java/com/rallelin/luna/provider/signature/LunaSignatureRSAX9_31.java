package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA X9.31 signature support.
 * @see LunaSignatureRSA RSA
 */
public final class LunaSignatureRSAX9_31 extends LunaSignatureRSA {
    /**
     * Mechanism 11 with no digest applied in this class.
     */
    public LunaSignatureRSAX9_31 () {
        super (11L);
    }
}
