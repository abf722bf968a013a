/*
 * Algorithm identifier for rsaEncryption. The parameters constructor sets the name and OID and
 * encodes whatever parameters it gets, unchecked. Decoding through the base class then requires
 * that OID and NULL parameters. The no-argument constructor leaves the name, OID and parameters
 * null.
 */
package com.rallelin.luna.X509;

public class AsnAlgorithmIdentifierRSA extends AsnAlgorithmIdentifier {

	private static final String mSubclassAlgorithm = "RSA";

	public AsnAlgorithmIdentifierRSA ( )
	{
        super();
        mAlgorithm = null;
        mOID = null;
        mParameters = null;
	}

	public AsnAlgorithmIdentifierRSA ( AsnBase parameters )
	{
        super();

   		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.rsaEncryption);
		mParameters = parameters;

        EncodeValue();

	}

	public AsnAlgorithmIdentifierRSA (byte[] encodedValue, int offset, int expectedLength)	{
		super( encodedValue, offset, expectedLength );
	}

	public AsnAlgorithmIdentifierRSA(byte[] encodedValue) {
		super( encodedValue, 0, encodedValue.length);
	}

    public String toString ( )
    {
        return "AsnAlgorithmIdentifierRSA()";
    }

    /**
     * Runs after the base class has parsed mOID and mParameters, and absent parameters also fail
     * the instanceof test.
     */
    protected void DecodeValue(byte[] value,AsnBase parameters)	{

		super.DecodeValue(value, parameters);

		if (!mOID.Equals(AsnOID.rsaEncryption)) {
                throw new AsnDecodingException ("Wrong OID for an RSA algorithm identifier");
		}

		if (!(mParameters instanceof AsnNull)) {
			throw new AsnDecodingException ("RSA AlgorithmIdentifier sequence has wrong parameters");
		}
    }

}
