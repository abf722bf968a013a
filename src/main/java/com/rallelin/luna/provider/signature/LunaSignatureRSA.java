package com.rallelin.luna.provider.signature;

/**
 * Base for RSA signatures. Without a digest, the HSM signs the data given to update as it is
 * (for X9.31, the digest followed by its trailer).
 */
public abstract class LunaSignatureRSA extends LunaSignature {

    protected LunaSignatureRSA (long mechanism) {
        // Update data is buffered and handed to the HSM unchanged.
        super (mechanism, "RSA", null);
    }

    protected LunaSignatureRSA (long mechanism, String digest) {
        // Only the software digest is sent, passed through getEncodedDigest.
        super (mechanism, "RSA", digest);
    }
}
