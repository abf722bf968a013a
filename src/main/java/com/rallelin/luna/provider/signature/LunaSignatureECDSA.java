package com.rallelin.luna.provider.signature;

/**
 * Base for ECDSA signatures. Without a digest the HSM hashes and signs the message itself; the
 * signature is DER for the caller.
 */
public abstract class LunaSignatureECDSA extends LunaSignature {

    protected LunaSignatureECDSA (long mechanism) {
        // No software digest: the message is buffered whole for the HSM.
        super (mechanism, "EC", null);
    }

    protected LunaSignatureECDSA (long mechanism, String digest) {
        // With a digest, only the hash computed in software reaches the HSM.
        super (mechanism, "EC", digest);
    }
}
