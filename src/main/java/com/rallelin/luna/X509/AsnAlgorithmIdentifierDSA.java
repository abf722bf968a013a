package com.rallelin.luna.X509;

/**
 * Key algorithm identifier for DSA; the parameters (SEQUENCE { p, q, g }, or none) are stored
 * as given.
 */
public class AsnAlgorithmIdentifierDSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "DSA";

	public AsnAlgorithmIdentifierDSA ( AsnBase parameters )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idDSA);
		// Null parameters are kept as null, as EncodeAlgorithmParameters returns for a key without
		// its own.
		mParameters = parameters;

        EncodeValue();
	}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierDSA()";
    }

}
