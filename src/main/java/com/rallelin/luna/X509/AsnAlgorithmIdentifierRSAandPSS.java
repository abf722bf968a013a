/*
 * Algorithm identifier for RSA with PSS whose parameters, once built or decoded, are held as an
 * AsnAlgorithmIdentifierParametersRSAandPSS. Both the building constructor and DecodeValue wrap
 * the raw parameters in that class, so null or NULL become SHA1 defaults and a sequence is
 * validated. The getters delegate to that object and fall back to null and 0 after the no-argument
 * constructor.
 */
package com.rallelin.luna.X509;

public class AsnAlgorithmIdentifierRSAandPSS extends AsnAlgorithmIdentifier {

	public AsnAlgorithmIdentifierRSAandPSS ( )
	{
        super();
        mAlgorithm = null;
        mOID = null;
        mParameters = null;
	}

	public AsnAlgorithmIdentifierRSAandPSS ( AsnBase parameters )
	{
        super();

   		mAlgorithm = "RSAandMGF1";
		mOID = new AsnOID(AsnOID.idRSAwithPSS);
		mParameters = new AsnAlgorithmIdentifierParametersRSAandPSS (parameters);

        EncodeValue();

	}

	public AsnAlgorithmIdentifierRSAandPSS (byte[] encodedValue, int offset, int expectedLength)	{
		super( encodedValue, offset, expectedLength );
	}

	public AsnAlgorithmIdentifierRSAandPSS(byte[] encodedValue) {
		super( encodedValue, 0, encodedValue.length);
	}


    public String toString ( )
    {
        return "AsnAlgorithmIdentifierRSAandPSS()";
    }

	/**
	 * The cast holds because both the building and the decoding paths store this type.
	 */
	public AsnOID getHashAlgorithmOID()
	{
		if (mParameters != null)
		{
			return ((AsnAlgorithmIdentifierParametersRSAandPSS)mParameters).getHashAlgorithmOID();
		}
		else
		{
			return null;
		}
	}

	public AsnInteger getSaltValue()
	{
		if (mParameters != null)
		{
			return ((AsnAlgorithmIdentifierParametersRSAandPSS)mParameters).getSaltValue();
		}
		else
		{
			// With no parameters, the salt is reported as 0.
			return new AsnInteger(0);
		}
	}

    protected void DecodeValue(byte[] value,AsnBase parameters)	{

		super.DecodeValue(value, parameters);

		if (!mOID.Equals(AsnOID.idRSAwithPSS)) {
			throw new AsnDecodingException ("Wrong OID for an RSAandMGF1 algorithm identifier");
		}

		// The wrapping constructor throws for any type other than null, NULL or a sequence, so
		// decoding rejects such parameters here.
		mParameters = new AsnAlgorithmIdentifierParametersRSAandPSS (mParameters);

    }

}
