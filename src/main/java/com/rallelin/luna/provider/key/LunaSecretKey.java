package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;

import javax.crypto.SecretKey;

/**
 * A secret key (AES or DESede) on the HSM.
 */
public class LunaSecretKey extends LunaKey implements SecretKey {

    private final int mKeySize;

    LunaSecretKey(int handle, int slot, String algorithm) {
        super(handle, slot, algorithm);
        // CKA_VALUE_LEN is in bytes
        mKeySize = (int) GetLongAttribute(handle, slot, LunaAPI.CKA_VALUE_LEN) * 8;
    }

    @Override
    public int getKeySize() {
        // Set once in the constructor; a CKA_VALUE_LEN of 32 bytes gives 256 bits.
        return mKeySize;
    }
}
