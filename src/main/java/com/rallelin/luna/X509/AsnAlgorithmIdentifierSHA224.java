/*
 * Algorithm identifier for the SHA224 digest, which buildDefaultParameters uses for both the PSS
 * hash and the MGF1 hash when SHA224 is chosen. Both the building constructor and DecodeValue
 * insist on NULL parameters. The constructor throws before any field is set, and DecodeValue
 * checks only after the base class has parsed the OID and parameters. The no-argument constructor
 * leaves every field null.
 */
package com.rallelin.luna.X509;

public class AsnAlgorithmIdentifierSHA224 extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "SHA224";

	public AsnAlgorithmIdentifierSHA224 ( )
	{
        super();
        mAlgorithm = null;
        mOID = null;
        mParameters = null;
	}

	public AsnAlgorithmIdentifierSHA224 ( AsnBase parameters )
	{
        super();

   		// Null is rejected here too, because instanceof is false for null.
   		if (!(parameters instanceof AsnNull)) {
   			throw new AsnDecodingException("Invalid parameters for SHA224withRSA algorithm identifier");
   		}

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idSHA224);
		mParameters = parameters;

        EncodeValue();

	}

	public AsnAlgorithmIdentifierSHA224 (byte[] encodedValue, int offset, int expectedLength)	{
		super( encodedValue, offset, expectedLength );
		}

	public AsnAlgorithmIdentifierSHA224(byte[] encodedValue) {
		super( encodedValue, 0, encodedValue.length);
		}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierSHA224()";
    }

    protected void DecodeValue(byte[] value,AsnBase parameters)	{

		super.DecodeValue(value, parameters);

		if (!mOID.Equals(AsnOID.idSHA224)) {
                throw new AsnDecodingException ("Wrong OID for an SHA224withRSA algorithm identifier");
		}

		if (!(mParameters instanceof AsnNull)) {
			throw new AsnDecodingException ("SHA224withRSA AlgorithmIdentifier sequence has wrong parameters");
		}
    }

}
