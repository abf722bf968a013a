/*
 * Signs with JDK-generated RSA, EC and DSA keys through the provider's Signature algorithms and
 * verifies each signature with Luna and, for most cases, with the JDK. A one-character change in
 * the message must make verification fail. Further tests cover PSS parameters read back from and
 * pushed into the signature, X9.31 raw and hashed variants with and without a policy change, and
 * malformed or out-of-range ECDSA signatures. The key pairs are made once and shared, and the slot
 * stays logged in for the whole class.
 */
package com.rallelin.luna.provider.signature;

import static org.junit.jupiter.api.Assertions.*;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.exception.LunaMechanismInvalidException;
import com.rallelin.luna.provider.LunaProvider;

import java.security.*;
import java.security.spec.*;
import java.util.Map;

import org.junit.jupiter.api.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class LunaSignatureTest {

    static final byte[] MSG = "message to sign".getBytes();
    /**
     * Differs from MSG only in the case of its last letter.
     */
    static final byte[] OTHER = "message to sigN".getBytes();
    /**
     * Filled once in setUp with an RSA 2048 pair, P-256 and P-384 EC pairs and a DSA 1024 pair.
     */
    static Map<String, KeyPair> keys;

    @BeforeAll
    static void setUp() throws Exception {
        if (!LunaSlotManager.getInstance().isLoggedIn()) {
            LunaSlotManager.getInstance().login("userpin");
        }
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPairGenerator ec384 = KeyPairGenerator.getInstance("EC");
        ec384.initialize(new ECGenParameterSpec("secp384r1"));
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
        dsa.initialize(1024);
        keys = Map.of("RSA", rsa.generateKeyPair(), "EC256", ec.generateKeyPair(), "EC384",
                ec384.generateKeyPair(), "DSA", dsa.generateKeyPair());
    }

    @AfterAll
    static void tearDown() {
        LunaSlotManager.getInstance().logout();
    }

    /** Signs MSG on the HSM; checks the signature with Luna (and that OTHER fails); returns it. */
    static byte[] signAndVerify(String alg, KeyPair kp, byte[] msg, byte[] other) throws Exception {
        Signature luna = Signature.getInstance(alg, LunaProvider.getInstance());
        luna.initSign(kp.getPrivate());
        luna.update(msg);
        byte[] sig = luna.sign();
        // Signature.verify resets the object to its initVerify state, so update(other) starts a
        // fresh message instead of appending to MSG.
        luna.initVerify(kp.getPublic());
        luna.update(msg);
        assertTrue(luna.verify(sig), alg);
        luna.update(other);
        assertFalse(luna.verify(sig), alg);
        return sig;
    }

    static boolean jdkVerify(String alg, AlgorithmParameterSpec spec, KeyPair kp, byte[] sig) throws Exception {
        Signature jdk = Signature.getInstance(alg);
        // A null spec leaves the JDK defaults; RSASSA-PSS needs its spec set before initVerify.
        if (spec != null) {
            jdk.setParameter(spec);
        }
        jdk.initVerify(kp.getPublic());
        jdk.update(MSG);
        return jdk.verify(sig);
    }

    @ParameterizedTest
    @CsvSource({ "SHA1withRSA,RSA,SHA1withRSA", "SHA224withRSA,RSA,SHA224withRSA", "SHA256withRSA,RSA,SHA256withRSA",
            "SHA384withRSA,RSA,SHA384withRSA", "SHA512withRSA,RSA,SHA512withRSA",
            "SHA1withECDSA,EC256,SHA1withECDSA", "SHA224withECDSA,EC384,SHA224withECDSA",
            "SHA256withECDSA,EC256,SHA256withECDSA", "SHA384withECDSA,EC384,SHA384withECDSA",
            "SHA512withECDSA,EC256,SHA512withECDSA", "SHA256withECDSAGBCS,EC384,SHA256withECDSA",
            "SHA1withDSA,DSA,SHA1withDSA" })
    void jdkVerifiesLunaSignature(String alg, String key, String jdkAlg) throws Exception {
        // jdkAlg names the JDK algorithm that must accept the Luna signature; for
        // SHA256withECDSAGBCS it is plain SHA256withECDSA.
        KeyPair kp = keys.get(key);
        assertTrue(jdkVerify(jdkAlg, null, kp, signAndVerify(alg, kp, MSG, OTHER)), alg);
    }

    @ParameterizedTest
    @ValueSource(strings = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" })
    void pssVerifiedByJdk(String digest) throws Exception {
        KeyPair kp = keys.get("RSA");
        String alg = digest + "withRSAandPSS";
        // The digest, MGF and salt for PSS are read from Luna's default parameters and handed to
        // the JDK verifier.
        PSSParameterSpec spec = Signature.getInstance(alg, LunaProvider.getInstance()).getParameters()
                .getParameterSpec(PSSParameterSpec.class);
        assertEquals(digest, spec.getDigestAlgorithm());
        assertTrue(jdkVerify("RSASSA-PSS", spec, kp, signAndVerify(alg, kp, MSG, OTHER)), alg);
    }

    @Test
    void pssSetParameterAcceptsSaltRejectsDigest() throws Exception {
        KeyPair kp = keys.get("RSA");
        Signature luna = Signature.getInstance("SHA256withRSAandPSS", LunaProvider.getInstance());
        PSSParameterSpec salt10 = new PSSParameterSpec("SHA256", "MGF1", MGF1ParameterSpec.SHA256, 10, 1);
        // A salt length of 10 set before initSign is used for signing, since the JDK accepts the
        // signature under the same spec.
        luna.setParameter(salt10);
        luna.initSign(kp.getPrivate());
        luna.update(MSG);
        assertTrue(jdkVerify("RSASSA-PSS", salt10, kp, luna.sign()));
        PSSParameterSpec sha1 = new PSSParameterSpec("SHA1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1);
        // A SHA-1 spec on this SHA-256 algorithm is refused, and the earlier salt length of 10
        // stays in place.
        assertThrows(InvalidAlgorithmParameterException.class, () -> luna.setParameter(sha1));
        assertEquals(10, luna.getParameters().getParameterSpec(PSSParameterSpec.class).getSaltLength());
    }

    static final String[] X931 = { "RSAX9_31", "RSAX9_31NonFips", "SHA1withRSAX9_31", "SHA224withRSAX9_31",
            "SHA256withRSAX9_31", "SHA384withRSAX9_31", "SHA512withRSAX9_31", "SHA1withRSAX9_31NonFips",
            "SHA224withRSAX9_31NonFips", "SHA256withRSAX9_31NonFips", "SHA384withRSAX9_31NonFips",
            "SHA512withRSAX9_31NonFips" };

    /** Raw X9.31 signs a SHA-256 digest followed by its trailer 0x34 0xCC. */
    static byte[] x931Data(String alg, byte[] msg) throws Exception {
        // Hashed variants take the message itself; only the raw names that start with RSA get the
        // 32 + 2 = 34 bytes.
        if (!alg.startsWith("RSA")) {
            return msg;
        }
        byte[] d = MessageDigest.getInstance("SHA-256").digest(msg);
        byte[] data = java.util.Arrays.copyOf(d, d.length + 2);
        data[d.length] = 0x34;
        data[d.length + 1] = (byte) 0xCC;
        return data;
    }

    @Test
    void x931SignsAndVerifies() throws Exception {
        for (String alg : X931) {
            signAndVerify(alg, keys.get("RSA"), x931Data(alg, MSG), x931Data(alg, OTHER));
        }
    }

    @Test
    void x931NonFipsRefusedInFipsMode() throws Exception {
        // Policy setting 12 is changed to 0 for the loop and set back to 1 in finally, even if an
        // assertion fails. While it is 0, names ending in NonFips must fail at sign with
        // LunaMechanismInvalidException and the others must still sign.
        LunaAPI.setHSMPolicySetting(12, 0);
        try {
            for (String alg : X931) {
                Signature luna = Signature.getInstance(alg, LunaProvider.getInstance());
                luna.initSign(keys.get("RSA").getPrivate());
                luna.update(x931Data(alg, MSG));
                if (alg.endsWith("NonFips")) {
                    assertThrows(LunaMechanismInvalidException.class, luna::sign, alg);
                } else {
                    assertNotNull(luna.sign());
                }
            }
        } finally {
            LunaAPI.setHSMPolicySetting(12, 1);
        }
    }

    @Test
    void ecdsaRejectsBadDerAndOutOfRangeValues() throws Exception {
        KeyPair kp = keys.get("EC256");
        Signature luna = Signature.getInstance("SHA256withECDSA", LunaProvider.getInstance());
        luna.initVerify(kp.getPublic());
        luna.update(MSG);
        // Truncated DER must throw SignatureException rather than return false.
        assertThrows(SignatureException.class, () -> luna.verify(new byte[] { 0x30, 0x03, 0x02, 0x01 }));
        // r = 2^256 does not fit the 32-byte r||s of P-256: not a valid signature
        byte[] big = new byte[33];
        big[0] = 1;
        // 0x30 39 opens a 39-byte SEQUENCE. Inside are INTEGER r, which is 2 header bytes plus 33
        // bytes (a 1 then 32 zeros), and INTEGER s, which is 2 header bytes plus 0x01 0x01. That
        // makes 35 + 4 = 39, and the 2-byte outer header brings the total to 41.
        byte[] der = new byte[41];
        byte[] head = { 0x30, 39, 0x02, 33 };
        System.arraycopy(head, 0, der, 0, 4);
        System.arraycopy(big, 0, der, 4, 33);
        byte[] tail = { 0x02, 0x02, 0x01, 0x01 };
        System.arraycopy(tail, 0, der, 37, 4);
        luna.update(MSG);
        // Well-formed DER whose r is out of range is reported as a failed verification, not as an
        // exception.
        assertFalse(luna.verify(der));
    }
}
