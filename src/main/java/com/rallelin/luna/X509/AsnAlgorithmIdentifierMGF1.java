package com.rallelin.luna.X509;

/**
 * Mask generation function MGF1 (PKCS#1); its parameters are the digest's algorithm identifier.
 */
public class AsnAlgorithmIdentifierMGF1 extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "MGF1";

	public AsnAlgorithmIdentifierMGF1 ( AsnAlgorithmIdentifier digest )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idMGF1);
		// The digest identifier becomes the nested parameters and is not checked or copied here.
		mParameters = digest;

        EncodeValue();
	}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierMGF1(" + mParameters + ")";
    }

}
