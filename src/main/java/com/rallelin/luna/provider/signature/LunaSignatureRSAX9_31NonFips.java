package com.rallelin.luna.provider.signature;

/**
 * This class implements the RSA X9.31 signature support that is specific to Luna HSMs.
 * @see LunaSignatureRSA RSA
 */

public final class LunaSignatureRSAX9_31NonFips extends LunaSignatureRSA {
    public LunaSignatureRSAX9_31NonFips () {
        // The same mechanism value as the NonFips digest variants.
        super (2147483966L);
    }
}
