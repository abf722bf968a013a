/*
 * Algorithm identifier for SHA224 with RSA signatures. The building constructor stores and encodes
 * whatever parameters it is given, unchecked. DecodeValue, after the base class parses the
 * sequence, accepts only the sha224WithRSAEncryption OID with NULL parameters. Only a value built
 * with NULL parameters therefore matches the decoding rule. The no-argument constructor leaves all
 * fields null.
 */
package com.rallelin.luna.X509;

public class AsnAlgorithmIdentifierSHA224withRSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "SHA224withRSA";

	public AsnAlgorithmIdentifierSHA224withRSA ( )
	{
        super();
        mAlgorithm = null;
        mOID = null;
        mParameters = null;
	}

	public AsnAlgorithmIdentifierSHA224withRSA ( AsnBase parameters )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.sha224WithRSAEncryption);
		mParameters = parameters;

        EncodeValue();

	}

	public AsnAlgorithmIdentifierSHA224withRSA (byte[] encodedValue, int offset, int expectedLength)	{
		super( encodedValue, offset, expectedLength );
		}

	public AsnAlgorithmIdentifierSHA224withRSA(byte[] encodedValue) {
		super( encodedValue, 0, encodedValue.length);
		}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierSHA224withRSA()";
    }

    protected void DecodeValue(byte[] value,AsnBase parameters)	{

		super.DecodeValue(value, parameters);

		if (!mOID.Equals(AsnOID.sha224WithRSAEncryption)) {
                throw new AsnDecodingException ("Wrong OID for an SHA224withRSA algorithm identifier");
		}

		// Missing parameters also fail, because instanceof is false for null.
		if (!(mParameters instanceof AsnNull)) {
			throw new AsnDecodingException ("SHA224withRSA AlgorithmIdentifier sequence has wrong parameters");
		}
    }

}
