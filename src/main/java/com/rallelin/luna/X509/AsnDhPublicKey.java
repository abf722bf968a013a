package com.rallelin.luna.X509;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Diffie-Hellman public key bit string: the DER INTEGER y. The PKCS#3 parameters
 * SEQUENCE { p, g [, l] } are the algorithm identifier's. Decoded keys are the JDK's own, as
 * the HSM is not asked to hold DH public keys.
 */
public class AsnDhPublicKey extends AsnBitString {

	private DHPublicKey mKey;

	public AsnDhPublicKey(DHPublicKey key) {
		mKey = key;
		EncodeValue();
	}

	public AsnDhPublicKey(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
		super(encodedValue, offset, expectedLength, parameters);
	}

	public PublicKey GetKey() {
		return mKey;
	}

	public String toString() {
		// Prints only the public value y.
		return "AsnDhPublicKey(" + mKey.getY() + ")";
	}

	protected void EncodeValue() {
		// The bit string holds the whole DER INTEGER, tag and length included. It is whole bytes,
		// so the bit count is the byte count times 8.
		mByteString = new AsnInteger(mKey.getY()).getEncoded();
		mLength = mByteString.length * 8;
		super.EncodeValue();
	}

	protected void DecodeValue(byte[] value, AsnBase parameters) {
		super.DecodeValue(value, parameters);
		// DH and DSA keys store y the same way, so the DSA helper reads it.
		BigInteger y = AsnDsaPublicKey.ReadPublicValue(mLength, mByteString);
		// Accepts p, g and an optional l; l is read but not passed to the key spec.
		BigInteger[] pg = AsnDsaPublicKey.ReadIntegers(parameters, 2, 3, "DH parameters");
		try {
			// Any JDK rejection of the values is rethrown as AsnDecodingException.
			mKey = (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, pg[0], pg[1]));
		} catch (GeneralSecurityException e) {
			throw new AsnDecodingException("Invalid DH public key: " + e.getMessage(), e);
		}
	}
}
