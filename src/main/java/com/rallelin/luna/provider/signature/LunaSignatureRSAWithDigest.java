package com.rallelin.luna.provider.signature;

import com.rallelin.luna.X509.AsnAlgorithmIdentifier;
import com.rallelin.luna.X509.AsnBase;
import com.rallelin.luna.X509.AsnNull;
import com.rallelin.luna.X509.AsnOctetString;
import com.rallelin.luna.X509.AsnSequence;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.SignatureException;

/**
 * Base for RSA signatures on a digest computed in software. By default the HSM gets the PKCS#1
 * DigestInfo (mechanism 1); subclasses may change the encoding and the mechanism.
 */
public abstract class LunaSignatureRSAWithDigest extends LunaSignatureRSA {

    /** Parameters sent to the HSM in their "Luna" encoding; null when the mechanism takes none. */
    protected AlgorithmParameters mAlgParams;

    protected LunaSignatureRSAWithDigest (String digest) {
        // Mechanism 1 is CKM_RSA_PKCS, which pads but does not hash, so the DigestInfo is built
        // here.
        this (1L, digest);
    }

    protected LunaSignatureRSAWithDigest (long signatureMechanism, String digest) {
        super (signatureMechanism, digest);
    }

    /** DigestInfo ::= SEQUENCE { AlgorithmIdentifier (parameters NULL), OCTET STRING digest }. */
    @Override
    protected byte[] getEncodedDigest (byte[] digest) {
        // DigestInfo carries NULL parameters for the digest algorithm, as PKCS#1 v1.5 requires.
        AsnBase[] digestInfo = { AsnAlgorithmIdentifier.GetInstance (digestAlg, new AsnNull ()),
                AsnOctetString.ConstructOctetString (digest) };
        return new AsnSequence (digestInfo).getEncoded ();
    }

    @Override
    protected byte[] getMechanismParameters () throws SignatureException {
        if (mAlgParams == null) {
            // No parameters set means the HSM gets an empty array.
            return super.getMechanismParameters ();
        }
        try {
            return mAlgParams.getEncoded ("Luna");
        } catch (IOException ioex) {
            throw new SignatureException ("Can't get encoded algorithm parameters", ioex);
        }
    }

    @Override
    protected AlgorithmParameters engineGetParameters () {
        // Null when the mechanism takes no parameters.
        return mAlgParams;
    }
}
