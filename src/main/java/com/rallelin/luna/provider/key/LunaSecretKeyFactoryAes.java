package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * SecretKeyFactory "AES" of LunaProvider: imports the raw bytes of software AES keys into the HSM.
 */
public class LunaSecretKeyFactoryAes extends SecretKeyFactorySpi {

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        // Only SecretKeySpec is accepted; any other spec type is refused.
        if (!(keySpec instanceof SecretKeySpec)) {
            throw new InvalidKeySpecException("SecretKeySpec expected");
        }
        try {
            // A SecretKeySpec is itself a SecretKey, so it goes through the same checks and
            // import.
            return engineTranslateKey((SecretKeySpec) keySpec);
        } catch (InvalidKeyException ikex) {
            throw new InvalidKeySpecException(ikex);
        }
    }

    /** The bytes of an HSM key stay on the HSM; a software key gives its SecretKeySpec. */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        if (key instanceof LunaKey) {
            throw new InvalidKeySpecException("The key material of an HSM key cannot be read");
        }
        // isAssignableFrom accepts SecretKeySpec.class or one of its supertypes, such as KeySpec.
        if (keySpec == null || !keySpec.isAssignableFrom(SecretKeySpec.class) || key.getEncoded() == null) {
            throw new InvalidKeySpecException("Only SecretKeySpec of a RAW key is supported");
        }
        // The spec is always labelled AES, whatever case the key's algorithm name used.
        return new SecretKeySpec(key.getEncoded(), "AES");
    }

    /** A Luna AES key comes back as itself; a RAW AES key of 16, 24 or 32 bytes is imported. */
    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        // Case-insensitive here, unlike the exact match in LunaKeyFactory.
        if (key == null || !"AES".equalsIgnoreCase(key.getAlgorithm())) {
            throw new InvalidKeyException("AES key expected");
        }
        if (key instanceof LunaKey) {
            return key;
        }
        byte[] raw = key.getEncoded();
        if (!"RAW".equalsIgnoreCase(key.getFormat()) || raw == null) {
            throw new InvalidKeyException("AES key without a RAW encoding");
        }
        // These AES sizes are also multiples of 8 bytes, as the unpadded secret key import needs.
        if (raw.length != 16 && raw.length != 24 && raw.length != 32) {
            throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes long, not " + raw.length);
        }
        // Every call imports a new object into the default slot.
        return LunaKey.InjectSecretKey(raw, LunaAPI.CKK_AES);
    }
}
