package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaCKAttribute;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.LunaTokenObject;
import com.rallelin.luna.X509.AsnOctetString;
import com.rallelin.luna.exception.LunaCryptokiException;
import com.rallelin.luna.exception.LunaException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Destroyable;

/**
 * A key that lives on the HSM as an object of a slot; the Java object holds its handle and the
 * public parts read when it was made. Private and secret material never leaves the HSM.
 */
public abstract class LunaKey extends LunaTokenObject implements Key, Destroyable {

    /** Key type for an algorithm the HSM does not know; the HSM rejects it. */
    private static final long UNKNOWN_KEY_TYPE = -1L;
    /**
     * HSM return code for a refused attribute value; ImportKey turns only this code into
     * InvalidKeyException.
     */
    private static final long CKR_ATTRIBUTE_VALUE_INVALID = 0x13L;
    /** IV of the import wrap; the HSM takes it as a DER OCTET STRING. */
    private static final byte[] IMPORT_IV = "12345678".getBytes(StandardCharsets.US_ASCII);
    /**
     * Encoded once and passed as the parameter of every import unwrap.
     */
    private static final byte[] IMPORT_PARAMS = AsnOctetString.ConstructOctetString(IMPORT_IV).getEncoded();
    private static final long CKM_DES3_CBC = 0x133L;
    private static final long CKM_DES3_CBC_PAD = 0x136L;

    private final String mAlgorithm;

    LunaKey(int handle, int slot, String algorithm) {
        super(handle, slot);
        mAlgorithm = algorithm;
    }

    /**
     * @return the HSM handle of the key
     * @throws LunaException once the key was destroyed, deleted by logout or collected
     */
    public int GetKeyHandle() {
        // A handle of 0 or less means deleted; isDestroyed uses the same test.
        int handle = GetHandle();
        if (handle <= 0) {
            throw new LunaException("Key has been deleted from the HSM");
        }
        return handle;
    }

    /** @return the key size in bits */
    public abstract int getKeySize();

    @Override
    public String getAlgorithm() {
        return mAlgorithm;
    }

    /** Private and secret keys have no encoding: their material stays on the HSM. */
    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    /** Deletes the object on the HSM; every Java object of the same handle is marked deleted. */
    @Override
    public void destroy() {
        DestroyObject();
    }

    @Override
    public boolean isDestroyed() {
        return GetHandle() <= 0;
    }

    /**
     * Makes the Java object for an existing secret or private key object from its class and key
     * type. (Public key objects are made only by the public key constructors.)
     */
    public static LunaKey LocateKeyByHandle(int handle, int slot) {
        // Both attributes are read as unsigned big-endian numbers. A class and type pair not
        // listed below falls through to the exception.
        long keyClass = GetLongAttribute(handle, slot, LunaAPI.CKA_CLASS);
        long keyType = GetLongAttribute(handle, slot, LunaAPI.CKA_KEY_TYPE);
        if (keyClass == LunaAPI.CKO_SECRET_KEY) {
            if (keyType == LunaAPI.CKK_AES) {
                return new LunaSecretKey(handle, slot, "AES");
            } else if (keyType == LunaAPI.CKK_DES3) {
                return new LunaSecretKey(handle, slot, "DESede");
            }
        } else if (keyClass == LunaAPI.CKO_PRIVATE_KEY) {
            if (keyType == LunaAPI.CKK_RSA) {
                return new LunaPrivateKeyRsa(handle, slot);
            } else if (keyType == LunaAPI.CKK_EC) {
                return new LunaPrivateKeyEc(handle, slot);
            } else if (keyType == LunaAPI.CKK_DSA) {
                return new LunaPrivateKeyDsa(handle, slot);
            }
        }
        // Public key objects also end here, since only secret and private classes are handled.
        throw new LunaException("Unsupported key object " + handle + ": class " + keyClass + ", type " + keyType);
    }

    /**
     * @return the HSM key type of a JCA algorithm name, or -1 (refused by the HSM) when unknown
     */
    public static long GetKeyType(String alg) {
        // Null is treated like an unknown name rather than throwing.
        if (alg == null) {
            return UNKNOWN_KEY_TYPE;
        }
        switch (alg) {
        case "RSA":
            return LunaAPI.CKK_RSA;
        case "DSA":
            return LunaAPI.CKK_DSA;
        case "EC":
        // "ECDSA" and "DES3" are accepted as aliases of the JCA names.
        case "ECDSA":
            return LunaAPI.CKK_EC;
        case "DESede":
        case "DES3":
            return LunaAPI.CKK_DES3;
        case "AES":
            return LunaAPI.CKK_AES;
        default:
            return UNKNOWN_KEY_TYPE;
        }
    }

    /** Imports a PKCS#8 encoded private key into the default slot. */
    public static PrivateKey InjectPrivateKey(byte[] pkcs8, long keyType) throws InvalidKeyException {
        // The cast holds because LocateKeyByHandle makes only PrivateKey classes for
        // CKO_PRIVATE_KEY.
        return (PrivateKey) ImportKey(pkcs8, keyType, LunaAPI.CKO_PRIVATE_KEY);
    }

    /** Imports the raw bytes of a secret key into the default slot. */
    public static SecretKey InjectSecretKey(byte[] raw, long keyType) throws InvalidKeyException {
        return (SecretKey) ImportKey(raw, keyType, LunaAPI.CKO_SECRET_KEY);
    }

    /**
     * Encrypts the key bytes in software under the plain bytes of the slot's second wrapping key,
     * then unwraps them on the HSM with that key. A value the HSM refuses is an invalid key; other
     * HSM errors (such as not logged in) pass through unchanged.
     */
    private static LunaKey ImportKey(byte[] keyBytes, long keyType, long keyClass) throws InvalidKeyException {
        // Checked before any HSM call, so a null encoding creates nothing on the HSM.
        if (keyBytes == null) {
            throw new InvalidKeyException("No key encoding to import");
        }
        LunaSlotManager lsm = LunaSlotManager.getInstance();
        int slot = lsm.getDefaultSlot();
        // The handle call first: it makes the key whose bytes are read next.
        int kekHandle = lsm.getWrappingKeyHandleToo(slot);
        byte[] kek = lsm.getWrappingKeyBytesToo(slot);
        boolean secret = keyClass == LunaAPI.CKO_SECRET_KEY;
        byte[] wrapped;
        try {
            // Secret keys are wrapped without padding, so their length must be a multiple of 8
            // bytes; PKCS#8 keys of any length are padded. Example: a 16-byte AES key wraps to 16
            // bytes, a 100-byte PKCS#8 key to 104.
            Cipher des3 = Cipher.getInstance(secret ? "DESede/CBC/NoPadding" : "DESede/CBC/PKCS5Padding");
            des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "DESede"), new IvParameterSpec(IMPORT_IV));
            wrapped = des3.doFinal(keyBytes);
        } catch (IllegalBlockSizeException ex) {
            // Only reachable with NoPadding, that is, for secret keys.
            throw new InvalidKeyException("Key length must be a multiple of 8 bytes", ex);
        } catch (GeneralSecurityException gsex) {
            // Failures not caused by the key length are reported as a LunaException, not as an
            // invalid key.
            throw new LunaException("Unable to wrap the key for import", gsex);
        }
        int handle;
        LunaSession session = LunaSessionManager.getSession(slot);
        try {
            // The mechanism must match the padding chosen above. Only secret keys can be made
            // extractable, and only when the slot manager allows it.
            handle = lsm.getLunaAPI().UnwrapKey(session.GetSessionHandle(), kekHandle,
                    secret ? CKM_DES3_CBC : CKM_DES3_CBC_PAD, IMPORT_PARAMS, wrapped, keyType, keyClass,
                    secret && lsm.areSecretKeysExtractable(), false);
        } catch (LunaCryptokiException lcex) {
            if (lcex.GetCKRValue() == CKR_ATTRIBUTE_VALUE_INVALID) {
                throw new InvalidKeyException("The HSM refused the key", lcex);
            }
            // Any other return code is passed through unchanged.
            throw lcex;
        } finally {
            // The session is freed on success and on failure.
            session.Free();
        }
        // Class and type are read back from the new object, so the returned class matches what the
        // HSM stored.
        return LocateKeyByHandle(handle, slot);
    }

    /**
     * Creates a public key object on the default slot from its type and attributes.
     */
    static int CreatePublicObject(long keyType, LunaCKAttribute... attributes) {
        // CKA_CLASS and CKA_KEY_TYPE always come first, then the given attributes in order.
        // Example: two attributes give a template of four.
        LunaCKAttribute[] template = new LunaCKAttribute[attributes.length + 2];
        template[0] = new LunaCKAttribute(LunaAPI.CKA_CLASS, EncodeLong(LunaAPI.CKO_PUBLIC_KEY));
        template[1] = new LunaCKAttribute(LunaAPI.CKA_KEY_TYPE, EncodeLong(keyType));
        System.arraycopy(attributes, 0, template, 2, attributes.length);
        LunaSlotManager lsm = LunaSlotManager.getInstance();
        LunaSession session = LunaSessionManager.getSession(lsm.getDefaultSlot());
        try {
            return lsm.getLunaAPI().CreateObject(session.GetSessionHandle(), template);
        } finally {
            session.Free();
        }
    }

    static int DefaultSlot() {
        return LunaSlotManager.getInstance().getDefaultSlot();
    }

    /** The one attribute read: the value of an attribute of an object of the slot. */
    static byte[] GetAttribute(int handle, int slot, long type) {
        LunaSession session = LunaSessionManager.getSession(slot);
        try {
            return LunaSlotManager.getInstance().getLunaAPI().GetAttributeValue(session.GetSessionHandle(), handle, type);
        } finally {
            session.Free();
        }
    }

    static long GetLongAttribute(int handle, int slot, long type) {
        // longValue keeps only the low 64 bits of the value.
        return GetBigIntegerAttribute(handle, slot, type).longValue();
    }

    static BigInteger GetBigIntegerAttribute(int handle, int slot, long type) {
        // Signum 1 reads the bytes as unsigned, so a high first bit is not taken as a sign. An
        // empty value gives zero.
        return new BigInteger(1, GetAttribute(handle, slot, type));
    }

    /** Unsigned big-endian magnitude of a non-negative number, as the HSM takes big integers. */
    static byte[] Magnitude(BigInteger value) {
        // toByteArray adds a leading zero byte when the top bit is set. Example: 255 gives {0x00,
        // 0xFF}, returned as {0xFF}. Zero gives {0x00}, kept because its length is 1.
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] magnitude = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, magnitude, 0, magnitude.length);
            return magnitude;
        }
        return bytes;
    }

    private static byte[] EncodeLong(long value) {
        byte[] encoded = new byte[4];
        // Only the low 32 bits of the value are encoded into the 4 bytes.
        LunaAPI.EncodeInteger(encoded, 0, (int) value);
        return encoded;
    }
}
