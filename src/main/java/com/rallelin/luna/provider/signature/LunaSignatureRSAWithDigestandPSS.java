package com.rallelin.luna.provider.signature;

import com.rallelin.luna.exception.LunaException;
import com.rallelin.luna.provider.LunaProvider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * Base for RSA-PSS signatures with a fixed digest; the digest chosen here stays fixed for the life
 * of the object.
 */
abstract class LunaSignatureRSAWithDigestandPSS extends LunaSignatureRSAWithDigest {

    protected  LunaSignatureRSAWithDigestandPSS (String hashAlg, MGF1ParameterSpec mgfSpec, int saltLen) {
        // Every PSS subclass shares this mechanism value; only the digest, MGF1 spec and salt
        // length differ.
        super (13L, hashAlg);
        try {
            mAlgParams = AlgorithmParameters.getInstance ("PSS", LunaProvider.getInstance ());
            // Trailer field 1 is the only value LunaParametersPSS accepts, so defaults built here
            // hold exactly what the subclass passed.
            mAlgParams.init (new PSSParameterSpec (hashAlg, "MGF1", mgfSpec, saltLen, 1));
        } catch (NoSuchAlgorithmException nsaex) {
            throw new LunaException ("PSS algorithm not found in Luna provider", nsaex);
        } catch (InvalidParameterSpecException ipsex) {
            // A failure here means the subclass's defaults are inconsistent, not anything the
            // caller supplied.
            throw new LunaException ("Bad default parameters", ipsex);
        }
    }
    /**
     * Sets the parameters. This must be called by {@link Signature#setParameter(AlgorithmParameterSpec)}; this is typically called before signing.
     *
     * @param spec the parameters. This may only be of type {@link PSSParameterSpec PSSParameterSpec}.
     * @exception InvalidAlgorithmParameterException when the spec is null, of a wrong type, or uses a different digest algorithm.
     */
    @Override
    protected void engineSetParameter (AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (spec == null) {
            throw new InvalidAlgorithmParameterException ("Parameter spec is null");
        }
        // The new parameters are built in a separate object so that mAlgParams is left as it was
        // if any check fails.
        try {
            AlgorithmParameters newParams = AlgorithmParameters.getInstance ("PSS", LunaProvider.getInstance ());
            newParams.init (spec);
            PSSParameterSpec newSpec = newParams.getParameterSpec (PSSParameterSpec.class);
            PSSParameterSpec oldSpec = mAlgParams.getParameterSpec (PSSParameterSpec.class);
            // Only the digest is pinned; the MGF1 spec and salt length may be changed by the
            // caller.
            if (!newSpec.getDigestAlgorithm ().equals (oldSpec.getDigestAlgorithm ())) {
                throw new InvalidAlgorithmParameterException ("Digest algorithm must be "
                        + oldSpec.getDigestAlgorithm ());
            }
            // Replaced only after every check passes, so a rejected spec never leaves half-applied
            // state.
            mAlgParams = newParams;
        } catch (InvalidParameterSpecException ipsex) {
            throw new InvalidAlgorithmParameterException ("Bad parameter spec", ipsex);
        } catch (NoSuchAlgorithmException nsaex) {
            throw new LunaException ("PSS algorithm not found in Luna provider", nsaex);
        }
    } // engineSetParameter (AlgorithmParameterSpec)

    @Override
    protected byte[] getEncodedDigest (byte [] digest) {
        // PSS takes the raw digest; no DigestInfo encoding is applied.
        return digest;
    }
} // class LunaSignatureRSAWithDigestandPSS
