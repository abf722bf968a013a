/*
 * The building constructor wraps parameters that are neither null nor NULL in AsnCurveParameters
 * and otherwise leaves mParameters unassigned before encoding. Decoding lets the base class parse
 * the sequence, checks the SHA1-with-ECDSA OID, and then hands the parameter check to
 * DecodeEcdsaParameters with this algorithm's name.
 */
package com.rallelin.luna.X509;

/**
 * Algorithm identifier for SHA1 with ECDSA. When built, it may carry curve parameters; when
 * decoded, it accepts those, NULL or none.
 */
public class AsnAlgorithmIdentifierSHA1withECDSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "SHA1withECDSA";

	public AsnAlgorithmIdentifierSHA1withECDSA ( )
	{
        super();
        mAlgorithm = null;
        mOID = null;
        mParameters = null;
	}

	public AsnAlgorithmIdentifierSHA1withECDSA ( AsnBase parameters )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.sha1WithECDSAEncryption);
		// Null and NULL both mean that no curve parameters are stored.
		if (parameters != null && !(parameters instanceof AsnNull))
		{
			mParameters = new AsnCurveParameters(parameters);
		}

        EncodeValue();

	}

	public AsnAlgorithmIdentifierSHA1withECDSA (byte[] encodedValue, int offset, int expectedLength)	{
		super( encodedValue, offset, expectedLength );
	}

	public AsnAlgorithmIdentifierSHA1withECDSA(byte[] encodedValue) {
		super( encodedValue, 0, encodedValue.length);
	}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierSHA1withECDSA()";
    }

    protected void DecodeValue(byte[] value,AsnBase parameters)	{

		super.DecodeValue(value, parameters);

		if (!mOID.Equals(AsnOID.sha1WithECDSAEncryption)) {
                throw new AsnDecodingException ("Wrong OID for an SHA1withECDSA algorithm identifier");
		}

		// Runs only after the OID has matched, so parameter errors are reported only for the right
		// algorithm.
		DecodeEcdsaParameters(mSubclassAlgorithm);
    }

}
