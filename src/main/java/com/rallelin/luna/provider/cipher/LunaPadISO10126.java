package com.rallelin.luna.provider.cipher;

import javax.crypto.BadPaddingException;

/**
 * ISO 10126 padding done in software: random bytes, then one byte giving the pad length
 * (1 to one whole block).
 */
class LunaPadISO10126 {

    private int padLength; // bytes added by the last addISO10126Padding

    /**
     * Returns the input followed by padding that brings the cached and given bytes to a whole
     * number of blocks.
     *
     * @param input       input data buffer
     * @param inputOffset
     * @param inputLen    length of input data
     * @param blockSize   block size in bytes
     * @param bytesCached bytes of the operation already held on the HSM
     * @return a new array of inputLen + length() bytes
     */
    byte[] addISO10126Padding(byte[] input, int inputOffset, int inputLen, int blockSize, int bytesCached) {
        // Always 1 to blockSize, never 0, so a total already on a block boundary gets a whole
        // extra block. Example: block 16, 5 bytes cached, 20 given: 25 % 16 = 9, so the pad is 7
        // bytes.
        padLength = blockSize - (bytesCached + inputLen) % blockSize;
        byte[] padded = new byte[inputLen + padLength];
        System.arraycopy(input, inputOffset, padded, 0, inputLen);
        // padLength is at least 1, so this length is never negative; a 1-byte pad gives an empty
        // filler and only the length byte.
        byte[] filler = new byte[padLength - 1];
        LunaCipher.rand.nextBytes(filler);
        System.arraycopy(filler, 0, padded, inputLen, filler.length);
        padded[padded.length - 1] = (byte) padLength;
        return padded;
    }

    /**
     * @return the number of bytes the last addISO10126Padding added
     */
    int length() {
        return padLength;
    }

    /**
     * Reads the pad length from the last byte.
     *
     * @param output    decrypted data
     * @param outputLen length of the decrypted data, padding included
     * @param blockSize block size in bytes
     * @return the length without padding
     * @throws BadPaddingException if the last byte is not a pad length of 1 to blockSize
     */
    int removeISO10126Padding(byte[] output, int outputLen, int blockSize) throws BadPaddingException {
        // Empty output gives 0, which the check below rejects. & 0xFF reads the byte as unsigned,
        // 1 to 255.
        int pad = (outputLen > 0) ? (output[outputLen - 1] & 0xFF) : 0;
        // The pad > outputLen test keeps the returned length from going negative.
        if (pad < 1 || pad > blockSize || pad > outputLen) {
            throw new BadPaddingException("Invalid ISO 10126 padding");
        }
        return outputLen - pad;
    }
}
