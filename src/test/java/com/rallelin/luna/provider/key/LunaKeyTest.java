/*
 * Checks how the provider's key factories bring software keys onto the HSM and what later happens
 * to those objects. Imported private, public and secret keys become the matching Luna key classes,
 * and the public keys keep their JDK encoding. Other tests cover an import refused without login,
 * explicit destroy, deletion of unreferenced keys by a background auditor, and loss of every key
 * handle at logout. Each test logs in before it runs and logs out after, and onHsm checks whether
 * an object exists by its handle.
 */
package com.rallelin.luna.provider.key;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.exception.LunaCryptokiException;
import com.rallelin.luna.exception.LunaException;
import com.rallelin.luna.provider.LunaProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.stream.IntStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LunaKeyTest {

    private final LunaSlotManager lsm = LunaSlotManager.getInstance();

    @BeforeEach
    void login() {
        if (!lsm.isLoggedIn()) {
            lsm.login("userpin");
        }
    }

    // Logout destroys the slot's objects, so each test starts on an empty partition.
    @AfterEach
    void logout() {
        if (lsm.isLoggedIn()) {
            lsm.logout();
        }
    }

    /**
     * The Luna KeyFactory for alg imports a software key onto the HSM and returns the Luna key
     * that wraps it.
     */
    private static Key translate(String alg, Key key) throws Exception {
        return KeyFactory.getInstance(alg, LunaProvider.getInstance()).translateKey(key);
    }

    private static LunaKey importAes() throws Exception {
        SecretKeyFactory skf = SecretKeyFactory.getInstance("AES", LunaProvider.getInstance());
        // Each call imports a new AES object, as the +4 count below shows.
        return (LunaKey) skf.translateKey(new SecretKeySpec(new byte[16], "AES"));
    }

    /**
     * Uses the default JDK provider, so the generated keys start out in software.
     */
    private static KeyPairGenerator generator(String alg, int bits) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
        kpg.initialize(bits);
        return kpg;
    }

    private static boolean onHsm(int handle) {
        // Looks for handle among those that GetKeyList returns and frees the session in finally,
        // even if the call throws.
        LunaSession session = LunaSessionManager.getSession(0);
        try {
            return IntStream.of(new LunaAPI().GetKeyList(session.GetSessionHandle())).anyMatch(h -> h == handle);
        } finally {
            session.Free();
        }
    }

    @Test
    void softwareKeysImportAsHsmObjects() throws Exception {
        PrivateKey rsa = generator("RSA", 1024).generateKeyPair().getPrivate();
        PrivateKey ec = generator("EC", 256).generateKeyPair().getPrivate();
        PrivateKey dsa = generator("DSA", 2048).generateKeyPair().getPrivate();
        importAes(); // makes the slot's wrapping keys before counting
        int before = lsm.getCurrentObjectCount();
        Key lunaRsa = translate("RSA", rsa);
        Key[] others = { translate("EC", ec), translate("DSA", dsa), importAes() };
        // The four new objects are the RSA, EC and DSA private keys plus the second AES key.
        assertEquals(before + 4, lsm.getCurrentObjectCount());
        assertInstanceOf(LunaPrivateKeyRsa.class, lunaRsa);
        assertInstanceOf(LunaPrivateKeyEc.class, others[0]);
        assertInstanceOf(LunaPrivateKeyDsa.class, others[1]);
        assertInstanceOf(LunaSecretKey.class, others[2]);
        // Translating a key that is already a Luna key gives back the same instance, with no new
        // import.
        assertSame(lunaRsa, translate("RSA", lunaRsa));
    }

    @Test
    void publicKeysBecomeHsmObjectsWithTheJdkEncoding() throws Exception {
        String[] algs = { "RSA", "EC", "DSA" };
        int[] bits = { 1024, 256, 2048 };
        for (int i = 0; i < algs.length; i++) {
            PublicKey soft = generator(algs[i], bits[i]).generateKeyPair().getPublic();
            KeyFactory kf = KeyFactory.getInstance(algs[i], LunaProvider.getInstance());
            // Each public key goes in as an X.509 encoding; it must then exist on the HSM and give
            // back the identical encoding.
            PublicKey luna = kf.generatePublic(new X509EncodedKeySpec(soft.getEncoded()));
            assertTrue(onHsm(((LunaKey) luna).GetKeyHandle()));
            assertArrayEquals(soft.getEncoded(), luna.getEncoded(), algs[i]);
        }
    }

    @Test
    void importBeforeLoginFailsWithNotLoggedIn() throws Exception {
        PrivateKey rsa = generator("RSA", 1024).generateKeyPair().getPrivate();
        lsm.logout();
        // Logout closed the slot's sessions; a refused login opens a new one, still not logged in.
        assertThrows(LunaException.class, () -> lsm.login("wrong pin"));
        LunaCryptokiException ex = assertThrows(LunaCryptokiException.class, () -> translate("RSA", rsa));
        assertEquals(0x101L, ex.GetCKRValue());
    }

    @Test
    void keyTheHsmRefusesIsAnInvalidKey() {
        byte[] notPkcs8 = new byte[] { 0x30, 3, 2, 1, 0 };
        // The malformed input must surface as the standard InvalidKeyException, not as a Cryptoki
        // exception.
        assertThrows(InvalidKeyException.class, () -> LunaKey.InjectPrivateKey(notPkcs8, LunaAPI.CKK_RSA));
    }

    @Test
    void destroyDeletesTheObjectAndTheKeyRefusesUse() throws Exception {
        LunaKey key = importAes();
        int handle = key.GetKeyHandle();
        // After destroy the object is gone from the HSM, and GetKeyHandle throws instead of
        // returning the stale handle.
        key.destroy();
        assertTrue(key.isDestroyed());
        assertFalse(onHsm(handle));
        assertThrows(LunaException.class, key::GetKeyHandle);
    }

    /**
     * The key reference lives only inside this method, so once the handle is returned nothing in
     * the test holds the key and it can be collected.
     */
    private static int importAndDrop() throws Exception {
        return importAes().GetKeyHandle();
    }

    @Test
    void droppedKeyIsDeletedByTheAuditor() throws Exception {
        int handle = importAndDrop();
        assertTrue(onHsm(handle));
        // the auditor runs every 5 s and keeps new objects for at least one full period
        for (int i = 0; i < 50 && onHsm(handle); i++) {
            System.gc();
            Thread.sleep(500);
        }
        assertFalse(onHsm(handle));
    }

    @Test
    void logoutMarksEveryKeyOfTheSlotDeleted() throws Exception {
        LunaKey[] keys = { importAes(), (LunaKey) translate("EC", generator("EC", 256).generateKeyPair().getPrivate()),
                (LunaKey) translate("RSA", generator("RSA", 1024).generateKeyPair().getPublic()) };
        // The AES key, the EC private key and the RSA public key all lose their handles. Because
        // the slot is already logged out, the @AfterEach logout is skipped.
        lsm.logout();
        for (LunaKey key : keys) {
            assertThrows(LunaException.class, key::GetKeyHandle);
        }
    }
}
