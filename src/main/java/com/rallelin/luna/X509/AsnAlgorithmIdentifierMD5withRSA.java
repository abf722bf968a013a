package com.rallelin.luna.X509;

/**
 * Signature algorithm identifier for MD5 with RSA; the parameters (normally NULL) are stored as
 * given.
 */
public class AsnAlgorithmIdentifierMD5withRSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "MD5withRSA";

	public AsnAlgorithmIdentifierMD5withRSA ( AsnBase parameters )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.md5WithRSAEncryption);
		// Unlike the MD5 digest identifier, nothing is checked here, so null or any type is
		// stored.
		mParameters = parameters;

        EncodeValue();
	}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierMD5withRSA()";
    }

}
