package com.rallelin.luna.provider.signature;

/**
 * Base for DSA signatures: the HSM hashes and signs the message; the signature is DER for the
 * caller.
 */
public abstract class LunaSignatureDSA extends LunaSignature {

    protected LunaSignatureDSA (long mechanism) {
        // No software digest: update data is buffered and the HSM mechanism hashes the message.
        super (mechanism, "DSA", null);
    }
}
