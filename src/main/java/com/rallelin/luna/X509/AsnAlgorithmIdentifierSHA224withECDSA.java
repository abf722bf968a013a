/*
 * The building constructor wraps parameters that are neither null nor NULL in AsnCurveParameters
 * and otherwise leaves mParameters unassigned, then encodes. Decoding lets the base class parse
 * the sequence, checks the SHA224-with-ECDSA OID, and passes the parameter check to
 * DecodeEcdsaParameters with this algorithm's name.
 */
package com.rallelin.luna.X509;

/**
 * Algorithm identifier for SHA224 with ECDSA. When built, it may hold curve parameters; when
 * decoded, those, NULL or none pass.
 */
public class AsnAlgorithmIdentifierSHA224withECDSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "SHA224withECDSA";

	public AsnAlgorithmIdentifierSHA224withECDSA ( )
	{
        super();
        mAlgorithm = null;
        mOID = null;
        mParameters = null;
	}

	public AsnAlgorithmIdentifierSHA224withECDSA ( AsnBase parameters )
	{
		super();

		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.sha224WithECDSAEncryption);
		// Null and NULL both mean that no curve parameters are stored.
		if (parameters != null && !(parameters instanceof AsnNull))
		{
			mParameters = new AsnCurveParameters(parameters);
		}
		EncodeValue();

	}

	public AsnAlgorithmIdentifierSHA224withECDSA (byte[] encodedValue, int offset, int expectedLength)	{
		super( encodedValue, offset, expectedLength );
		}

	public AsnAlgorithmIdentifierSHA224withECDSA(byte[] encodedValue) {
		super( encodedValue, 0, encodedValue.length);
		}

	public String toString ( )
	{
		return "AsnAlgorithmIdentifierSHA224withECDSA()";
	}

    protected void DecodeValue(byte[] value,AsnBase parameters)	{

		super.DecodeValue(value, parameters);

		if (!mOID.Equals(AsnOID.sha224WithECDSAEncryption)) {
                throw new AsnDecodingException ("Wrong OID for an SHA224withECDSA algorithm identifier");
		}

		// Runs only once the OID has matched, so parameter errors are reported for the right
		// algorithm only.
		DecodeEcdsaParameters(mSubclassAlgorithm);
    }

}
