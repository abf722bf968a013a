package com.rallelin.luna.provider.key;

import com.rallelin.luna.provider.LunaProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * KeyFactory for keys on the HSM. Key specs are parsed by a software KeyFactory of the JDK, and
 * the keys it makes are then brought onto the HSM: private keys by import of their PKCS#8
 * encoding, public keys as new public key objects.
 */
public abstract class LunaKeyFactory extends KeyFactorySpi {

    private final String mAlgorithm;

    LunaKeyFactory(String algorithm) {
        mAlgorithm = algorithm;
    }

    /** Creates the HSM public key object for a software public key of this algorithm. */
    abstract PublicKey TranslatePublicKey(PublicKey key) throws InvalidKeyException;

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        // The software factory parses the spec, then a new HSM object is made. Every call creates
        // another object.
        return (PublicKey) translateSpecKey(softwareFactory().generatePublic(keySpec));
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        return (PrivateKey) translateSpecKey(softwareFactory().generatePrivate(keySpec));
    }

    /** Specs of public keys come from the software factory; private HSM keys have none. */
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        return softwareFactory().getKeySpec(key, keySpec);
    }

    /**
     * A Luna key of this algorithm comes back as itself; a software key is brought onto the HSM.
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Key is null");
        }
        // The comparison is exact and case-sensitive. For example, an "ECDSA" key is refused by
        // the "EC" factory.
        if (!mAlgorithm.equals(key.getAlgorithm())) {
            throw new InvalidKeyException(mAlgorithm + " key expected, not " + key.getAlgorithm());
        }
        if (key instanceof LunaKey) {
            return key;
        }
        if (key instanceof PrivateKey) {
            byte[] encoded = key.getEncoded();
            // Without a PKCS#8 encoding there is nothing to import.
            if (!"PKCS#8".equals(key.getFormat()) || encoded == null) {
                throw new InvalidKeyException("Private key without a PKCS#8 encoding");
            }
            return LunaKey.InjectPrivateKey(encoded, LunaKey.GetKeyType(mAlgorithm));
        }
        if (key instanceof PublicKey) {
            return TranslatePublicKey((PublicKey) key);
        }
        throw new InvalidKeyException("Public or private key expected");
    }

    private Key translateSpecKey(Key key) throws InvalidKeySpecException {
        try {
            return engineTranslateKey(key);
        } catch (InvalidKeyException ikex) {
            // Wrapped so the spec methods throw only their declared InvalidKeySpecException.
            throw new InvalidKeySpecException(ikex);
        }
    }

    /** A KeyFactory of this algorithm from a provider other than LunaProvider. */
    private KeyFactory softwareFactory() throws InvalidKeySpecException {
        // Providers come in preference order; null means none offers the algorithm.
        Provider[] providers = Security.getProviders("KeyFactory." + mAlgorithm);
        if (providers != null) {
            for (Provider provider : providers) {
                // LunaProvider is skipped so that parsing never comes back into this factory and
                // recurses.
                if (!(provider instanceof LunaProvider)) {
                    try {
                        return KeyFactory.getInstance(mAlgorithm, provider);
                    } catch (NoSuchAlgorithmException nsaex) {
                        // listed for the algorithm, so not expected; try the next one
                    }
                }
            }
        }
        throw new InvalidKeySpecException("No software " + mAlgorithm + " KeyFactory to parse the key spec");
    }
}
