package com.rallelin.luna.X509;

/**
 * Thrown when a value cannot be encoded, and by AsnBase for a tag mismatch on decode.
 */
public class AsnEncodingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so encoding methods need not declare it.
     */
    public AsnEncodingException(String message) {
        super(message);
    }
}
