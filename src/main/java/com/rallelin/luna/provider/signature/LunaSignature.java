package com.rallelin.luna.provider.signature;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.X509.AsnBase;
import com.rallelin.luna.X509.AsnInteger;
import com.rallelin.luna.X509.AsnSequence;
import com.rallelin.luna.exception.LunaCryptokiException;
import com.rallelin.luna.exception.LunaException;
import com.rallelin.luna.provider.LunaProvider;
import com.rallelin.luna.provider.key.LunaKey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.util.Arrays;

/**
 * Shared base of the signature classes: key translation, buffering or software digesting of the
 * message, and the one-shot HSM Sign/Verify. EC and DSA signatures travel to and from the HSM as
 * raw r||s and are DER SEQUENCE { INTEGER r, INTEGER s } for the caller.
 */
abstract class LunaSignature extends SignatureSpi {

    /**
     * Fetched once when the class loads and shared by every signature instance.
     */
    private static final LunaAPI lunaAPI = LunaSlotManager.getInstance ().getLunaAPI ();

    private final long mMechanism; // HSM signature mechanism
    protected final String digestAlg; // software digest; null when the HSM gets the whole message
    private final String keyAlgorithm; // "RSA", "EC" or "DSA": KeyFactory used to translate keys
    private final MessageDigest mDigest;
    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream ();
    private LunaKey mKey;
    /**
     * Set only by engineInitVerify; it stays 0 for RSA, which never converts signatures.
     */
    private int mRsLength; // bytes of r (and of s) for EC/DSA verification

    protected LunaSignature (long mechanism, String keyAlg, String digest) {
        mMechanism = mechanism;
        keyAlgorithm = keyAlg;
        digestAlg = digest;
        try {
            // With a null digest the whole message is buffered in mBuffer and the HSM mechanism
            // hashes it.
            mDigest = (digest == null) ? null : MessageDigest.getInstance (digest);
        } catch (NoSuchAlgorithmException nsaex) {
            throw new LunaException ("Digest " + digest + " not available", nsaex);
        }
    }

    /**
     * The data handed to the HSM, made from the digest (or, without a software digest, from the
     * message); by default unchanged.
     */
    protected byte[] getEncodedDigest (byte[] digest) {
        return digest;
    }

    /** Mechanism parameters for the HSM; none by default. */
    protected byte[] getMechanismParameters () throws SignatureException {
        return new byte[0];
    }

    @Override
    protected void engineInitSign (PrivateKey key) throws InvalidKeyException {
        init (key);
    }

    @Override
    protected void engineInitVerify (PublicKey key) throws InvalidKeyException {
        init (key);
        if (key instanceof ECKey) {
            // Bytes of the order, rounded up: P-256 gives (256 + 7) / 8 = 32, P-521 gives (521 +
            // 7) / 8 = 66.
            mRsLength = (((ECKey) key).getParams ().getOrder ().bitLength () + 7) / 8;
        } else if (key instanceof DSAKey) {
            // DSA uses q, so a 160-bit q gives 20 bytes.
            mRsLength = (((DSAKey) key).getParams ().getQ ().bitLength () + 7) / 8;
        }
    }

    private void init (Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException ("Key is null");
        }
        try {
            // A LunaKey of the right algorithm comes back as itself; a software key is imported.
            KeyFactory kf = KeyFactory.getInstance (keyAlgorithm, LunaProvider.getInstance ());
            Key translated = kf.translateKey (key);
            if (!(translated instanceof LunaKey)) {
                throw new InvalidKeyException ("Key type incorrect; " + keyAlgorithm + " expected");
            }
            mKey = (LunaKey) translated;
        } catch (NoSuchAlgorithmException nsaex) {
            throw new LunaException (nsaex);
        }
        // Drops any data left from an earlier init, so a new key never signs old input.
        reset ();
    }

    private void reset () {
        mBuffer.reset ();
        if (mDigest != null) {
            mDigest.reset ();
        }
    }

    @Override
    protected void engineUpdate (byte b) throws SignatureException {
        engineUpdate (new byte[] { b }, 0, 1);
    }

    @Override
    protected void engineUpdate (byte[] b, int off, int len) throws SignatureException {
        if (mDigest != null) {
            mDigest.update (b, off, len);
        } else {
            mBuffer.write (b, off, len);
        }
    }

    /** The digest or the message collected since init or the last sign/verify; resets both. */
    private byte[] collect () {
        byte[] data = (mDigest != null) ? mDigest.digest () : mBuffer.toByteArray ();
        // digest() already resets mDigest; clearing the buffer too means the next operation starts
        // empty even if the HSM call fails.
        mBuffer.reset ();
        // Applied after collection, so subclasses wrap the final digest or message only.
        return getEncodedDigest (data);
    }

    @Override
    protected byte[] engineSign () throws SignatureException {
        byte[] data = collect ();
        byte[] params = getMechanismParameters ();
        // The session is taken only after the data is ready and is freed in finally on every path.
        LunaSession session = LunaSessionManager.getSession (mKey);
        try {
            byte[] signature = lunaAPI.Sign (session.GetSessionHandle (), mMechanism, params,
                    mKey.GetKeyHandle (), data);
            // The HSM returns raw r||s for EC and DSA; only RSA signatures pass through unchanged.
            return keyAlgorithm.equals ("RSA") ? signature : rsToDer (signature);
        } catch (LunaCryptokiException lcex) {
            throw new SignatureException ("Unable to sign on the HSM", lcex);
        } finally {
            session.Free ();
        }
    }

    @Override
    protected boolean engineVerify (byte[] sigBytes) throws SignatureException {
        byte[] data = collect ();
        byte[] params = getMechanismParameters ();
        // Converted before a session is taken, so a malformed signature throws without touching
        // the HSM.
        byte[] signature = keyAlgorithm.equals ("RSA") ? sigBytes : derToRs (sigBytes, mRsLength);
        if (signature == null) {
            // An out-of-range r or s can never verify, so false is returned without an HSM call.
            return false;
        }
        LunaSession session = LunaSessionManager.getSession (mKey);
        try {
            return lunaAPI.Verify (session.GetSessionHandle (), mMechanism, params, mKey.GetKeyHandle (),
                    data, signature);
        } catch (LunaCryptokiException lcex) {
            throw new SignatureException ("Unable to verify on the HSM", lcex);
        } finally {
            session.Free ();
        }
    }

    /** r||s (two halves of equal length) to DER SEQUENCE { INTEGER r, INTEGER s }. */
    static byte[] rsToDer (byte[] rs) {
        // Both halves are assumed equal: a 64-byte P-256 signature gives 32 bytes of r and 32 of
        // s.
        int half = rs.length / 2;
        // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more still gives a
        // positive r.
        BigInteger r = new BigInteger (1, Arrays.copyOfRange (rs, 0, half));
        BigInteger s = new BigInteger (1, Arrays.copyOfRange (rs, half, rs.length));
        return new AsnSequence (new AsnBase[] { new AsnInteger (r), new AsnInteger (s) }).getEncoded ();
    }

    /**
     * DER SEQUENCE { INTEGER r, INTEGER s } to r||s with len bytes each; null when r or s is out
     * of range (such a signature cannot verify).
     */
    static byte[] derToRs (byte[] der, int len) throws SignatureException {
        AsnSequence seq;
        try {
            seq = new AsnSequence (der);
        } catch (RuntimeException ex) {
            // AsnDecodingException, AsnEncodingException, or an index past a truncated buffer
            throw new SignatureException ("Invalid encoding for signature", ex);
        }
        if (seq.GetSequenceSize () != 2 || !(seq.GetItem (0) instanceof AsnInteger)
                || !(seq.GetItem (1) instanceof AsnInteger)) {
            throw new SignatureException ("Invalid encoding for signature: two INTEGERs expected");
        }
        // Zero-filled, so a value shorter than len bytes ends up left-padded.
        byte[] rs = new byte[2 * len];
        for (int i = 0; i < 2; i++) {
            BigInteger v = ((AsnInteger) seq.GetItem (i)).GetBigIntegerValue ();
            // Zero, negative or wider than len bytes cannot fit the fixed-width field.
            if (v.signum () <= 0 || v.bitLength () > 8 * len) {
                return null;
            }
            byte[] mag = v.toByteArray (); // may carry one leading zero byte
            int n = Math.min (mag.length, len);
            // With len 32, a 33-byte mag (leading 0x00) copies its last 32 bytes; a 31-byte mag
            // lands at offset i*32 + 1.
            System.arraycopy (mag, mag.length - n, rs, (i + 1) * len - n, n);
        }
        return rs;
    }

    @Override
    protected AlgorithmParameters engineGetParameters () {
        return null;
    }

    @Override
    @Deprecated
    protected void engineSetParameter (String param, Object value) {
        throw new UnsupportedOperationException ("setParameter() not supported");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter (String param) {
        throw new UnsupportedOperationException ("getParameter() not supported");
    }
}
