/*
 * Builds the MD5 digest algorithm identifier, first rejecting parameters that are not an AsnNull,
 * then setting name, OID and parameters and encoding them.
 */
package com.rallelin.luna.X509;

/**
 * Digest algorithm identifier for MD5; its parameters must be an ASN.1 NULL.
 */
public class AsnAlgorithmIdentifierMD5 extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "MD5";

	public AsnAlgorithmIdentifierMD5 ( AsnBase parameters )
	{
        super();

   		// instanceof is false for null, so parameters that are left out throw too.
   		if (!(parameters instanceof AsnNull)) {
   			throw new AsnDecodingException("Invalid parameters for MD5 algorithm identifier");
   		}

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idMd5);
		mParameters = parameters;

        EncodeValue();
	}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierMD5()";
    }

}
