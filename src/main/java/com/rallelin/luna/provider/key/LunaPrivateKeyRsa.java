package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;

import java.security.PrivateKey;

/**
 * An RSA private key on the HSM; only its modulus is known outside it.
 */
public class LunaPrivateKeyRsa extends LunaKeyRsa implements PrivateKey {

    LunaPrivateKeyRsa(int handle, int slot) {
        // The modulus is read once, before the superclass stores it.
        super(handle, slot, GetBigIntegerAttribute(handle, slot, LunaAPI.CKA_MODULUS));
    }

    /** @return the modulus length in bits */
    public int GetModulusLength() {
        // Gives the same value as getKeySize.
        return getModulus().bitLength();
    }
}
