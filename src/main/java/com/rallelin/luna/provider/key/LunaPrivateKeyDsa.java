/*
 * Wraps an existing DSA private key object, reading its prime, subprime and base from the HSM once
 * at construction so later parameter and size queries need no session.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;

import java.security.PrivateKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/**
 * A DSA private key on the HSM; only its domain parameters are known outside it.
 */
public class LunaPrivateKeyDsa extends LunaKey implements PrivateKey, DSAKey {

    private final DSAParams mParams;

    LunaPrivateKeyDsa(int handle, int slot) {
        super(handle, slot, "DSA");
        // Each read takes and frees its own session, and each value is taken as an unsigned
        // magnitude.
        mParams = new DSAParameterSpec(GetBigIntegerAttribute(handle, slot, LunaAPI.CKA_PRIME),
                GetBigIntegerAttribute(handle, slot, LunaAPI.CKA_SUBPRIME),
                GetBigIntegerAttribute(handle, slot, LunaAPI.CKA_BASE));
    }

    @Override
    public DSAParams getParams() {
        return mParams;
    }

    @Override
    public int getKeySize() {
        // Key size is the bit length of p, such as 2048 for a 2048-bit prime.
        return mParams.getP().bitLength();
    }
}
