package com.rallelin.luna.X509;

/**
 * Class representing an issuerUniqueID.
 * 
 * */
public class AsnUniqueIDIssuer extends AsnBitString
{
    /**
     * Value 1 in the TBSCertificate's implicit context-specific tag slot, which the decoder uses
     * to recognise the issuer ID.
     */
    private static final byte[] AsnUIDIssuerTag = {(byte) 0x81}; //Context specific, primitive, tag number 1 (0x81=10 00 00001)
	
    /**
     * Create an object 
     */
    public AsnUniqueIDIssuer()
    {
    }
    /**
     * Create an object from raw bits
     * @param b The byte array to be encoded as a bitstring object
     * @param length The number of significant bits
     */
    public AsnUniqueIDIssuer(byte[] b, int length) {
        super(b, length);
    }
    /**
     * Create an object from an encoded byte array (using offset/expected length parameters)
     * @param encodedValue The byte array containing the DER encoded object
     * @param offset The byte array offset of the object
     * @param expectedLength Expected number of bytes in the byte array
     */
    public AsnUniqueIDIssuer(byte[] encodedValue, int offset, int expectedLength)
    {
        super(encodedValue, offset, expectedLength);
    }
    /**
     * Create an object from an encoded byte array
     * @param encodedValue The byte array containing the DER encoded object
     */
    public AsnUniqueIDIssuer(byte[] encodedValue)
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
    public AsnUniqueIDIssuer(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
        super(encodedValue, offset, expectedLength, parameters);
    }
    /**
     * Create an object from an encoded byte array
     * @param encodedValue The byte array containing the DER encoded object
     * @param parameters Algorithm identifier, i.e. the parameters field to be used for decoding the encoded bit string itself
     */
    public AsnUniqueIDIssuer(byte[] encodedValue, AsnBase parameters) {
        super(encodedValue, parameters);
    }
	/**
     * Returns the tag byte array
     * @return The tag byte array
     */
    public byte[] SubclassTag()
    {
        return AsnUIDIssuerTag;
    }	
}
