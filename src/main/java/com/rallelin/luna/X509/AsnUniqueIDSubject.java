package com.rallelin.luna.X509;

/**
 * Class representing a subjectUniqueID.
 * 
 * */
public class AsnUniqueIDSubject extends AsnBitString
{
    /**
     * Value 2 in the TBSCertificate's implicit context-specific tag slot; it comes after the
     * issuer ID and before the extensions.
     */
    private static final byte[] AsnUIDSubjectTag = {(byte) 0x82}; //Context specific, primitive, tag number 2 (0x82=10 00 00010)
	
    /**
     * Create an object 
     */
    public AsnUniqueIDSubject()
    {
    }
    /**
     * Create an object from raw bits
     * @param b The byte array to be encoded as a bitstring object
     * @param length The number of significant bits
     */
    public AsnUniqueIDSubject(byte[] b, int length) {
        super(b, length);
    }
    /**
     * Create an object from an encoded byte array (using offset/expected length parameters)
     * @param encodedValue The byte array containing the DER encoded object
     * @param offset The byte array offset of the object
     * @param expectedLength Expected number of bytes in the byte array
     */
    public AsnUniqueIDSubject(byte[] encodedValue, int offset, int expectedLength)
    {
        super(encodedValue, offset, expectedLength);
    }
    /**
     * Create an object from an encoded byte array
     * @param encodedValue The byte array containing the DER encoded object
     */
    public AsnUniqueIDSubject(byte[] encodedValue)
    {
		super(encodedValue);
    }
	/**
     * Create an object from an encoded byte array (using offset/expected length parameters)
     * @param encodedValue The byte array containing the DER encoded object
     * @param offset The byte array offset of the object
     * @param expectedLength Expected number of bytes in the byte array
     * @param parameters Algorithm identifier, i.e. the parameters field to be used for decoding the encoded bit string itself
     */
    public AsnUniqueIDSubject(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
        super(encodedValue, offset, expectedLength, parameters);
    }
    /**
     * Create an object from an encoded byte array
     * @param encodedValue The byte array containing the DER encoded object
     * @param parameters Algorithm identifier, i.e. the parameters field to be used for decoding the encoded bit string itself
     */
    public AsnUniqueIDSubject(byte[] encodedValue, AsnBase parameters) {
        super(encodedValue, parameters);
    }
	/**
     * Returns the tag byte array
     * @return The tag byte array
     */
    public byte[] SubclassTag()
    {
        return AsnUIDSubjectTag;
    }	
}
