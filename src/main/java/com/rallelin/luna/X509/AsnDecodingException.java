package com.rallelin.luna.X509;

/**
 * Thrown when DER input is malformed or holds a value this library cannot represent.
 */
public class AsnDecodingException extends RuntimeException {

    /**
     * Unchecked, so callers of the decoding constructors need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public AsnDecodingException(String message) {
        super(message);
    }

    public AsnDecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
