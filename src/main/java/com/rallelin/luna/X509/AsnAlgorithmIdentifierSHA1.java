/*
 * Algorithm identifier for the SHA1 digest, which buildDefaultParameters uses for both the PSS
 * hash and the MGF1 hash. Both paths require exactly NULL parameters. The building constructor
 * checks before setting any field, and DecodeValue checks after the base class has parsed the OID
 * and parameters. The no-argument constructor leaves every field null.
 */
package com.rallelin.luna.X509;

public class AsnAlgorithmIdentifierSHA1 extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "SHA1";

	public AsnAlgorithmIdentifierSHA1 ( )
	{
        super();
        mAlgorithm = null;
        mOID = null;
        mParameters = null;
	}

	public AsnAlgorithmIdentifierSHA1 ( AsnBase parameters )
	{
        super();

   		// A null argument fails this test too, because instanceof is false for null.
   		if (!(parameters instanceof AsnNull)) {
   			throw new AsnDecodingException("Invalid parameters for SHA1withRSA algorithm identifier");
   		}

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idSHA1);
		mParameters = parameters;

        EncodeValue();

	}

	public AsnAlgorithmIdentifierSHA1 (byte[] encodedValue, int offset, int expectedLength)	{
		super( encodedValue, offset, expectedLength );
		}

	public AsnAlgorithmIdentifierSHA1(byte[] encodedValue) {
		super( encodedValue, 0, encodedValue.length);
		}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierSHA1()";
    }

    protected void DecodeValue(byte[] value,AsnBase parameters)	{

		super.DecodeValue(value, parameters);

		if (!mOID.Equals(AsnOID.idSHA1)) {
                throw new AsnDecodingException ("Wrong OID for an SHA1withRSA algorithm identifier");
		}

		if (!(mParameters instanceof AsnNull)) {
			throw new AsnDecodingException ("SHA1withRSA AlgorithmIdentifier sequence has wrong parameters");
		}
    }

}
