/*
 * Supplies the EC algorithm to the shared key factory and turns a software EC public key into a
 * new HSM public key object built from its point and curve parameters.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.provider.param.LunaNamedCurve;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

/**
 * KeyFactory "EC" of LunaProvider.
 */
public class LunaKeyFactoryEc extends LunaKeyFactory {

    public LunaKeyFactoryEc() {
        super("EC");
    }

    @Override
    PublicKey TranslatePublicKey(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof ECPublicKey)) {
            throw new InvalidKeyException("ECPublicKey expected");
        }
        ECPublicKey ecKey = (ECPublicKey) key;
        // The HSM takes EC keys on named curves only.
        if (LunaNamedCurve.getOid(ecKey.getParams()) == null) {
            // Thrown when the parameters match no known curve OID; the public key object is then
            // never created on the HSM.
            throw new InvalidKeyException("EC key is not on a named curve");
        }
        return new LunaPublicKeyEc(ecKey.getW(), ecKey.getParams());
    }
}
