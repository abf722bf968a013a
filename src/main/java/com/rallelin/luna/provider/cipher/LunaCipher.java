package com.rallelin.luna.provider.cipher;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaLogging;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.exception.LunaCryptokiException;
import com.rallelin.luna.exception.LunaException;
import com.rallelin.luna.exception.LunaKeyLimitException;
import com.rallelin.luna.provider.LunaProvider;
import com.rallelin.luna.provider.key.LunaKey;
import com.rallelin.luna.provider.key.LunaKeyRsa;
import com.rallelin.luna.provider.key.LunaSecretKey;
import com.rallelin.luna.provider.param.LunaGcmParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Cipher algorithm base class.
 */
public abstract class LunaCipher extends CipherSpi {

    protected static final Logger LOGGER = LunaLogging.getLogger();
    protected long mMechType; // HSM mech
    protected int mBlockSize; // block size required for block ciphers expressed in # of bytes
    private final boolean mMustBeSinglePart; // if algorithm does not support multi-part operations

    private final String keyAlgorithm; // algorithm expected of cipher keys

    // Set to true to generate the standard-conforming encoding of algorithm
    // parameters. Otherwise, generate the Luna-specific encoding of algorithm
    // parameters.
    protected final boolean mStandardSpec;
    protected AlgorithmParameters mAlgParams; // intermediary algorithm parameter instance
    private byte[] encodedParams; // HSM representation of algo's parameter info
    protected int mOpMode; // operation mode, from Cipher.DECRYPT_MODE, etc.
    private int mCipherMode; // reflects mOpMode in HSM terms: 1 for encryption, 0 otherwise
    protected LunaKey mKey; // key used for operation.
    protected int keySizeBytes; // size of the key
    private boolean mIsMultipart; // false=doFinal only; true=update and final chain
    protected byte[] mAccumulator; // accumulate all for single-part operations
    protected Padding mPadding; // padding scheme used, if any.
    /**
     * Bytes accepted but not yet output, buffered either in the accumulator or on the HSM.
     */
    protected int bytesCached = 0;
    /**
     * Length of an IV that mechanism 4231 appends to the encryption output when the spec carries
     * no IV.
     */
    protected final int AES_GCM_GENERATED_IV_LENGTH = 16;
    private boolean mGcmIvGenerated; // true once the HSM appended an IV since init
    private LunaSession mSession; // cryptoki session to HSM
    /**
     * When true, a session is held and the HSM expects an update or final call.
     */
    protected boolean mHsmOperationActive; // true if an HSM operation is underway
    protected static final SecureRandom rand;
    private static final byte[] SCRATCH_BUFFER;
    private final static LunaSlotManager lsm;
    private final static LunaAPI lunaAPI;

    static {
        LOGGER.log(Level.FINE, "");
        try {
            rand = SecureRandom.getInstance("LunaRNG", LunaProvider.getInstance());
        } catch (NoSuchAlgorithmException nsaex) {
            throw new LunaException("Luna provider not configured", nsaex);
        }
        // Shared sink for output that is discarded by the CipherFinal in complete().
        SCRATCH_BUFFER = new byte[2048];
        lsm = LunaSlotManager.getInstance();
        lunaAPI = lsm.getLunaAPI();
    }

    /**
     * Type of padding scheme to use.
     */
    protected enum Padding {
        NONE, ISO10126, OAEP_WITH_SHA1_AND_MGF1, OAEP_WITH_SHA224_AND_MGF1, OAEP_WITH_SHA256_AND_MGF1, OAEP_WITH_SHA384_AND_MGF1, OAEP_WITH_SHA512_AND_MGF1, PKCS1,
        PKCS5, STREAM

    };

    /**
     * Constructor
     *
     * @param mechType     cryptoki mechanism value
     * @param keyAlg       algorithm expected of cipher keys, e.g. "AES", "DESede" or "RSA"
     * @param padding      padding name, e.g. "NoPadding", "None", "PKCS1", "PKCS5Padding"
     * @param blockSize    required block size, in bytes, of this mechanism. Use 1 for
     *                     stream ciphers
     * @param singlePart   true to designate the mechanism as being incapable of
     *                     multi-part operations
     * @param standardSpec true to use the standard encoding of algorithm parameters
     */
    public LunaCipher(long mechType, String keyAlg, String padding, int blockSize, boolean singlePart,
            boolean standardSpec) {
        LOGGER.log(Level.FINE, "mechType:" + mechType + " keyAlg:" + keyAlg + " padding:" + padding + " padding:"
                + padding + " singlePart:" + singlePart);
        mMechType = mechType;
        mBlockSize = blockSize;
        mMustBeSinglePart = singlePart;
        mStandardSpec = standardSpec;
        keyAlgorithm = keyAlg;
        try {
            // An unknown padding name is ignored here, so mPadding stays null. Output sizes then
            // use the unpadded formula.
            setPaddingAlgorithm(padding);
        } catch (NoSuchPaddingException nspex) {
            // an unsupported padding leaves mPadding unset
        }

    }

    /**
     * terminates any outstanding operation (see engineDoFinal)
     *
     * @throws Throwable
     */
    @Override
    // time to clean up
    protected void finalize() throws Throwable {
        // This is a last-resort release of the session and any open HSM operation if the object is
        // dropped before doFinal.
        complete();
        super.finalize();
    }

    private void complete() {
        LOGGER.log(Level.FINE, "");
        if (mSession != null) {
            try {
                // During shutdown no CipherFinal is sent, but the session is still freed in
                // finally. SCRATCH_BUFFER only receives output that is thrown away.
                if (mHsmOperationActive && !lsm.isShuttingDown()) {
                    mHsmOperationActive = false;
                    lunaAPI.CipherFinal(mCipherMode, mSession.GetSessionHandle(), SCRATCH_BUFFER, 0);
                }
            } catch (Exception ex) {
                // ignored; the session is released below
            } finally {
                mSession.Free();
                mSession = null;
            }
        }
    }

    /**
     * Sets the block-cipher mode of operation. This is a no-op.
     *
     * @param mode ignored.
     * @throws NoSuchAlgorithmException required by javax.crypto.CipherSpi.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // no op
    }

    /**
     * Sets the padding scheme to use. This is a no-op; the padding is set by the
     * constructor.
     *
     * @throws NoSuchPaddingException required by javax.crypto.CipherSpi
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // no op
    }

    /**
     * Parse Java algorithm name and convert to The Luna HSM specification.
     */
    private void setPaddingAlgorithm(String padding) throws NoSuchPaddingException {
        LOGGER.log(Level.FINE, "padding: " + padding);
        if (padding.equalsIgnoreCase("PKCS5Padding")) {
            mPadding = Padding.PKCS5;
        } else if (padding.equalsIgnoreCase("PKCS1v1_5") || padding.equalsIgnoreCase("PKCS1")) {
            mPadding = Padding.PKCS1;
        } else if (padding.equalsIgnoreCase("OAEPwithSHA1andMGF1Padding")) {
            mPadding = Padding.OAEP_WITH_SHA1_AND_MGF1;
        } else if (padding.equalsIgnoreCase("OAEPwithSHA224andMGF1Padding")) {
            mPadding = Padding.OAEP_WITH_SHA224_AND_MGF1;
        } else if (padding.equalsIgnoreCase("OAEPwithSHA256andMGF1Padding")) {
            mPadding = Padding.OAEP_WITH_SHA256_AND_MGF1;
        } else if (padding.equalsIgnoreCase("OAEPwithSHA384andMGF1Padding")) {
            mPadding = Padding.OAEP_WITH_SHA384_AND_MGF1;
        } else if (padding.equalsIgnoreCase("OAEPwithSHA512andMGF1Padding")) {
            mPadding = Padding.OAEP_WITH_SHA512_AND_MGF1;
        } else if (padding.equalsIgnoreCase("ISO10126Padding")) {
            mPadding = Padding.ISO10126;
        } else if (padding.equalsIgnoreCase("NoPadding") || padding.equalsIgnoreCase("None")) {
            mPadding = Padding.NONE;
        } else {
            throw new NoSuchPaddingException("Unsupported padding: " + padding);
        }
    }

    /**
     * Returns the Initialization Vector, if set.
     *
     * @return this ciheper's initialization vector; null if no IV is used.
     */
    @Override
    protected byte[] engineGetIV() {
        // Only parameters that can be read as an IvParameterSpec give an IV. Any other spec
        // returns null.
        if (mAlgParams == null) {
            return null;
        }
        try {
            IvParameterSpec ivSpec = mAlgParams.getParameterSpec(IvParameterSpec.class);
            return ivSpec.getIV();
        } catch (InvalidParameterSpecException exc) {
            return null;
        }
    }

    /**
     * Calculates the length of a buffer required to hold the result of a
     * subsequent update or final call if supplied with a buffer of inputLen.
     *
     * @param inputLen whereas to obtain an output buffer
     * @return the size of the buffer required
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        // for RSA, output size is the keysize
        if (keyAlgorithm.equals("RSA")) {
            // RSA output is always one modulus in length, whatever the input size.
            return keySizeBytes; // i.e., keysize/8
        }
        if (mPadding == Padding.PKCS5 || mPadding == Padding.ISO10126) {
            // Padded block output is rounded to the next whole block, always adding one. For
            // example, 20 bytes with 16-byte blocks gives 32, and 32 bytes gives 48, leaving room
            // for a full pad block.
            return ((inputLen + bytesCached) / mBlockSize + 1) * mBlockSize;
        } else
            return bytesCached + inputLen;
    }

    /**
     * Calculates the length of a buffer required to hold the result of a
     * subsequent update call if supplied with a buffer of inputLen.
     *
     * @param inputLen whereas to obtain an output buffer
     * @return the size of the buffer required
     */
    protected int engineGetUpdateOutputSize(int inputLen) {
        // this mechanism produces no output on update
        if (mMechType == 2147484016L) {
            return 0;
        }
        return engineGetOutputSize(inputLen);
    }

    /**
     * Calculates the length of a buffer required to hold the result of a
     * subsequent final call if supplied with a buffer of inputLen.
     *
     * @param inputLen whereas to obtain an output buffer
     * @return the size of the buffer required
     */
    protected int engineGetFinalOutputSize(int inputLen) {
        // this mechanism needs 8 extra bytes of output on final
        if (mMechType == 2147484016L) {
            // The final output for this mechanism is computed as if the input were 8 bytes longer.
            return engineGetOutputSize(inputLen + 8);
        }
        return engineGetOutputSize(inputLen);
    }

    /**
     * Return the block size in bytes of the ciphering algorithm this cipher object
     * uses.
     *
     * @return the block size.
     */
    @Override
    protected int engineGetBlockSize() {
        return mBlockSize;
    }

    /**
     * Gets the AlgorithmParameters for this cipher.
     *
     * @return the algorithm parameters in use; null if none were set.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return mAlgParams;
    }

    /**
     * Initializes the cipher with the key provided.
     *
     * @param opmode the operation mode of this cipher (Cipher.ENCRYPT_MODE,
     *               Cipher.DECRYPT_MODE, Cipher.WRAP_MODE or Cipher.UNWRAP_MODE)
     * @param key    the encryption key
     * @param random
     * @throws InvalidKeyException
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        LOGGER.log(Level.FINE, "opmode:" + opmode + " key:" + key + " random:" + random.getAlgorithm());
        if (key == null) {
            throw new InvalidKeyException("Key is null");
        }
        // Re-initializing while an HSM operation is open ends that operation and frees its session
        // first. This keeps an earlier operation from leaking or running into the new one.
        if (mHsmOperationActive) {
            complete();
        }
        mOpMode = opmode;
        mIsMultipart = false;
        mGcmIvGenerated = false;
        bytesCached = 0;
        // reflect operation mode in HSM terms
        mCipherMode = (mOpMode == Cipher.ENCRYPT_MODE) ? 1 : 0;
        try {
            // RSA keys always go through the provider's RSA KeyFactory. keySizeBytes is set only
            // on this path, so for other key types it keeps its previous value.
            if (keyAlgorithm.equals("RSA")) {
                KeyFactory kf = KeyFactory.getInstance("RSA", LunaProvider.getInstance());
                mKey = (LunaKey) kf.translateKey(key);
                keySizeBytes = mKey.getKeySize() / 8;        // used by getOutputSize()
            } else if (key instanceof SecretKey) {
                SecretKeyFactory skf = SecretKeyFactory.getInstance(keyAlgorithm, LunaProvider.getInstance());
                mKey = (LunaKey) skf.translateKey((SecretKey) key);
            } else if (key instanceof LunaKey && checkKeyAlgorithm(key)) {
                mKey = (LunaKey) key;
            } else if (key instanceof ECKey) {
                KeyFactory kf = KeyFactory.getInstance("EC", LunaProvider.getInstance());
                mKey = (LunaKey) kf.translateKey(key);
            } else {
                throw new InvalidKeyException("Key type incorrect; " + keyAlgorithm + " expected");
            }
        } catch (NoSuchAlgorithmException nsaex) {
            // key factory and provider should already exist
            throw new LunaException(nsaex);
        }
        if (mMustBeSinglePart) {
            // The accumulator for single-part mechanisms is sized to the key in bytes. That size
            // is the upper limit on the data one operation can take.
            mAccumulator = new byte[keySizeBytes];
        } else {
            mAccumulator = new byte[0];
        }
        // Parameters are encoded once, at init, in either the standard or the Luna encoding. A
        // null encoding is treated as an error rather than sent empty.
        encodedParams = new byte[0];
        if (mAlgParams != null) {
            try {
                if (mStandardSpec) {
                    encodedParams = mAlgParams.getEncoded();
                } else {
                    encodedParams = mAlgParams.getEncoded("Luna");
                }
            } catch (IOException ioex) {
                throw new LunaException("Can't get encoded algorithm parameters", ioex);
            }
            if (encodedParams == null) {
                throw new LunaException("Can't get encoded algorithm parameters");
            }
        }
    }

    /**
     * Only encrypt and decrypt open an HSM cipher operation. Wrap and unwrap use their own session
     * per call.
     */
    private void initializeHsmOperation() {
        LOGGER.log(Level.FINE, "mOpMode: " + mOpMode);
        if (mOpMode == Cipher.ENCRYPT_MODE || mOpMode == Cipher.DECRYPT_MODE) {
            try {
                mSession = LunaSessionManager.getSession(mKey);
                // update the HSM with this crypto operation, including current parameters
                lunaAPI.CipherInit(mCipherMode, mSession.GetSessionHandle(), mMechType, mKey.GetKeyHandle(),
                        encodedParams);
                mHsmOperationActive = true;
            } catch (LunaCryptokiException lcex) {
                // The session may not have been obtained before the failure, hence the null check.
                // Once freed it is dropped, so complete() does not free it a second time.
                if (mSession != null) {
                    mSession.Free();
                    mSession = null;
                }
                throw new LunaException("Cannot open cipher operation on HSM", lcex);
            } catch (LunaKeyLimitException lklex) {
                mSession.Free();
                mSession = null;
                throw lklex;
            }
        }
    }

    /**
     * Cannot be used for wrapping/unwrapping, which is handled in another method
     *
     * @param input       input data buffer
     * @param inputOffset
     * @param inputLen    length of input data
     * @return the output data, or null if there is none
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        LOGGER.log(Level.FINE, "input:{0} inputOffset:" + inputOffset + " inputLen:" + inputLen, new Object[] { input });
        if (inputLen == 0) {
            return null; // do nothing
        }

        // unpadded block ciphers (other than mechanism 4231) get the input size plus the bytes
        // already cached rounded up to a whole number of blocks
        int outSize;
        // For unpadded block ciphers the buffer is rounded up to whole blocks. For example, 20
        // bytes with 16-byte blocks gives 32. Mechanism 4231 is left out and uses the update size
        // instead.
        if (isUnpaddedBlockCipher() && mMechType != 4231L)
            outSize = ((bytesCached + inputLen + mBlockSize - 1) / mBlockSize) * mBlockSize;
        else
            outSize = engineGetUpdateOutputSize(inputLen);

        byte[] outputBuffer = new byte[outSize];
        int outputLen = 0;
        try {
            outputLen = engineUpdate(input, inputOffset, inputLen, outputBuffer, 0);
        } catch (ShortBufferException sbex) {
            // can't happen
            throw new LunaException("Bad output size calculation", sbex);
        }
        // When the HSM cached all the input, null is returned instead of an empty array. Otherwise
        // the buffer is trimmed to the bytes actually produced.
        if (outputLen == 0)
            outputBuffer = null;
        else if (outputLen < outputBuffer.length) {
            byte[] output = new byte[outputLen];
            System.arraycopy(outputBuffer, 0, output, 0, outputLen);
            outputBuffer = output;
        }
        return outputBuffer;
    }

    /**
     * Cannot be used for wrapping/unwrapping, which is handled in another method
     *
     * @param input        input data buffer
     * @param inputOffset
     * @param inputLen     length of input data
     * @param output       the buffer for the result
     * @param outputOffset
     * @return number of bytes stored in output
     * @throws IllegalStateException
     * @throws ShortBufferException
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws IllegalStateException, ShortBufferException {
        LOGGER.log(Level.FINE, "input:{0} inputOffset:" + inputOffset + " inputLen:" + inputLen
                + " output:{1} outputOffset:" + outputOffset, new Object[] { input, output });
        if ((mOpMode == Cipher.WRAP_MODE) || (mOpMode == Cipher.UNWRAP_MODE)) {
            throw new IllegalStateException("Cannot cipher data in wrap/unwrap mode");
        }
        int expectedOutputLen = engineGetUpdateOutputSize(inputLen);
        if ((output == null) || ((output.length - outputOffset) < expectedOutputLen)) {
            throw new ShortBufferException("At least " + expectedOutputLen + " bytes required in output buffer");
        }
        // Single-part mechanisms never touch the HSM on update. The data is only copied into the
        // accumulator, and 0 is returned because no output exists yet.
        if (mMustBeSinglePart) {
            // this is a way to buffer up data for single-part operations
            if (inputLen + bytesCached > mAccumulator.length) {
                throw new LunaException("Too much data for a single-part operation");
            }
            System.arraycopy(input, inputOffset, mAccumulator, bytesCached, inputLen);
            bytesCached += inputLen;
            return 0;
        }
        // The HSM operation is opened lazily, on the first update that needs it, using the
        // parameters encoded at init or after AAD updates.
        if (!mHsmOperationActive) {
            initializeHsmOperation();
        }
        try {
            int outputLen = lunaAPI.CipherUpdate(mCipherMode, mSession.GetSessionHandle(), input, inputOffset,
                    inputLen, output, outputOffset);
            // account for bytes cached by the HSM
            bytesCached += inputLen - outputLen;
            // After any update that reached the HSM, doFinal must use the CipherUpdate plus
            // CipherFinal path rather than a one-shot Cipher call.
            mIsMultipart = true;
            return outputLen;
        } catch (LunaCryptokiException lcex) {
            throw new LunaException("Unable to perform cipher update", lcex);
        }

    }

    /**
     * Cannot be used for wrapping/unwrapping, which is handled in another method
     *
     * @param input       input data buffer
     * @param inputOffset
     * @param inputLen    length of input data
     * @return return buffer
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        LOGGER.log(Level.FINE, "input:{0} inputOffset:" + inputOffset + " inputLen:" + inputLen, new Object[] { input });

        int outputLen = 0;

        byte[] outputBuffer = new byte[engineGetFinalOutputSize(inputLen)];
        try {
            outputLen = engineDoFinal(input, inputOffset, inputLen, outputBuffer, 0);
        } catch (ShortBufferException sbex) {
            // can't happen
            throw new LunaException("Bad output size calculation", sbex);
        }
        if (outputLen < outputBuffer.length) {
            byte[] output = new byte[outputLen];
            System.arraycopy(outputBuffer, 0, output, 0, outputLen);
            outputBuffer = output;
        }
        return outputBuffer;
    }

    /**
     * Cannot be used for wrapping/unwrapping, which is handled in another method
     *
     * @param input        input data buffer
     * @param inputOffset
     * @param inputLen     length of input data
     * @param output       the buffer for the result
     * @param outputOffset
     * @return number of bytes stored in output
     * @throws ShortBufferException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        LOGGER.log(Level.FINE, "input:{0} inputOffset:" + inputOffset + " inputLen:" + inputLen
                + " output:{1} outputOffset:" + outputOffset, new Object[] { input, output });
        if ((mOpMode == Cipher.WRAP_MODE) || (mOpMode == Cipher.UNWRAP_MODE)) {
            throw new IllegalStateException("Cannot cipher data in wrap/unwrap mode");
        }
        int expectedOutputLen = engineGetOutputSize(inputLen);
        if ((output == null) || ((output.length - outputOffset) < expectedOutputLen)) {
            throw new ShortBufferException("At least " + expectedOutputLen + " bytes required in output buffer");
        }
        // With no update before it, an expected output of zero means there is nothing to process.
        // The call then returns 0 without opening any HSM session.
        if (!mHsmOperationActive) // might be active if update was called, too
        {
            if (expectedOutputLen < 1) {
                return 0;
            }
            initializeHsmOperation();
        }
        if (input == null) {
            input = new byte[0];
        }

        // ISO10126 padding is added here in software before encryption. The pad length depends on
        // bytesCached, which the HSM is still holding, so the padded total comes out to a whole
        // number of blocks. The input is replaced by a fresh array, which is why the offset is
        // reset to 0.
        if (mPadding == Padding.ISO10126 && mOpMode == Cipher.ENCRYPT_MODE) {
            LunaPadISO10126 pad = new LunaPadISO10126();
            input = pad.addISO10126Padding(input, inputOffset, inputLen, mBlockSize, bytesCached);
            inputLen += pad.length();
            inputOffset = 0;
        }

        int outputLen = 0;
        try {
            if (mMustBeSinglePart) {
                // this is a way to buffer up data for single-part operations
                if (inputLen + bytesCached > mAccumulator.length) {
                    throw new LunaException("Too much data for a single-part operation");
                }
                System.arraycopy(input, inputOffset, mAccumulator, bytesCached, inputLen);
                // do the operation now that we have all the data
                mHsmOperationActive = false; // operation will be concluded, preventing an extra call below
                // Single-part mechanisms get one Cipher call over the whole accumulator. The
                // length is the bytes buffered by earlier updates plus this final input, not the
                // accumulator size. The accumulator is sized to the key, so it is usually larger
                // than the data.
                outputLen = lunaAPI.Cipher(mCipherMode, mSession.GetSessionHandle(), mAccumulator, 0,
                        inputLen + bytesCached, output, outputOffset);
            } else if (!mIsMultipart) {
                // Cipher() combines both update and final calls.
                mHsmOperationActive = false; // operation concluded with this final call.
                outputLen = lunaAPI.Cipher(mCipherMode, mSession.GetSessionHandle(), input, inputOffset, inputLen,
                        output, outputOffset);
            } else {
                // Once an update has opened a multi-part chain, the final input goes through one
                // more CipherUpdate. CipherFinal then writes its output just after those bytes, so
                // the two lengths add up in the output buffer.
                outputLen = lunaAPI.CipherUpdate(mCipherMode, mSession.GetSessionHandle(), input, inputOffset, inputLen,
                        output, outputOffset);
                mHsmOperationActive = false; // operation concluded with the final call below
                outputLen += lunaAPI.CipherFinal(mCipherMode, mSession.GetSessionHandle(), output,
                        outputOffset + outputLen);
            }
        } catch (LunaCryptokiException lcex) {
            // Any failure ends the HSM operation and releases the session. Only after that are the
            // two Cryptoki codes mapped to the exceptions the JCE contract expects for bad padding
            // and bad length.
            complete();
            if (lcex.GetCKRValue() == LunaAPI.CKR_ENCRYPTED_DATA_INVALID) {
                throw new BadPaddingException("Bad padding in input: " + lcex.getMessage());
            }
            if (lcex.GetCKRValue() == LunaAPI.CKR_ENCRYPTED_DATA_LEN_RANGE) {
                throw new IllegalBlockSizeException("Could not process input data: " + lcex.getMessage());
            }
            throw new LunaException("Unable to perform cipher doFinal", lcex);
        } catch (RuntimeException rex) {
            complete();
            throw rex;
        }

        // On success the session is released here rather than in complete(). mHsmOperationActive
        // is already false, so there is nothing left to finalize on the HSM.
        mSession.Free();
        mSession = null;

        // The matching software unpadding runs after decryption. It shortens outputLen in place
        // and leaves the bytes past it untouched.
        if (mPadding == Padding.ISO10126 && mOpMode == Cipher.DECRYPT_MODE) {
            LunaPadISO10126 pad = new LunaPadISO10126();
            outputLen = pad.removeISO10126Padding(output, outputLen, mBlockSize);
        }

        // an IV generated on the HSM is appended to the output; move it into the parameter spec
        if (mOpMode == Cipher.ENCRYPT_MODE && mMechType == 4231L) {
            LunaGcmParameterSpec spec = null;
            try {
                spec = mAlgParams.getParameterSpec(LunaGcmParameterSpec.class);
            } catch (InvalidParameterSpecException ipsex) {
                throw new IllegalStateException(ipsex);
            }
            // An IV the caller supplied is left alone. An empty IV at init means the HSM appends
            // one to every encryption until the next init.
            if (spec.getIv().length == 0 || mGcmIvGenerated) {
                mGcmIvGenerated = true;
                byte[] specIv = new byte[AES_GCM_GENERATED_IV_LENGTH];
                System.arraycopy(output, outputLen - AES_GCM_GENERATED_IV_LENGTH, specIv, 0,
                        AES_GCM_GENERATED_IV_LENGTH);
                spec.setIv(specIv);
                outputLen -= AES_GCM_GENERATED_IV_LENGTH;
            }
        }

        // The cache count and the accumulator are cleared so that a later operation on the same
        // object starts empty. Zeroing also removes the buffered plaintext or ciphertext.
        bytesCached = 0;
        Arrays.fill(mAccumulator, (byte) 0);
        return outputLen;
    }

    /**
     * Returns the key size of the given key object.
     *
     * @param key the key object.
     * @return the key size of the given key object.
     * @throws InvalidKeyException if the given key is inappropriate for this
     *                             cipher.
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        int keyLen = 0;
        // Luna keys report their own size. Foreign keys are measured from the RAW encoding length
        // in bits, or from the RSA modulus.
        if (!(key instanceof LunaSecretKey) && (!(key instanceof LunaKeyRsa))) {
            if ((key instanceof SecretKey) && key.getFormat().equalsIgnoreCase("RAW")) {
                keyLen = key.getEncoded().length * 8;
            } else if (key instanceof RSAKey) {
                keyLen = ((RSAKey) key).getModulus().bitLength();
            } else {
                throw new InvalidKeyException(
                        "Unsupported key type " + key.getClass() + "; key must be a SecretKey or RSAKey");
            }
        } else {
            keyLen = ((LunaKey) key).getKeySize();
        }

        return keyLen;
    }

    /**
     * Unwraps a key on the HSM.
     * <p>
     * The input wrappedKey is a byte array holding data in a hardware specific
     * format therefore wrapping/unwrapping functionality doesn't support RAW key
     * format.
     *
     * @param wrappedKey          the wrapped key.
     * @param wrappedKeyAlgorithm the algorithm associated with the wrapped key.
     * @param wrappedKeyType      Cipher.SECRET_KEY, Cipher.PRIVATE_KEY or
     *                            Cipher.PUBLIC_KEY
     * @return the unwrapped key.
     * @throws InvalidKeyException
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException {
        LOGGER.log(Level.FINE, "wrappedKey:{0} wrappedKeyAlgorithm:" + wrappedKeyAlgorithm + " wrappedKeyType:"
                + wrappedKeyType, new Object[] { wrappedKey });
        if (wrappedKey == null) {
            throw new InvalidKeyException("Wrapped key is null");
        }

        // initialize variables to pass to Luna PKCS#11 driver
        long lunaWrappedKeyType = -1;
        byte[] params = new byte[0];
        // initialize params
        if (mAlgParams != null) {
            try {
                if (mStandardSpec) {
                    params = mAlgParams.getEncoded();
                } else {
                    params = mAlgParams.getEncoded("Luna");
                }
            } catch (IOException ioex) {
                throw new LunaException("Unexpected IOException", ioex);
            }
        }
        // convert wrappedKeyType from JaveAPI values to HSM values
        if (wrappedKeyType == Cipher.PRIVATE_KEY) {
            lunaWrappedKeyType = LunaAPI.CKO_PRIVATE_KEY;
        } else if (wrappedKeyType == Cipher.PUBLIC_KEY) {
            lunaWrappedKeyType = LunaAPI.CKO_PUBLIC_KEY;
        } else if (wrappedKeyType == Cipher.SECRET_KEY) {
            lunaWrappedKeyType = LunaAPI.CKO_SECRET_KEY;
        } else {
            // Any type other than the three Cipher key constants is rejected before a session is
            // taken.
            throw new InvalidKeyException("Invalid key type: " + wrappedKeyType);
        }
        // Determine HSM session
        LunaSession session = LunaSessionManager.getSession(mKey);
        try {
            boolean extractable = false;
            boolean derive = false;
            // Only secret keys take the extractable and derive settings from the slot manager.
            // Other key types are unwrapped with both set to false.
            if (lunaWrappedKeyType == LunaAPI.CKO_SECRET_KEY) {
                extractable = lsm.areSecretKeysExtractable();
                derive = lsm.querySecretKeysDeriveFlag();
            }
            // let cryptoki unwrap key
            int handle = lunaAPI.UnwrapKey(session.GetSessionHandle(), mKey.GetKeyHandle(), mMechType, params,
                    wrappedKey, LunaKey.GetKeyType(wrappedKeyAlgorithm), lunaWrappedKeyType, extractable, derive);

            // let LunaKey make instance out of handle
            return LunaKey.LocateKeyByHandle(handle, session.getSlot());

        } catch (LunaCryptokiException lcex) {
            throw new InvalidKeyException(lcex);
        } finally {
            session.Free();
        }
    }

    /**
     * Wraps a key.
     * <p>
     * If the key is a LunaKey, it is wrapped on the HSM; the 2 keys must be in the
     * same slot.
     * <p>
     * Otherwise the key's encoding is encrypted with this cipher.
     *
     * @param key the key to be wrapped.
     * @return the wrapped key
     * @throws IllegalBlockSizeException if this cipher is a block cipher, no
     *                                   padding has been requested, and the
     *                                   encoded key is not a multiple of block size;
     *                                   or if this encryption algorithm is
     *                                   unable to process the input data provided.
     * @throws InvalidKeyException       if the key cannot be wrapped or if the key
     *                                   to be wrapped is not on the same slot as
     *                                   the wrapping key.
     */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        LOGGER.log(Level.FINE, "key:" + key);

        // A key that is not a LunaKey is wrapped by encrypting its encoding through the normal
        // doFinal path. This switches the cipher into encrypt mode.
        if (!(key instanceof LunaKey)) {
            // If the target key is not a LunaKey, take the key encoding and
            // encrypt it with engineDoFinal().
            mOpMode = Cipher.ENCRYPT_MODE;
            mCipherMode = (mOpMode == Cipher.ENCRYPT_MODE) ? 1 : 0;
            byte[] toWrap = key.getEncoded();
            // If a block cipher mechanism is selected and padding set to None
            // and the encoded arrays length is not a multiple of the block size
            // then throw an exception
            if (isUnpaddedBlockCipher() && toWrap.length % mBlockSize != 0)
                throw new IllegalBlockSizeException("Encoded key is not a multiple of the block size");
            try {
                return engineDoFinal(toWrap, 0, toWrap.length);
            } catch (BadPaddingException bpex) {
                // this should not happen
                throw new InvalidKeyException("Encoded key is badly padded", bpex);
            }
        }
        // keys on different slots cannot be combined
        int slot = mKey.getSlot();
        if (((LunaKey) key).getSlot() != slot)
            throw new InvalidKeyException(
                    "Wrapping key and target key slot mismatch. Target key must be in slot " + slot);

        // initialize parameters to cryptoki
        byte[] params = new byte[0];
        if (mAlgParams != null) {
            try {
                if (mStandardSpec) {
                    params = mAlgParams.getEncoded();
                } else {
                    params = mAlgParams.getEncoded("Luna");
                }
            } catch (IOException ioex) {
                throw new LunaException("Unexpected IOException", ioex);
            }
        }

        // Determine HSM session
        LunaSession session = LunaSessionManager.getSession(mKey);
        try {
            return lunaAPI.WrapKey(session.GetSessionHandle(), mKey.GetKeyHandle(), mMechType, params,
                    ((LunaKey) key).GetKeyHandle());
        } catch (LunaCryptokiException lcex) {
            throw new InvalidKeyException(lcex);
        } finally {
            session.Free();
        }
    }

    /**
     * Determines if the cipher uses no padding and has a positive block size.
     *
     * @return True IFF no padding is used and the block size is positive
     */
    private boolean isUnpaddedBlockCipher() {
        return mPadding == Padding.NONE && mBlockSize > 0;
    }

    /**
     * Verify that the key supplied to this cipher matches the algorithm used to
     * create it. DES3 and DESede are treated as one algorithm.
     *
     * @param key the supplied key.
     * @return True if the key algorithm matches the cipher.
     */
    private boolean checkKeyAlgorithm(Key key) {
        // DESede ciphers accept keys named either DES3 or DESede.
        if (keyAlgorithm.equals("DESede"))
            return (key.getAlgorithm().equals("DES3") || key.getAlgorithm().equals("DESede"));
        else
            return (keyAlgorithm.equals(key.getAlgorithm()));
    }

    /**
     * Continues a multi-part update of the Additional Authentication Data (AAD).
     * This method will delegate the AAD to the {@link LunaGcmParameterSpec} and
     * re-encode the parameters. The new AAD is concatenated to any existing AAD in
     * the parameter spec on each subsequent update.
     *
     * @param src    the buffer containing the AAD
     * @param offset the offset in {@code src} where the AAD input starts
     * @param len    the number of AAD bytes to include
     */
    @Override
    protected void engineUpdateAAD(byte[] src, int offset, int len) {
        // Delegate to the AES GCM parameter spec using the parameters object
        LunaGcmParameterSpec spec = null;
        try {
            // AAD is accumulated in the GCM spec, so mAlgParams must hold a LunaGcmParameterSpec.
            spec = mAlgParams.getParameterSpec(LunaGcmParameterSpec.class);
        } catch (InvalidParameterSpecException ipsex) {
            throw new IllegalStateException(ipsex);
        }
        byte[] currentAad = spec.getAad();
        // Allocate new AAD byte array with combined length
        byte[] newAad = new byte[currentAad.length + len];
        System.arraycopy(currentAad, 0, newAad, 0, currentAad.length);
        System.arraycopy(src, offset, newAad, currentAad.length, len);
        spec.setAad(newAad);
        // Re-encode the parameters in the Luna format.
        try {
            // The re-encoding always uses the Luna encoding, whatever mStandardSpec is. The new
            // AAD only reaches an HSM operation opened after this call.
            encodedParams = mAlgParams.getEncoded("Luna");
        } catch (IOException ioex) {
            throw new LunaException("Can't get encoded algorithm parameters with updateAAD", ioex);
        }
    }
}
