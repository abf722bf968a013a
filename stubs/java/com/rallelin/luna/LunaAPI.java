// Stand-in for the HSM and its PKCS#11 library (named in README.md): a simulated device, not the real one.
package com.rallelin.luna;

import com.rallelin.luna.X509.AsnAlgorithmIdentifier;
import com.rallelin.luna.X509.AsnCurveParameters;
import com.rallelin.luna.X509.AsnOctetString;
import com.rallelin.luna.X509.AsnSequence;
import com.rallelin.luna.exception.LunaCryptokiException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the HSM and its PKCS#11 library. Every instance talks to the same simulated
 * device, kept in static state: one slot (0) whose partition PIN is "userpin", its sessions, its
 * key objects (all session objects, destroyed on logout), its policies and its audit log. The
 * cryptography is done with the JDK's own providers; every error is raised through
 * LunaCryptokiException.ThrowNew with the PKCS#11 CKR code.
 */
public class LunaAPI {

    public static final long CKO_PUBLIC_KEY = 2, CKO_PRIVATE_KEY = 3, CKO_SECRET_KEY = 4;
    public static final long CKK_RSA = 0, CKK_DSA = 1, CKK_EC = 3, CKK_DES3 = 0x15, CKK_AES = 0x1F;
    public static final long CKA_CLASS = 0x0, CKA_VALUE = 0x11, CKA_KEY_TYPE = 0x100, CKA_DERIVE = 0x10C;
    public static final long CKA_MODULUS = 0x120, CKA_MODULUS_BITS = 0x121, CKA_PUBLIC_EXPONENT = 0x122;
    public static final long CKA_PRIME = 0x130, CKA_SUBPRIME = 0x131, CKA_BASE = 0x132;
    public static final long CKA_VALUE_LEN = 0x161, CKA_EXTRACTABLE = 0x162, CKA_EC_PARAMS = 0x180, CKA_EC_POINT = 0x181;
    public static final long CKR_ENCRYPTED_DATA_INVALID = 0x40, CKR_ENCRYPTED_DATA_LEN_RANGE = 0x41;

    private static final long CKR_SLOT_ID_INVALID = 0x03, CKR_GENERAL_ERROR = 0x05;
    private static final long CKR_ATTRIBUTE_SENSITIVE = 0x11, CKR_ATTRIBUTE_TYPE_INVALID = 0x12, CKR_ATTRIBUTE_VALUE_INVALID = 0x13;
    private static final long CKR_DATA_LEN_RANGE = 0x21, CKR_KEY_HANDLE_INVALID = 0x60, CKR_KEY_SIZE_RANGE = 0x62;
    private static final long CKR_KEY_FUNCTION_NOT_PERMITTED = 0x68, CKR_KEY_UNEXTRACTABLE = 0x6A;
    private static final long CKR_MECHANISM_INVALID = 0x70, CKR_MECHANISM_PARAM_INVALID = 0x71, CKR_OBJECT_HANDLE_INVALID = 0x82;
    private static final long CKR_OPERATION_ACTIVE = 0x90, CKR_OPERATION_NOT_INITIALIZED = 0x91, CKR_PIN_INCORRECT = 0xA0;
    private static final long CKR_SESSION_HANDLE_INVALID = 0xB3, CKR_TEMPLATE_INCOMPLETE = 0xD0;
    private static final long CKR_USER_ALREADY_LOGGED_IN = 0x100, CKR_USER_NOT_LOGGED_IN = 0x101, CKR_USER_TYPE_INVALID = 0x103;
    private static final long CKR_BUFFER_TOO_SMALL = 0x150;

    private static final long CKM_RSA_PKCS = 1, CKM_RSA_X9_31 = 0x0B, CKM_RSA_PKCS_PSS = 0x0D, CKM_DSA_SHA1 = 0x12;
    private static final long CKM_DES3_KEY_GEN = 0x131, CKM_DES3_CBC = 0x133, CKM_DES3_CBC_PAD = 0x136;
    private static final long CKM_ECDSA = 0x1041, CKM_AES_CBC = 0x1082;
    private static final long CKM_RSA_X9_31_NON_FIPS = 0x8000013EL, CKM_ECDSA_SHA256 = 0x80000161L;

    /** Hash behind the hash id and the MGF1 id of the 12-byte "Luna" PSS parameters. */
    private static final Map<Long, String> PSS_HASHES =
            Map.of(544L, "SHA-1", 597L, "SHA-224", 592L, "SHA-256", 608L, "SHA-384", 624L, "SHA-512");
    private static final Map<Long, String> MGF_HASHES =
            Map.of(1L, "SHA-1", 5L, "SHA-224", 2L, "SHA-256", 3L, "SHA-384", 4L, "SHA-512");
    private static final Map<Long, String> KEY_ALGORITHMS = Map.of(CKK_RSA, "RSA", CKK_DSA, "DSA", CKK_EC, "EC");
    private static final Set<Long> KNOWN_ATTRIBUTES = Set.of(CKA_CLASS, CKA_VALUE, CKA_KEY_TYPE, CKA_DERIVE,
            CKA_MODULUS, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT, CKA_PRIME, CKA_SUBPRIME, CKA_BASE, CKA_VALUE_LEN,
            CKA_EXTRACTABLE, CKA_EC_PARAMS, CKA_EC_POINT);

    private static final int SLOT = 0;
    private static final String PIN = "userpin";

    // The device. Every call holds the DEVICE lock while it reads or changes this state.
    private static final Object DEVICE = new Object();
    private static final SecureRandom RNG = new SecureRandom();
    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static final Map<Integer, KeyObject> objects = new TreeMap<>();
    private static final Map<Long, Long> policies = new HashMap<>(Map.of(12L, 1L));
    private static final List<String> auditLog = new ArrayList<>();
    private static int nextSession = 1;
    private static int nextObject = 1;
    private static boolean loggedIn;

    /** An object on the partition: a JDK key with its PKCS#11 class, key type and flags. */
    private record KeyObject(long cls, long type, Key key, boolean extractable, boolean derive) {
    }

    /** An open session; holds the cipher operation in progress, if any. */
    private static final class Session {
        Cipher op;
        boolean encrypt;
    }

    /** The "Luna" PSS parameters: message digest, MGF1 digest, salt length. */
    private record Pss(String hash, String mgf, int salt) {
    }

    public static void EncodeInteger(byte[] dest, int offset, int value) {
        ByteBuffer.wrap(dest, offset, 4).putInt(value);
    }

    /** Test hook: changes an HSM policy (policy 12 = 0 puts the device in FIPS mode). */
    public static void setHSMPolicySetting(long policy, long value) {
        synchronized (DEVICE) {
            policies.put(policy, value);
        }
    }

    /** Test hook: the messages LogExternal recorded. */
    public static List<String> getAuditLog() {
        synchronized (DEVICE) {
            return new ArrayList<>(auditLog);
        }
    }

    // ---- slots, sessions, login

    public int[] GetSlotList() {
        // The slot list is fixed here: it always holds the single slot 0, whereas a PKCS#11
        // library reports the slots of whatever devices are attached.
        return new int[]{SLOT};
    }

    public int OpenSession(int slot) {
        synchronized (DEVICE) {
            checkSlot("OpenSession", slot);
            sessions.put(nextSession, new Session());
            return nextSession++;
        }
    }

    public void CloseSession(int session) {
        synchronized (DEVICE) {
            // Closing a session here leaves every object in place, unlike PKCS#11's
            // C_CloseSession, which destroys the session objects that session created.
            if (sessions.remove(session) == null) {
                throw fail("CloseSession", CKR_SESSION_HANDLE_INVALID, 0);
            }
        }
    }

    public void CloseAllSessions(int slot) {
        synchronized (DEVICE) {
            checkSlot("CloseAllSessions", slot);
            // Objects survive this call in the stub, whereas PKCS#11's C_CloseAllSessions destroys
            // all session objects of the closed sessions.
            sessions.clear();
        }
    }

    public boolean IsSessionValid(int session) {
        synchronized (DEVICE) {
            return sessions.containsKey(session);
        }
    }

    public boolean IsLoggedIn(int session) {
        synchronized (DEVICE) {
            session("IsLoggedIn", session);
            return loggedIn;
        }
    }

    public void Login(int session, long userType, String pin) {
        synchronized (DEVICE) {
            session("Login", session);
            // Only user type 1 (CKU_USER) and one other value are accepted here; CKU_SO (0), which
            // PKCS#11 defines and a token accepts for the security officer, gives
            // CKR_USER_TYPE_INVALID in this stub.
            if (userType != 1 && userType != 0x80000001L) {
                throw fail("Login", CKR_USER_TYPE_INVALID, 0);
            }
            if (loggedIn) {
                throw fail("Login", CKR_USER_ALREADY_LOGGED_IN, 0);
            }
            // The PIN is fixed to the constant "userpin" in this stub; a real token checks the PIN
            // stored for the partition.
            if (!PIN.equals(pin)) {
                throw fail("Login", CKR_PIN_INCORRECT, 0);
            }
            loggedIn = true;
        }
    }

    /** Logs the slot out; its objects are all session objects, so they are destroyed. */
    public void Logout(int session) {
        synchronized (DEVICE) {
            session("Logout", session);
            if (!loggedIn) {
                throw fail("Logout", CKR_USER_NOT_LOGGED_IN, 0);
            }
            loggedIn = false;
            // Every object is cleared here, public keys included, whereas PKCS#11's C_Logout
            // destroys only the private session objects and leaves public session objects usable.
            objects.clear();
            for (Session s : sessions.values()) {
                s.op = null;
            }
        }
    }

    public long GetHSMPolicySetting(int slot, long policy) {
        synchronized (DEVICE) {
            checkSlot("GetHSMPolicySetting", slot);
            // Policies are read from an in-memory table in which only policy 12 is preset (to 1);
            // any other policy reads as 0 here instead of the device's configured value.
            return policies.getOrDefault(policy, 0L);
        }
    }

    public long LogExternal(int slot, int session, String msg) {
        synchronized (DEVICE) {
            checkSlot("LogExternal", slot);
            session("LogExternal", session);
            auditLog.add(msg);
            return 0;
        }
    }

    public void GenerateRandom(int session, byte[] out) {
        synchronized (DEVICE) {
            session("GenerateRandom", session);
            // Random bytes come from the JDK's SecureRandom in this stub rather than from the
            // device's generator.
            RNG.nextBytes(out);
        }
    }

    // ---- objects

    public int[] GetKeyList(int session) {
        synchronized (DEVICE) {
            session("GetKeyList", session);
            return objects.keySet().stream().mapToInt(Integer::intValue).toArray();
        }
    }

    public int GenerateSecretKey(int session, int keyLen, long mech, LunaCKAttribute[] template, boolean extractable,
            boolean derive) {
        synchronized (DEVICE) {
            String fn = "GenerateSecretKey";
            session(fn, session);
            // Only triple-DES key generation is accepted in this stub; a PKCS#11 token may also
            // offer other generation mechanisms, such as CKM_AES_KEY_GEN, which give
            // CKR_MECHANISM_INVALID here.
            if (mech != CKM_DES3_KEY_GEN) {
                throw fail(fn, CKR_MECHANISM_INVALID, 0);
            }
            if (!loggedIn) {
                throw fail(fn, CKR_USER_NOT_LOGGED_IN, 0);
            }
            if (keyLen != 24) {
                throw fail(fn, CKR_KEY_SIZE_RANGE, 0);
            }
            // Apart from CKA_DERIVE, the template's values are ignored here; a PKCS#11 token
            // applies them to the new key.
            Map<Long, byte[]> t = attributes(fn, template);
            try {
                KeyGenerator kg = KeyGenerator.getInstance("DESede");
                kg.init(168, RNG);
                return store(new KeyObject(CKO_SECRET_KEY, CKK_DES3, kg.generateKey(), extractable,
                        derive || flag(t, CKA_DERIVE)));
            } catch (GeneralSecurityException e) {
                throw fail(fn, CKR_GENERAL_ERROR, 0);
            }
        }
    }

    /** Creates a public key object from its PKCS#11 attributes. */
    public int CreateObject(int session, LunaCKAttribute[] template) {
        synchronized (DEVICE) {
            String fn = "CreateObject";
            session(fn, session);
            Map<Long, byte[]> t = attributes(fn, template);
            // Only public-key objects can be created in this stub, whereas PKCS#11's
            // C_CreateObject also takes other object classes, such as secret or private keys.
            if (number(fn, t, CKA_CLASS) != CKO_PUBLIC_KEY) {
                throw fail(fn, CKR_ATTRIBUTE_VALUE_INVALID, 0);
            }
            long type = number(fn, t, CKA_KEY_TYPE);
            String alg = KEY_ALGORITHMS.get(type);
            if (alg == null) {
                throw fail(fn, CKR_ATTRIBUTE_VALUE_INVALID, 0);
            }
            try {
                KeySpec spec;
                if (type == CKK_RSA) {
                    spec = new RSAPublicKeySpec(big(fn, t, CKA_MODULUS), big(fn, t, CKA_PUBLIC_EXPONENT));
                } else if (type == CKK_DSA) {
                    spec = new DSAPublicKeySpec(big(fn, t, CKA_VALUE), big(fn, t, CKA_PRIME), big(fn, t, CKA_SUBPRIME),
                            big(fn, t, CKA_BASE));
                } else {
                    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                    ap.init(required(fn, t, CKA_EC_PARAMS));
                    ECParameterSpec curve = ap.getParameterSpec(ECParameterSpec.class);
                    spec = new ECPublicKeySpec(point(fn, required(fn, t, CKA_EC_POINT), curve), curve);
                }
                PublicKey key = KeyFactory.getInstance(alg).generatePublic(spec);
                return store(new KeyObject(CKO_PUBLIC_KEY, type, key, true, flag(t, CKA_DERIVE)));
            } catch (GeneralSecurityException | IOException e) {
                throw fail(fn, CKR_ATTRIBUTE_VALUE_INVALID, 0);
            }
        }
    }

    public byte[] GetAttributeValue(int session, int handle, long attribute) {
        synchronized (DEVICE) {
            String fn = "GetAttributeValue";
            session(fn, session);
            KeyObject o = object(fn, handle, CKR_OBJECT_HANDLE_INVALID);
            Key k = o.key();
            if (attribute == CKA_CLASS) {
                return int32(o.cls());
            } else if (attribute == CKA_KEY_TYPE) {
                return int32(o.type());
            } else if (attribute == CKA_EXTRACTABLE) {
                return new byte[]{(byte) (o.extractable() ? 1 : 0)};
            } else if (attribute == CKA_DERIVE) {
                return new byte[]{(byte) (o.derive() ? 1 : 0)};
            } else if (attribute == CKA_VALUE_LEN && k instanceof SecretKey) {
                return int32(k.getEncoded().length);
            } else if (attribute == CKA_VALUE && o.cls() != CKO_PUBLIC_KEY) {
                throw fail(fn, CKR_ATTRIBUTE_SENSITIVE, handle);
            } else if (attribute == CKA_VALUE && k instanceof DSAPublicKey) {
                return magnitude(((DSAPublicKey) k).getY());
            } else if (k instanceof RSAKey) {
                BigInteger n = ((RSAKey) k).getModulus();
                BigInteger e = k instanceof RSAPublicKey ? ((RSAPublicKey) k).getPublicExponent()
                        : k instanceof RSAPrivateCrtKey ? ((RSAPrivateCrtKey) k).getPublicExponent() : null;
                if (attribute == CKA_MODULUS) {
                    return magnitude(n);
                } else if (attribute == CKA_MODULUS_BITS) {
                    return int32(n.bitLength());
                } else if (attribute == CKA_PUBLIC_EXPONENT && e != null) {
                    return magnitude(e);
                }
            } else if (k instanceof DSAKey) {
                DSAParams p = ((DSAKey) k).getParams();
                if (attribute == CKA_PRIME) {
                    return magnitude(p.getP());
                } else if (attribute == CKA_SUBPRIME) {
                    return magnitude(p.getQ());
                } else if (attribute == CKA_BASE) {
                    return magnitude(p.getG());
                }
            } else if (k instanceof ECKey) {
                ECParameterSpec curve = ((ECKey) k).getParams();
                if (attribute == CKA_EC_PARAMS) {
                    try {
                        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                        ap.init(curve);
                        return ap.getEncoded();
                    } catch (GeneralSecurityException | IOException ex) {
                        throw fail(fn, CKR_GENERAL_ERROR, handle);
                    }
                } else if (attribute == CKA_EC_POINT && k instanceof ECPublicKey) {
                    ECPoint w = ((ECPublicKey) k).getW();
                    int len = (curve.getCurve().getField().getFieldSize() + 7) / 8;
                    byte[] p = new byte[1 + 2 * len];
                    p[0] = 4;
                    System.arraycopy(unsigned(w.getAffineX(), len), 0, p, 1, len);
                    System.arraycopy(unsigned(w.getAffineY(), len), 0, p, 1 + len, len);
                    return octetString(p);
                }
            }
            throw fail(fn, CKR_ATTRIBUTE_TYPE_INVALID, handle);
        }
    }

    public void DeleteKey(int session, int handle) {
        synchronized (DEVICE) {
            session("DeleteKey", session);
            object("DeleteKey", handle, CKR_OBJECT_HANDLE_INVALID);
            objects.remove(handle);
        }
    }

    public void DeleteKeys(int session, int[] handles) {
        synchronized (DEVICE) {
            session("DeleteKeys", session);
            for (int handle : handles) {
                // Handles that name no object are skipped silently here, while PKCS#11's
                // C_DestroyObject reports CKR_OBJECT_HANDLE_INVALID for them.
                objects.remove(handle);
            }
        }
    }

    // ---- ciphers and key wrapping (CBC mechanisms; params = DER OCTET STRING of the IV)

    public void CipherInit(int mode, int session, long mech, int keyHandle, byte[] params) {
        synchronized (DEVICE) {
            Session s = session("CipherInit", session);
            if (s.op != null) {
                throw fail("CipherInit", CKR_OPERATION_ACTIVE, keyHandle);
            }
            KeyObject key = object("CipherInit", keyHandle, CKR_KEY_HANDLE_INVALID);
            s.op = cbc("CipherInit", mech, key, params, mode == 1, keyHandle);
            s.encrypt = mode == 1;
        }
    }

    /** One-shot encrypt or decrypt; ends the operation. */
    public int Cipher(int mode, int session, byte[] in, int inOff, int len, byte[] out, int outOff) {
        synchronized (DEVICE) {
            Session s = operation("Cipher", session, mode);
            Cipher c = s.op;
            // The operation is ended before the output is copied, so CKR_BUFFER_TOO_SMALL also
            // ends it, and a null output buffer fails. PKCS#11's C_Encrypt and C_Decrypt keep the
            // operation active on CKR_BUFFER_TOO_SMALL and let a null buffer ask for the output
            // length.
            s.op = null;
            return copyOut("Cipher", run("Cipher", c, s.encrypt, in, inOff, len, true), out, outOff);
        }
    }

    /** Returns the bytes written: the whole blocks processed so far. */
    public int CipherUpdate(int mode, int session, byte[] in, int inOff, int len, byte[] out, int outOff) {
        synchronized (DEVICE) {
            Session s = operation("CipherUpdate", session, mode);
            Cipher c = s.op;
            s.op = null; // an error ends the operation
            int written = copyOut("CipherUpdate", run("CipherUpdate", c, s.encrypt, in, inOff, len, false), out, outOff);
            s.op = c;
            return written;
        }
    }

    public int CipherFinal(int mode, int session, byte[] out, int outOff) {
        synchronized (DEVICE) {
            Session s = operation("CipherFinal", session, mode);
            Cipher c = s.op;
            // As in Cipher, a too-small or null output buffer ends the operation here, unlike
            // PKCS#11's C_EncryptFinal and C_DecryptFinal, which keep it active and accept a null
            // buffer for a length query.
            s.op = null;
            return copyOut("CipherFinal", run("CipherFinal", c, s.encrypt, new byte[0], 0, 0, true), out, outOff);
        }
    }

    /** Encrypts the raw bytes of an extractable secret key. */
    public byte[] WrapKey(int session, int wrappingKeyHandle, long mech, byte[] params, int keyHandle) {
        synchronized (DEVICE) {
            String fn = "WrapKey";
            session(fn, session);
            KeyObject kek = object(fn, wrappingKeyHandle, CKR_KEY_HANDLE_INVALID);
            KeyObject key = object(fn, keyHandle, CKR_KEY_HANDLE_INVALID);
            if (key.cls() != CKO_SECRET_KEY) {
                throw fail(fn, CKR_KEY_FUNCTION_NOT_PERMITTED, keyHandle);
            }
            if (!key.extractable()) {
                throw fail(fn, CKR_KEY_UNEXTRACTABLE, keyHandle);
            }
            byte[] raw = key.key().getEncoded();
            return run(fn, cbc(fn, mech, kek, params, true, wrappingKeyHandle), true, raw, 0, raw.length, true);
        }
    }

    /** Decrypts a secret key's raw bytes or a private key's PKCS#8 encoding into a new object. */
    public int UnwrapKey(int session, int unwrappingKeyHandle, long mech, byte[] params, byte[] wrapped, long keyType,
            long keyClass, boolean extractable, boolean derive) {
        synchronized (DEVICE) {
            String fn = "UnwrapKey";
            session(fn, session);
            if (!loggedIn) {
                throw fail(fn, CKR_USER_NOT_LOGGED_IN, 0);
            }
            KeyObject kek = object(fn, unwrappingKeyHandle, CKR_KEY_HANDLE_INVALID);
            Cipher c = cbc(fn, mech, kek, params, false, unwrappingKeyHandle);
            byte[] plain = run(fn, c, false, wrapped, 0, wrapped.length, true);
            Key key;
            int n = plain.length;
            if (keyClass == CKO_SECRET_KEY && keyType == CKK_AES && (n == 16 || n == 24 || n == 32)) {
                key = new SecretKeySpec(plain, "AES");
            } else if (keyClass == CKO_SECRET_KEY && keyType == CKK_DES3 && n == 24) {
                key = new SecretKeySpec(plain, "DESede");
            } else if (keyClass == CKO_PRIVATE_KEY && KEY_ALGORITHMS.containsKey(keyType)) {
                try {
                    key = KeyFactory.getInstance(KEY_ALGORITHMS.get(keyType)).generatePrivate(new PKCS8EncodedKeySpec(plain));
                } catch (GeneralSecurityException e) {
                    key = keyType == CKK_EC ? explicitCurveEcKey(plain) : null;
                    if (key == null) {
                        throw fail(fn, CKR_ATTRIBUTE_VALUE_INVALID, 0);
                    }
                }
            } else {
                throw fail(fn, CKR_ATTRIBUTE_VALUE_INVALID, 0);
            }
            return store(new KeyObject(keyClass, keyType, key, extractable, derive));
        }
    }

    /**
     * The JDK reads PKCS#8 EC keys on named curves only; this reads one whose curve is given as
     * explicit parameters, through the X509 classes. Null when the JDK knows no such curve or the
     * encoding is malformed.
     */
    private static Key explicitCurveEcKey(byte[] pkcs8) {
        try {
            AsnSequence info = new AsnSequence(pkcs8);
            byte[] algId = info.GetItem(1).getEncoded();
            AsnCurveParameters curve = (AsnCurveParameters) AsnAlgorithmIdentifier.DecodeAlgId(algId, 0, algId.length)
                    .GetParameters();
            byte[] ecKey = ((AsnOctetString) info.GetItem(2)).GetOctetString();
            byte[] s = ((AsnOctetString) new AsnSequence(ecKey).GetItem(1)).GetOctetString();
            return KeyFactory.getInstance("EC").generatePrivate(
                    new ECPrivateKeySpec(new BigInteger(1, s), curve.getEcParameters().getEcParameterSpec()));
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    // ---- signatures

    public byte[] Sign(int session, long mech, byte[] params, int keyHandle, byte[] data) {
        synchronized (DEVICE) {
            Key key = signatureKey("Sign", session, mech, keyHandle, CKO_PRIVATE_KEY);
            try {
                if (mech == CKM_RSA_X9_31 || mech == CKM_RSA_X9_31_NON_FIPS) {
                    BigInteger n = ((RSAKey) key).getModulus();
                    int k = (n.bitLength() + 7) / 8;
                    BigInteger s = new BigInteger(1, rawRsa(key, true, x931Pad(data, k, keyHandle)));
                    return unsigned(s.min(n.subtract(s)), k);
                } else if (mech == CKM_RSA_PKCS_PSS) {
                    int emBits = ((RSAKey) key).getModulus().bitLength() - 1;
                    return rawRsa(key, true, pssEncode(pss(params, keyHandle), data, emBits, keyHandle));
                }
                Signature sig = Signature.getInstance(jdkSignature(mech));
                sig.initSign((PrivateKey) key);
                sig.update(data);
                return sig.sign();
            } catch (GeneralSecurityException e) {
                // Any JDK signing failure, whatever its cause, is reported here as
                // CKR_DATA_LEN_RANGE.
                throw fail("Sign", CKR_DATA_LEN_RANGE, keyHandle);
            }
        }
    }

    /** False when the signature does not match (CKR_SIGNATURE_INVALID is not raised). */
    public boolean Verify(int session, long mech, byte[] params, int keyHandle, byte[] data, byte[] signature) {
        synchronized (DEVICE) {
            Key key = signatureKey("Verify", session, mech, keyHandle, CKO_PUBLIC_KEY);
            try {
                if (mech == CKM_RSA_X9_31 || mech == CKM_RSA_X9_31_NON_FIPS) {
                    BigInteger n = ((RSAKey) key).getModulus();
                    int k = (n.bitLength() + 7) / 8;
                    BigInteger ir = new BigInteger(1, x931Pad(data, k, keyHandle));
                    BigInteger t = new BigInteger(1, rawRsa(key, false, signature));
                    return signature.length == k && (t.equals(ir) || n.subtract(t).equals(ir));
                } else if (mech == CKM_RSA_PKCS_PSS) {
                    int emBits = ((RSAKey) key).getModulus().bitLength() - 1;
                    return pssVerify(pss(params, keyHandle), data, rawRsa(key, false, signature), emBits);
                }
                Signature sig = Signature.getInstance(jdkSignature(mech));
                sig.initVerify((PublicKey) key);
                sig.update(data);
                return sig.verify(signature);
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }

    // ---- helpers (called with the DEVICE lock held)

    /** Raises the error; the return type only lets callers write "throw fail(...)". */
    private static RuntimeException fail(String fn, long rc, int keyHandle) {
        LunaCryptokiException.ThrowNew(fn + " failed: CKR 0x" + Long.toHexString(rc).toUpperCase(), rc, keyHandle);
        return new IllegalStateException("not reached");
    }

    private static void checkSlot(String fn, int slot) {
        if (slot != SLOT) {
            throw fail(fn, CKR_SLOT_ID_INVALID, 0);
        }
    }

    private static Session session(String fn, int handle) {
        Session s = sessions.get(handle);
        if (s == null) {
            throw fail(fn, CKR_SESSION_HANDLE_INVALID, 0);
        }
        return s;
    }

    /** The session's active cipher operation of this mode. */
    private static Session operation(String fn, int session, int mode) {
        Session s = session(fn, session);
        if (s.op == null || s.encrypt != (mode == 1)) {
            throw fail(fn, CKR_OPERATION_NOT_INITIALIZED, 0);
        }
        return s;
    }

    /** The object behind a handle; private and secret objects only while the slot is logged in. */
    private static KeyObject object(String fn, int handle, long rcWhenMissing) {
        KeyObject o = objects.get(handle);
        if (o == null) {
            throw fail(fn, rcWhenMissing, handle);
        }
        if (o.cls() != CKO_PUBLIC_KEY && !loggedIn) {
            throw fail(fn, CKR_USER_NOT_LOGGED_IN, handle);
        }
        return o;
    }

    private static int store(KeyObject o) {
        objects.put(nextObject, o);
        return nextObject++;
    }

    private static Map<Long, byte[]> attributes(String fn, LunaCKAttribute[] template) {
        Map<Long, byte[]> t = new HashMap<>();
        for (LunaCKAttribute a : template == null ? new LunaCKAttribute[0] : template) {
            // Any attribute outside this short list gives CKR_ATTRIBUTE_TYPE_INVALID here. That
            // includes standard ones such as CKA_TOKEN, which a PKCS#11 token accepts, so no token
            // (persistent) objects can be asked for.
            if (!KNOWN_ATTRIBUTES.contains(a.getType())) {
                throw fail(fn, CKR_ATTRIBUTE_TYPE_INVALID, 0);
            }
            t.put(a.getType(), a.getValue());
        }
        return t;
    }

    private static byte[] required(String fn, Map<Long, byte[]> t, long type) {
        byte[] v = t.get(type);
        if (v == null) {
            throw fail(fn, CKR_TEMPLATE_INCOMPLETE, 0);
        }
        return v;
    }

    private static long number(String fn, Map<Long, byte[]> t, long type) {
        byte[] v = required(fn, t, type);
        if (v.length == 0 || v.length > 8) {
            throw fail(fn, CKR_ATTRIBUTE_VALUE_INVALID, 0);
        }
        return new BigInteger(1, v).longValue();
    }

    private static BigInteger big(String fn, Map<Long, byte[]> t, long type) {
        return new BigInteger(1, required(fn, t, type));
    }

    private static boolean flag(Map<Long, byte[]> t, long type) {
        byte[] v = t.get(type);
        return v != null && v.length > 0 && v[0] != 0;
    }

    private static byte[] int32(long value) {
        byte[] b = new byte[4];
        EncodeInteger(b, 0, (int) value);
        return b;
    }

    /** value as exactly len unsigned big-endian bytes. */
    private static byte[] unsigned(BigInteger value, int len) {
        byte[] b = value.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    private static byte[] magnitude(BigInteger value) {
        return unsigned(value, Math.max(1, (value.bitLength() + 7) / 8));
    }

    /** DER OCTET STRING of v. */
    private static byte[] octetString(byte[] v) {
        int n = v.length;
        byte[] head = n < 0x80 ? new byte[]{4, (byte) n}
                : n < 0x100 ? new byte[]{4, (byte) 0x81, (byte) n} : new byte[]{4, (byte) 0x82, (byte) (n >> 8), (byte) n};
        byte[] der = Arrays.copyOf(head, head.length + n);
        System.arraycopy(v, 0, der, head.length, n);
        return der;
    }

    /** Content of a DER OCTET STRING, or null when der is not exactly one. */
    private static byte[] octets(byte[] der) {
        if (der == null || der.length < 2 || der[0] != 4 || der[1] == (byte) 0x80) {
            return null;
        }
        int len = der[1] & 0xFF;
        int off = 2;
        if (len > 0x80) {
            int count = len & 0x7F;
            if (count > 2 || der.length < 2 + count) {
                return null;
            }
            len = 0;
            for (int i = 0; i < count; i++) {
                len = len << 8 | der[2 + i] & 0xFF;
            }
            off += count;
        }
        return der.length == off + len ? Arrays.copyOfRange(der, off, der.length) : null;
    }

    /** The uncompressed point 04||X||Y inside a DER OCTET STRING. */
    private static ECPoint point(String fn, byte[] der, ECParameterSpec curve) {
        byte[] p = octets(der);
        int len = (curve.getCurve().getField().getFieldSize() + 7) / 8;
        if (p == null || p.length != 1 + 2 * len || p[0] != 4) {
            throw fail(fn, CKR_ATTRIBUTE_VALUE_INVALID, 0);
        }
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(p, 1, 1 + len)),
                new BigInteger(1, Arrays.copyOfRange(p, 1 + len, p.length)));
    }

    /** A JDK cipher for a CBC mechanism, set up with a secret key of the right type and the IV. */
    private static Cipher cbc(String fn, long mech, KeyObject key, byte[] params, boolean encrypt, int keyHandle) {
        String transformation;
        long keyType;
        int blockSize;
        if (mech == CKM_DES3_CBC || mech == CKM_DES3_CBC_PAD) {
            transformation = mech == CKM_DES3_CBC ? "DESede/CBC/NoPadding" : "DESede/CBC/PKCS5Padding";
            keyType = CKK_DES3;
            blockSize = 8;
        } else if (mech == CKM_AES_CBC) {
            transformation = "AES/CBC/NoPadding";
            keyType = CKK_AES;
            blockSize = 16;
        } else {
            throw fail(fn, CKR_MECHANISM_INVALID, keyHandle);
        }
        if (key.cls() != CKO_SECRET_KEY || key.type() != keyType) {
            throw fail(fn, CKR_KEY_FUNCTION_NOT_PERMITTED, keyHandle);
        }
        byte[] iv = octets(params);
        if (iv == null || iv.length != blockSize) {
            throw fail(fn, CKR_MECHANISM_PARAM_INVALID, keyHandle);
        }
        try {
            Cipher c = Cipher.getInstance(transformation);
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key.key(), new IvParameterSpec(iv));
            return c;
        } catch (GeneralSecurityException e) {
            throw fail(fn, CKR_GENERAL_ERROR, keyHandle);
        }
    }

    /** One update (or the final step) of c, with the JDK's failures turned into CKR codes. */
    private static byte[] run(String fn, Cipher c, boolean encrypt, byte[] in, int off, int len, boolean last) {
        try {
            byte[] out = last ? c.doFinal(in, off, len) : c.update(in, off, len);
            return out == null ? new byte[0] : out;
        } catch (IllegalBlockSizeException e) {
            throw fail(fn, encrypt ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE, 0);
        } catch (BadPaddingException e) {
            throw fail(fn, CKR_ENCRYPTED_DATA_INVALID, 0);
        }
    }

    private static int copyOut(String fn, byte[] result, byte[] out, int outOff) {
        if (out == null || out.length - outOff < result.length) {
            throw fail(fn, CKR_BUFFER_TOO_SMALL, 0);
        }
        System.arraycopy(result, 0, out, outOff, result.length);
        return result.length;
    }

    /** Checks session, mechanism (and FIPS mode) and key for a Sign or Verify; returns the JDK key. */
    private static Key signatureKey(String fn, int session, long mech, int keyHandle, long keyClass) {
        session(fn, session);
        long keyType;
        if (mech == CKM_RSA_PKCS || mech == CKM_RSA_X9_31 || mech == CKM_RSA_PKCS_PSS || mech == CKM_RSA_X9_31_NON_FIPS) {
            keyType = CKK_RSA;
        } else if (mech == CKM_ECDSA || mech == CKM_ECDSA_SHA256) {
            keyType = CKK_EC;
        } else if (mech == CKM_DSA_SHA1) {
            keyType = CKK_DSA;
        } else {
            throw fail(fn, CKR_MECHANISM_INVALID, keyHandle);
        }
        if (mech == CKM_RSA_X9_31_NON_FIPS && policies.getOrDefault(12L, 0L) == 0) {
            throw fail(fn, CKR_MECHANISM_INVALID, keyHandle);
        }
        KeyObject o = object(fn, keyHandle, CKR_KEY_HANDLE_INVALID);
        if (o.cls() != keyClass || o.type() != keyType) {
            throw fail(fn, CKR_KEY_FUNCTION_NOT_PERMITTED, keyHandle);
        }
        return o.key();
    }

    private static String jdkSignature(long mech) {
        if (mech == CKM_RSA_PKCS) {
            return "NONEwithRSA";
        } else if (mech == CKM_ECDSA) {
            return "NONEwithECDSAinP1363Format";
        } else if (mech == CKM_ECDSA_SHA256) {
            return "SHA256withECDSAinP1363Format";
        }
        return "SHA1withDSAinP1363Format";
    }

    /** Raw RSA: the private operation when sign is true, else the public one. */
    private static byte[] rawRsa(Key key, boolean sign, byte[] in) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
        c.init(sign ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
        return c.doFinal(in);
    }

    /** X9.31 block as long as the modulus: 6B BB..BB BA || data, or 6A || data when one byte is left. */
    private static byte[] x931Pad(byte[] data, int k, int keyHandle) {
        int pad = k - data.length;
        if (pad < 1) {
            throw fail("X9.31 padding", CKR_DATA_LEN_RANGE, keyHandle);
        }
        byte[] block = new byte[k];
        if (pad == 1) {
            block[0] = 0x6A;
        } else {
            block[0] = 0x6B;
            Arrays.fill(block, 1, pad - 1, (byte) 0xBB);
            block[pad - 1] = (byte) 0xBA;
        }
        System.arraycopy(data, 0, block, pad, data.length);
        return block;
    }

    private static Pss pss(byte[] params, int keyHandle) {
        if (params == null || params.length != 12) {
            throw fail("PSS", CKR_MECHANISM_PARAM_INVALID, keyHandle);
        }
        ByteBuffer b = ByteBuffer.wrap(params);
        String hash = PSS_HASHES.get(b.getInt(0) & 0xFFFFFFFFL);
        String mgf = MGF_HASHES.get(b.getInt(4) & 0xFFFFFFFFL);
        if (hash == null || mgf == null || b.getInt(8) < 0) {
            throw fail("PSS", CKR_MECHANISM_PARAM_INVALID, keyHandle);
        }
        return new Pss(hash, mgf, b.getInt(8));
    }

    /** EMSA-PSS encoding (PKCS#1 v2.2, 9.1.1) of the digest mHash. */
    private static byte[] pssEncode(Pss p, byte[] mHash, int emBits, int keyHandle) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(p.hash());
        int hLen = md.getDigestLength();
        int emLen = (emBits + 7) / 8;
        if (mHash.length != hLen || emLen < hLen + p.salt() + 2) {
            throw fail("PSS", CKR_DATA_LEN_RANGE, keyHandle);
        }
        byte[] salt = new byte[p.salt()];
        RNG.nextBytes(salt);
        md.update(new byte[8]);
        md.update(mHash);
        byte[] h = md.digest(salt);
        int dbLen = emLen - hLen - 1;
        byte[] em = new byte[emLen];
        em[dbLen - salt.length - 1] = 1;
        System.arraycopy(salt, 0, em, dbLen - salt.length, salt.length);
        mgf1(p.mgf(), h, em, dbLen);
        em[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
        System.arraycopy(h, 0, em, dbLen, hLen);
        em[emLen - 1] = (byte) 0xBC;
        return em;
    }

    /** EMSA-PSS verification (PKCS#1 v2.2, 9.1.2); m is the result of the public RSA operation. */
    private static boolean pssVerify(Pss p, byte[] mHash, byte[] m, int emBits) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(p.hash());
        int hLen = md.getDigestLength();
        int emLen = (emBits + 7) / 8;
        int zeroBits = 8 * emLen - emBits;
        if (m.length > emLen && m[0] != 0) {
            return false;
        }
        byte[] em = Arrays.copyOfRange(m, m.length - emLen, m.length);
        if (mHash.length != hLen || emLen < hLen + p.salt() + 2 || em[emLen - 1] != (byte) 0xBC
                || (em[0] & 0xFF & (0xFF << (8 - zeroBits))) != 0) {
            return false;
        }
        int dbLen = emLen - hLen - 1;
        byte[] h = Arrays.copyOfRange(em, dbLen, dbLen + hLen);
        byte[] db = Arrays.copyOf(em, dbLen);
        mgf1(p.mgf(), h, db, dbLen);
        db[0] &= (byte) (0xFF >>> zeroBits);
        int one = dbLen - p.salt() - 1;
        for (int i = 0; i < one; i++) {
            if (db[i] != 0) {
                return false;
            }
        }
        if (db[one] != 1) {
            return false;
        }
        md.update(new byte[8]);
        md.update(mHash);
        md.update(db, one + 1, p.salt());
        return MessageDigest.isEqual(md.digest(), h);
    }

    /** XORs the first len bytes of target with MGF1(seed) over the given hash. */
    private static void mgf1(String hash, byte[] seed, byte[] target, int len) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(hash);
        byte[] counter = new byte[4];
        for (int c = 0, done = 0; done < len; c++) {
            EncodeInteger(counter, 0, c);
            md.update(seed);
            byte[] mask = md.digest(counter);
            for (int i = 0; i < mask.length && done < len; i++) {
                target[done++] ^= mask[i];
            }
        }
    }
}
