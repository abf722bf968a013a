/*
 * Wraps an RSA public key as a BIT STRING whose bytes are the DER SEQUENCE of modulus and public
 * exponent. Building from an RSAPublicKey encodes at once. Building from bytes goes through the
 * base-class decoding, which calls DecodeValue to rebuild the key; GetKey then returns it.
 */
package com.rallelin.luna.X509;

import com.rallelin.luna.provider.key.LunaPublicKeyRsa;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class AsnRsaPublicKey extends AsnBitString {

	/**
	 * Null after the no-argument constructor; set either by the key constructor or by DecodeValue.
	 */
	RSAPublicKey mKey;

	// Constructor
	public AsnRsaPublicKey() {
		mKey = null;
	} 

	public AsnRsaPublicKey(RSAPublicKey key) {
		mKey = key;
		EncodeValue();
	} 

	// Constructor
	public AsnRsaPublicKey(byte[] encodedValue, int offset, int expectedLength) {
		super(encodedValue, offset, expectedLength);
	} 

	// Constructor
	public AsnRsaPublicKey(byte[] encodedValue) {
		super(encodedValue, 0, encodedValue.length);
	} 

	public PublicKey GetKey() {
		return mKey;
	}

	public String toString() {
		return "AsnRsaPublicKey(" + mKey.getPublicExponent() + "," + mKey.getModulus() + ")";
	} // fctn

	protected void EncodeValue() {

		// assemble the relevant key parameters into a sequence
		AsnBase[] list = new AsnBase[2];

		list[0] = new AsnInteger(mKey.getModulus());
		list[1] = new AsnInteger(mKey.getPublicExponent());

		AsnSequence seq = new AsnSequence(list);
		mByteString = seq.getEncoded();
		// The bit length is the whole sequence in bits, so there are never unused bits; a 270-byte
		// sequence gives 2160.
		mLength = mByteString.length * 8;

		super.EncodeValue();
	} // fctn

	protected void DecodeValue(byte[] value, AsnBase parameters) {
		super.DecodeValue(value, parameters); // decode like other bitstrings
		// extract Modulus and exponent
		if (mLength % 8 != 0)
			throw new AsnDecodingException("RsaPublicKey bitstring must be a multiple of 8 bits long");

		// Construct asn format numbers from the bytestring.
		AsnSequence seq = new AsnSequence(mByteString);

		// Exactly two items, modulus then exponent. The count is checked before GetItem so neither
		// call runs past the list.
		if (seq.GetSequenceSize() != 2)
			throw new AsnDecodingException("RsaPublicKey bitstring must contain a sequence of two items");

		AsnBase item0 = seq.GetItem(0);
		AsnBase item1 = seq.GetItem(1);

		if (!(item0 instanceof AsnInteger) || !(item1 instanceof AsnInteger))
			throw new AsnDecodingException("RsaPublicKey sequence must contain only two integers");

		AsnInteger modulus = (AsnInteger) item0;
		AsnInteger exponent = (AsnInteger) item1;

		// The LunaPublicKeyRsa constructor takes the exponent first, the reverse of the encoded
		// order.
		mKey = new LunaPublicKeyRsa(exponent.GetBigIntegerValue(), modulus.GetBigIntegerValue());
	} // fctn

}
