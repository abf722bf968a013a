/*
 * Supplies the DSA algorithm to the shared key factory and turns a software DSA public key into a
 * new HSM public key object built from its y value and domain parameters.
 */
package com.rallelin.luna.provider.key;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;

/**
 * KeyFactory "DSA" of LunaProvider.
 */
public class LunaKeyFactoryDsa extends LunaKeyFactory {

    public LunaKeyFactoryDsa() {
        super("DSA");
    }

    @Override
    PublicKey TranslatePublicKey(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof DSAPublicKey)) {
            throw new InvalidKeyException("DSAPublicKey expected");
        }
        DSAPublicKey dsaKey = (DSAPublicKey) key;
        return new LunaPublicKeyDsa(dsaKey.getY(), dsaKey.getParams());
    }
}
