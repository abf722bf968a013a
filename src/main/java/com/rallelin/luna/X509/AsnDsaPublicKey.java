package com.rallelin.luna.X509;

import com.rallelin.luna.provider.key.LunaPublicKeyDsa;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;

/**
 * DSA public key bit string (RFC 3279): the DER INTEGER y. The domain parameters
 * SEQUENCE { p, q, g } are the algorithm identifier's.
 */
public class AsnDsaPublicKey extends AsnBitString {

	private DSAPublicKey mKey;

	public AsnDsaPublicKey(DSAPublicKey key) {
		mKey = key;
		EncodeValue();
	}

	public AsnDsaPublicKey(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
		super(encodedValue, offset, expectedLength, parameters);
	}

	/**
	 * SEQUENCE { p, q, g }, or null (parameters left out) for a key without its own.
	 */
	public static AsnSequence EncodeAlgorithmParameters(DSAPublicKey key) {
		DSAParams params = key.getParams();
		// Null parameters make the algorithm identifier carry none.
		if (params == null)
			return null;
		return new AsnSequence(new AsnBase[] { new AsnInteger(params.getP()),
				new AsnInteger(params.getQ()), new AsnInteger(params.getG()) });
	}

	public PublicKey GetKey() {
		return mKey;
	}

	public String toString() {
		return "AsnDsaPublicKey(" + mKey.getY() + ")";
	}

	protected void EncodeValue() {
		mByteString = new AsnInteger(mKey.getY()).getEncoded();
		// The whole DER INTEGER, tag and length included, fills the bit string in whole bytes.
		mLength = mByteString.length * 8;
		super.EncodeValue();
	}

	protected void DecodeValue(byte[] value, AsnBase parameters) {
		super.DecodeValue(value, parameters);
		BigInteger y = ReadPublicValue(mLength, mByteString);
		// Exactly three integers, p, q and g, are needed.
		BigInteger[] pqg = ReadIntegers(parameters, 3, 3, "DSA parameters");
		// A decoded key is a LunaPublicKeyDsa, not a JDK key.
		mKey = new LunaPublicKeyDsa(y, new DSAParameterSpec(pqg[0], pqg[1], pqg[2]));
	}

	/**
	 * The INTEGER that fills a whole-byte key bit string (DSA and DH public values).
	 */
	static BigInteger ReadPublicValue(int bits, byte[] bytes) {
		// A bit string with unused bits cannot hold whole INTEGER bytes; for example 1023 bits is
		// rejected.
		if (bits % 8 != 0)
			throw new AsnDecodingException("Public key bitstring must be a multiple of 8 bits long");
		// The bytes are a complete DER INTEGER, tag included.
		return new AsnInteger(bytes).GetBigIntegerValue();
	}

	/**
	 * The values of a SEQUENCE of min to max INTEGERs, such as key algorithm parameters.
	 */
	static BigInteger[] ReadIntegers(AsnBase parameters, int min, int max, String name) {
		// Anything that is not a SEQUENCE, null parameters included, leaves items null and is
		// rejected.
		AsnBase[] items = (parameters instanceof AsnSequence) ? ((AsnSequence) parameters).GetSequence() : null;
		if (items == null || items.length < min || items.length > max)
			throw new AsnDecodingException(name + " must be a sequence of " + min + " to " + max + " integers");
		// The array is as long as the sequence, so with min below max, callers must check the
		// length before reading the optional items.
		BigInteger[] rv = new BigInteger[items.length];
		for (int i = 0; i < items.length; i++) {
			if (!(items[i] instanceof AsnInteger))
				throw new AsnDecodingException(name + " must hold only integers");
			rv[i] = ((AsnInteger) items[i]).GetBigIntegerValue();
		}
		return rv;
	}
}
