/*
 * Builds the MD2 digest algorithm identifier, first rejecting parameters that are not an AsnNull,
 * then setting name, OID and parameters and encoding them.
 */
package com.rallelin.luna.X509;

/**
 * Digest algorithm identifier for MD2; its parameters must be an ASN.1 NULL.
 */
public class AsnAlgorithmIdentifierMD2 extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "MD2";

	public AsnAlgorithmIdentifierMD2 ( AsnBase parameters )
	{
        super();

   		// instanceof is false for null, so parameters that are left out throw too.
   		if (!(parameters instanceof AsnNull)) {
   			throw new AsnDecodingException("Invalid parameters for MD2 algorithm identifier");
   		}

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idMd2);
		mParameters = parameters;

        EncodeValue();
	}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierMD2()";
    }

}
