package com.rallelin.luna.X509;

/**
 * Key algorithm identifier for PKCS#3 Diffie-Hellman; the parameters (SEQUENCE { p, g [, l] })
 * are stored as given.
 */
public class AsnAlgorithmIdentifierDH extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "DH";

	public AsnAlgorithmIdentifierDH ( AsnBase parameters )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.dhKeyAgreement);
		mParameters = parameters;

        // Called last, because the encoding is built from the OID and parameters set above.
        EncodeValue();
	}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierDH()";
    }

}
