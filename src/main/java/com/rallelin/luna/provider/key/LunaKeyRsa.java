package com.rallelin.luna.provider.key;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

/**
 * Common part of the RSA keys on the HSM: the modulus.
 */
public abstract class LunaKeyRsa extends LunaKey implements RSAKey {

    private final BigInteger mModulus;

    LunaKeyRsa(int handle, int slot, BigInteger modulus) {
        super(handle, slot, "RSA");
        mModulus = modulus;
    }

    @Override
    public BigInteger getModulus() {
        return mModulus;
    }

    @Override
    public int getKeySize() {
        // Bit length of the modulus; for example, a 2048-bit modulus gives 2048. No HSM call is
        // made.
        return mModulus.bitLength();
    }
}
