package com.rallelin.luna.X509;

/**
 * Key algorithm identifier for EC public keys (id-ecPublicKey). The parameters are required
 * (RFC 5480) and are always wrapped in AsnCurveParameters: a named-curve OID or explicit
 * parameters.
 */
public class AsnAlgorithmIdentifierECDSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "ECDSA";

	public AsnAlgorithmIdentifierECDSA ( AsnBase parameters )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idECDSA);
		// Throws AsnDecodingException for null, NULL (implicitlyCA) or any other type.
		mParameters = new AsnCurveParameters(parameters);

        // Encodes the wrapped parameters, whose tag and value are those of the chosen alternative.
        EncodeValue();
	}

    public String toString ( )
    {
        // Prints the named curve or the explicit parameters held.
        return "AsnAlgorithmIdentifierECDSA(" + mParameters + ")";
    }

}
