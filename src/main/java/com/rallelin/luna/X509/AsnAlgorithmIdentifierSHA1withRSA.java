/*
 * Algorithm identifier for SHA1 with RSA signatures. The building constructor stores and encodes
 * the given parameters without any check. DecodeValue, after the base class parses the sequence,
 * accepts only the sha1WithRSAEncryption OID with NULL parameters. Only a value built with NULL
 * parameters therefore matches what decoding accepts. The no-argument constructor leaves all
 * fields null.
 */
package com.rallelin.luna.X509;

public class AsnAlgorithmIdentifierSHA1withRSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "SHA1withRSA";

	public AsnAlgorithmIdentifierSHA1withRSA ( )
	{
        super();
        mAlgorithm = null;
        mOID = null;
        mParameters = null;
	}

	public AsnAlgorithmIdentifierSHA1withRSA ( AsnBase parameters )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.sha1WithRSAEncryption);
		mParameters = parameters;

        EncodeValue();

	}

	public AsnAlgorithmIdentifierSHA1withRSA (byte[] encodedValue, int offset, int expectedLength)	{
		super( encodedValue, offset, expectedLength );
		}

	public AsnAlgorithmIdentifierSHA1withRSA(byte[] encodedValue) {
		super( encodedValue, 0, encodedValue.length);
		}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierSHA1withRSA()";
    }

    protected void DecodeValue(byte[] value,AsnBase parameters)	{

		super.DecodeValue(value, parameters);

		if (!mOID.Equals(AsnOID.sha1WithRSAEncryption)) {
                throw new AsnDecodingException ("Wrong OID for an SHA1withRSA algorithm identifier");
		}

		// Absent parameters fail here as well, because instanceof is false for null.
		if (!(mParameters instanceof AsnNull)) {
			throw new AsnDecodingException ("SHA1withRSA AlgorithmIdentifier sequence has wrong parameters");
		}
    }

}
