/*
 * Tests the provider's AES/CBC/NoPadding cipher against SunJCE: ciphertext must match byte for
 * byte, decryption must invert it, and streamed updates must buffer partial blocks. Further tests
 * cover IV generation on encrypt, refusal of a missing IV on decrypt, release of the session after
 * a failed HSM call, and key wrapping and unwrapping. Login in @BeforeAll and logout in @AfterAll
 * bracket all the tests, which share the fixed IV and the 48-byte plaintext.
 */
package com.rallelin.luna.provider.cipher;

import static org.junit.jupiter.api.Assertions.*;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.exception.LunaException;
import com.rallelin.luna.provider.LunaProvider;
import com.rallelin.luna.provider.key.LunaKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LunaCipherAESCbcTest {
    private static final String AES_CBC = "AES/CBC/NoPadding";
    private static final Provider LUNA = LunaProvider.getInstance();
    private static final IvParameterSpec IV = new IvParameterSpec(bytes(16, 100));
    private static final byte[] DATA = bytes(48, 0);

    /**
     * Fills len bytes counting up from start, wrapping through the byte cast; bytes(16, 100) gives
     * 100..115.
     */
    private static byte[] bytes(int len, int start) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++)
            b[i] = (byte) (start + i);
        return b;
    }

    /**
     * Reference ciphertext of DATA from SunJCE, against which the Luna results are compared.
     */
    private static byte[] jdkEncrypt(Key key, IvParameterSpec iv) throws Exception {
        Cipher jdk = Cipher.getInstance(AES_CBC, "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key, iv);
        return jdk.doFinal(DATA);
    }

    @BeforeAll
    static void login() {
        if (!LunaSlotManager.getInstance().isLoggedIn())
            LunaSlotManager.getInstance().login("userpin");
    }

    @AfterAll
    static void logout() {
        if (LunaSlotManager.getInstance().isLoggedIn())
            LunaSlotManager.getInstance().logout();
    }

    @Test
    void encryptsAsTheJdkAndDecrypts() throws Exception {
        // Both 16-byte and 32-byte keys are checked, and the one Cipher instance is re-initialised
        // from encrypt to decrypt.
        for (int len : new int[] { 16, 32 }) {
            SecretKeySpec key = new SecretKeySpec(bytes(len, 7), "AES");
            byte[] expected = jdkEncrypt(key, IV);
            Cipher c = Cipher.getInstance(AES_CBC, LUNA);
            c.init(Cipher.ENCRYPT_MODE, key, IV);
            assertArrayEquals(expected, c.doFinal(DATA), "key of " + len + " bytes");
            c.init(Cipher.DECRYPT_MODE, key, IV);
            assertArrayEquals(DATA, c.doFinal(expected));
        }
    }

    @Test
    void updatesAfterAPartialBlock() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(16, 7), "AES");
        Cipher c = Cipher.getInstance(AES_CBC, LUNA);
        c.init(Cipher.ENCRYPT_MODE, key, IV);
        // With 10 bytes buffered there is no full block yet, so update returns null. Ten more make
        // 20: one 16-byte block goes out and 4 stay buffered. doFinal adds 28 for 32 bytes, two
        // blocks, so the total is 16 + 32 = 48.
        assertNull(c.update(DATA, 0, 10));
        byte[] first = c.update(DATA, 10, 10);
        byte[] last = c.doFinal(DATA, 20, 28);
        assertEquals(16, first.length);
        byte[] all = Arrays.copyOf(first, 48);
        System.arraycopy(last, 0, all, 16, last.length);
        assertArrayEquals(jdkEncrypt(key, IV), all);
    }

    @Test
    void generatesAnIvOnEncryptOnly() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(16, 7), "AES");
        Cipher c = Cipher.getInstance(AES_CBC, LUNA);
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = c.getIV();
        assertEquals(16, iv.length);
        assertArrayEquals(iv, c.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
        byte[] ct = c.doFinal(DATA);
        assertArrayEquals(jdkEncrypt(key, new IvParameterSpec(iv)), ct);
        // A second encrypt init without an IV must generate an IV that differs from the first.
        c.init(Cipher.ENCRYPT_MODE, key);
        assertFalse(Arrays.equals(iv, c.getIV()));

        Cipher d = Cipher.getInstance(AES_CBC, LUNA);
        // Decrypt takes the IV through the encrypt cipher's AlgorithmParameters. A decrypt init
        // with no IV at all must raise InvalidKeyException.
        d.init(Cipher.DECRYPT_MODE, key, c.getParameters());
        assertArrayEquals(DATA, d.doFinal(jdkEncrypt(key, new IvParameterSpec(c.getIV()))));
        assertThrows(InvalidKeyException.class, () -> d.init(Cipher.DECRYPT_MODE, key));
    }

    @Test
    void partialCiphertextBlockIsRefused() throws Exception {
        Cipher c = Cipher.getInstance(AES_CBC, LUNA);
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(16, 7), "AES"), IV);
        // 20 bytes is one block plus 4, which NoPadding cannot decrypt.
        assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(new byte[20]));
    }

    @Test
    void aFailedHsmInitReleasesItsSessionOnlyOnce() throws Throwable {
        LunaKey key = (LunaKey) SecretKeyFactory.getInstance("AES", LUNA)
                .translateKey(new SecretKeySpec(bytes(16, 7), "AES"));
        // The key is imported, then its HSM object is deleted directly through LunaAPI so the next
        // operation with it fails.
        LunaSession s = LunaSessionManager.getSession(key);
        new LunaAPI().DeleteKey(s.GetSessionHandle(), key.GetHandle());
        s.Free();
        LunaCipherAESCbc spi = new LunaCipherAESCbc();
        // engineInit still succeeds; the failure surfaces only in engineDoFinal, which is where
        // the session must be released.
        spi.engineInit(Cipher.ENCRYPT_MODE, key, IV, new SecureRandom());
        assertThrows(LunaException.class, () -> spi.engineDoFinal(DATA, 0, DATA.length));
        // The session released by the failed call may be handed out again here. If finalize
        // released it a second time, the next getSession could return this same object, which
        // assertNotSame would catch.
        LunaSession inUse = LunaSessionManager.getSession(key);
        spi.finalize();
        LunaSession next = LunaSessionManager.getSession(key);
        assertNotSame(inUse, next);
        next.Free();
        inUse.Free();
    }

    @Test
    void wrapsSoftwareAndHsmKeys() throws Exception {
        SecretKeyFactory skf = SecretKeyFactory.getInstance("AES", LUNA);
        SecretKey kek = skf.translateKey(new SecretKeySpec(bytes(16, 50), "AES"));
        SecretKeySpec soft = new SecretKeySpec(bytes(32, 3), "AES");
        assertUnwrapsTo(kek, soft, soft);

        // The HSM-resident key is wrapped with extractable secret keys switched on; the finally
        // block switches the setting off even if the assertion fails.
        LunaSlotManager.getInstance().setSecretKeysExtractable(true);
        try {
            SecretKeySpec other = new SecretKeySpec(bytes(16, 9), "AES");
            assertUnwrapsTo(kek, skf.translateKey(other), other);
        } finally {
            LunaSlotManager.getInstance().setSecretKeysExtractable(false);
        }
    }

    /**
     * Wraps toWrap under kek with a generated IV, then unwraps with the same parameters.
     * Decrypting SunJCE ciphertext made with plain shows that the unwrapped HSM key holds plain's
     * key material.
     */
    private static void assertUnwrapsTo(SecretKey kek, Key toWrap, SecretKeySpec plain) throws Exception {
        Cipher c = Cipher.getInstance(AES_CBC, LUNA);
        c.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = c.wrap(toWrap);
        c.init(Cipher.UNWRAP_MODE, kek, c.getParameters());
        Key unwrapped = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertTrue(unwrapped instanceof LunaKey);
        c.init(Cipher.DECRYPT_MODE, unwrapped, IV);
        assertArrayEquals(DATA, c.doFinal(jdkEncrypt(plain, IV)));
    }
}
