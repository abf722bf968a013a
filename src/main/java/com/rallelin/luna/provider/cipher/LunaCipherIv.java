package com.rallelin.luna.provider.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base class of block ciphers that take an initialization vector. The IV is kept in a JDK
 * AlgorithmParameters object of the key algorithm, whose standard encoding (the DER OCTET STRING
 * of the IV) is what the HSM receives.
 */
public abstract class LunaCipherIv extends LunaCipher {

    private final String ivKeyAlgorithm; // names the AlgorithmParameters that hold the IV

    /**
     * Constructor
     *
     * @param mechType  cryptoki mechanism value
     * @param keyAlg    algorithm expected of cipher keys, e.g. "AES" or "DESede"
     * @param padding   padding name, e.g. "NoPadding"
     * @param blockSize block size in bytes; also the IV length
     */
    public LunaCipherIv(long mechType, String keyAlg, String padding, int blockSize) {
        super(mechType, keyAlg, padding, blockSize, false, true);
        // keyAlg also names the AlgorithmParameters that hold the IV, so it must be an algorithm
        // an installed provider offers, e.g. "AES".
        ivKeyAlgorithm = keyAlg;
    }

    /**
     * Without parameters an IV is generated for encryption and wrapping; decryption and
     * unwrapping are refused, as CipherSpi requires.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            // A missing-IV error surfaces as InvalidKeyException, because this overload cannot
            // throw InvalidAlgorithmParameterException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException iapex) {
            throw new InvalidKeyException(iapex.getMessage(), iapex);
        }
    }

    /**
     * Initializes the cipher with an IvParameterSpec. With a null spec an IV of one block is
     * drawn from the HSM for encryption and wrapping.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] iv;
        if (params instanceof IvParameterSpec) {
            // getIV returns a copy, so the caller's spec is not shared.
            iv = ((IvParameterSpec) params).getIV();
        } else if (params != null) {
            throw new InvalidAlgorithmParameterException("IvParameterSpec required");
        } else if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
            iv = new byte[mBlockSize];
            // The caller's SecureRandom is not used for the IV.
            rand.nextBytes(iv);
        } else {
            throw new InvalidAlgorithmParameterException("An IV is required to decrypt or unwrap");
        }
        try {
            // A fresh object per init, so parameters from an earlier init are left as they were.
            AlgorithmParameters algParams = AlgorithmParameters.getInstance(ivKeyAlgorithm);
            algParams.init(new IvParameterSpec(iv));
            mAlgParams = algParams;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException ex) {
            throw new InvalidAlgorithmParameterException(ex.getMessage(), ex);
        }
        // Runs last, so mAlgParams already holds this init's IV.
        super.engineInit(opmode, key, random);
    }

    /**
     * Initializes the cipher with parameters that hold an IV.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec spec = null;
        // A null params becomes a null spec, which then generates an IV for encryption or wrapping
        // and fails for decryption or unwrapping.
        if (params != null) {
            try {
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException ipsex) {
                throw new InvalidAlgorithmParameterException(ipsex.getMessage(), ipsex);
            }
        }
        engineInit(opmode, key, spec, random);
    }
}
