/*
 * Registers the HSM-backed services by mapping JCA service names to implementation class names.
 * Every class name is built from the package prefix, and the JCA loads the class when the service
 * is requested. One shared instance is created when the class loads.
 */
package com.rallelin.luna.provider;

import java.security.Provider;

/**
 * The JCA provider whose services do their cryptography on the HSM.
 */
public class LunaProvider extends Provider {

    private static final long serialVersionUID = 1L;
    /**
     * Every registered class name starts with this prefix, so the subpackage names used below must
     * match the real packages.
     */
    private static final String PACKAGE = "com.rallelin.luna.provider.";
    /**
     * Built eagerly; the public constructor still allows separate instances.
     */
    private static final LunaProvider INSTANCE = new LunaProvider();

    public LunaProvider() {
        super("LunaProvider", "1.0", "JCA provider doing its cryptography on an HSM");
        put("SecureRandom.LunaRNG", PACKAGE + "LunaSecureRandom");
        put("Cipher.AES/CBC/NoPadding", PACKAGE + "cipher.LunaCipherAESCbc");
        // Signature classes are named LunaSignature<algorithm>.
        for (String digest : new String[] { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" }) {
            for (String scheme : new String[] { "withRSA", "withRSAandPSS", "withRSAX9_31", "withRSAX9_31NonFips",
                    "withECDSA" }) {
                putSignature(digest + scheme);
            }
        }
        // These algorithms fall outside the digest-by-scheme grid, so they are added one by one.
        putSignature("RSAX9_31");
        putSignature("RSAX9_31NonFips");
        putSignature("SHA256withECDSAGBCS");
        putSignature("SHA1withDSA");
        for (String params : new String[] { "OAEP", "PSS", "RC2", "PRFKDF" }) {
            put("AlgorithmParameters." + params, PACKAGE + "param.LunaParameters" + params);
        }
        put("KeyFactory.RSA", PACKAGE + "key.LunaKeyFactoryRsa");
        put("KeyFactory.EC", PACKAGE + "key.LunaKeyFactoryEc");
        put("KeyFactory.DSA", PACKAGE + "key.LunaKeyFactoryDsa");
        put("SecretKeyFactory.AES", PACKAGE + "key.LunaSecretKeyFactoryAes");
    }

    public static LunaProvider getInstance() {
        return INSTANCE;
    }

    private void putSignature(String algorithm) {
        put("Signature." + algorithm, PACKAGE + "signature.LunaSignature" + algorithm);
    }
}
