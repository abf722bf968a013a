/*
 * Algorithm identifier for DSA with SHA1. The building constructor accepts only NULL parameters,
 * rejecting null as well, and then encodes. DecodeValue lets the base class parse the sequence,
 * then requires the DSA-with-SHA1 OID and NULL parameters. The no-argument constructor leaves the
 * name, OID and parameters null.
 */
package com.rallelin.luna.X509;

public class AsnAlgorithmIdentifierSHA1withDSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "SHA1withDSA";

	public AsnAlgorithmIdentifierSHA1withDSA ( )
	{
        super();
        mAlgorithm = null;
        mOID = null;
        mParameters = null;
	}

	public AsnAlgorithmIdentifierSHA1withDSA ( AsnBase parameters )
	{
        super();

   		if (!(parameters instanceof AsnNull)) {
   			throw new AsnDecodingException("Invalid parameters for SHA1withDSA algorithm identifier");
   		}

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idDSAWithSHA1);
		mParameters = parameters;

        EncodeValue();

	}

	public AsnAlgorithmIdentifierSHA1withDSA (byte[] encodedValue, int offset, int expectedLength)	{
		super( encodedValue, offset, expectedLength );
		}

	public AsnAlgorithmIdentifierSHA1withDSA(byte[] encodedValue) {
		super( encodedValue, 0, encodedValue.length);
		}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierSHA1withDSA()";
    }

    protected void DecodeValue(byte[] value,AsnBase parameters)	{

		super.DecodeValue(value, parameters);

		// The OID is checked before the parameters, so a wrong OID is the error reported even when
		// both are wrong.
		if (!mOID.Equals(AsnOID.idDSAWithSHA1)) {
                throw new AsnDecodingException ("Wrong OID for an RSA algorithm identifier");
		}

		if (!(mParameters instanceof AsnNull)) {
			throw new AsnDecodingException ("RSA AlgorithmIdentifier sequence has wrong parameters");
		}
    }

}
