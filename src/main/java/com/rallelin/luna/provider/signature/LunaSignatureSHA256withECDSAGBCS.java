package com.rallelin.luna.provider.signature;

/**
 * Implementation of SHA256withECDSA using the Luna-specific GBCS mechanism.
 * 
 * @see LunaSignatureECDSA
 */
public class LunaSignatureSHA256withECDSAGBCS extends LunaSignatureECDSA {
    public LunaSignatureSHA256withECDSAGBCS () {
        // The digest is not named here; it is selected by the mechanism value alone.
        super (2147484001L);
    }
}
