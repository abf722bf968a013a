package com.rallelin.luna.X509;

/**
 * Signature algorithm identifier for MD2 with RSA; the parameters (normally NULL) are stored as
 * given.
 */
public class AsnAlgorithmIdentifierMD2withRSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "MD2withRSA";

	public AsnAlgorithmIdentifierMD2withRSA ( AsnBase parameters )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.md2WithRSAEncryption);
		// Unlike the MD2 digest identifier, nothing is checked here, so null or any type is
		// stored.
		mParameters = parameters;

        EncodeValue();
	}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierMD2withRSA()";
    }

}
