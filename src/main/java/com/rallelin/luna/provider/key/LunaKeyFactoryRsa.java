/*
 * Supplies the RSA algorithm to the shared key factory and turns a software RSA public key into a
 * new HSM public key object built from its exponent and modulus.
 */
package com.rallelin.luna.provider.key;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * KeyFactory "RSA" of LunaProvider.
 */
public class LunaKeyFactoryRsa extends LunaKeyFactory {

    public LunaKeyFactoryRsa() {
        super("RSA");
    }

    @Override
    PublicKey TranslatePublicKey(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof RSAPublicKey)) {
            throw new InvalidKeyException("RSAPublicKey expected");
        }
        RSAPublicKey rsaKey = (RSAPublicKey) key;
        // The constructor takes the exponent first, then the modulus.
        return new LunaPublicKeyRsa(rsaKey.getPublicExponent(), rsaKey.getModulus());
    }
}
