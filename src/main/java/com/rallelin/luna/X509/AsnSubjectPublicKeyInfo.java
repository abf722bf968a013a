/*
 * Converts between a Java PublicKey and the SubjectPublicKeyInfo structure: an algorithm
 * identifier followed by the algorithm-specific public-key element. Encoding picks the element
 * class from the key's algorithm name and builds the identifier from that name plus the supplied
 * parameters. The sequence base class then joins the bytes. Decoding reads the identifier first,
 * because its algorithm name picks the element class and its parameters are passed to the DSA, DH
 * and ECDSA decoders; the decoded element's key becomes what GetKey returns. In both directions
 * mList ends as [identifier, key element].
 */
package com.rallelin.luna.X509;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;

/**
 * <BR> ASN.1 structure for X.509 certificate subject keyinfo 
 * 
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE {
 * 		algorithm			AlgorithmIdentifier,
 * 		subjectPublicKey	BIT STRING }
 * </pre>
 * 
 */
public class AsnSubjectPublicKeyInfo extends AsnSequence {

	private PublicKey mKey;
	/**
	 * Parameters for the algorithm identifier, used only when encoding; decoding takes them from
	 * the decoded identifier instead.
	 */
	private AsnBase mParameters;

	// Constructor
	public AsnSubjectPublicKeyInfo() {
		mKey = null;
		mParameters = null;
	} // fctn

	/**
	 * Key and parameters must be set before EncodeValue, which reads both.
	 */
	public AsnSubjectPublicKeyInfo(PublicKey key, AsnBase parameters) {
		mKey = key;
		mParameters = parameters;
		EncodeValue();
	} // fctn

	// Constructor
	public AsnSubjectPublicKeyInfo(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
		super(encodedValue, offset, expectedLength, parameters);
	} // fctn

	// Constructor
	public AsnSubjectPublicKeyInfo(byte[] encodedValue, int offset, int expectedLength) {
		super(encodedValue, offset, expectedLength);
	} // fctn

	// Constructor
	public AsnSubjectPublicKeyInfo(byte[] encodedValue) {
		super(encodedValue, 0, encodedValue.length);
	} // fctn

	public PublicKey GetKey() {
		return mKey;
	}

	public String toString() {
		return "AsnSubjectPublicKeyInfo(algid=" + mList[0].toString() + ",key=" + mList[1].toString() + ")";
	} // fctn

	protected void EncodeValue() {

		mList = new AsnBase[2];

		mList[0] = AsnAlgorithmIdentifier.GetInstance(mKey.getAlgorithm(), mParameters);

		// Algorithm names are matched exactly. RSA and DSA map directly, while DiffieHellman/DH
		// and ECDSA/EC are each treated as one algorithm. Any other name throws before the base
		// class encodes, so no bytes are produced.
		if (mKey.getAlgorithm().equals("RSA")) {
			mList[1] = new AsnRsaPublicKey((RSAPublicKey) mKey);
		} else if (mKey.getAlgorithm().equals("DSA")) {
			mList[1] = new AsnDsaPublicKey((DSAPublicKey) mKey);
		} else if (mKey.getAlgorithm().equals("DiffieHellman") || mKey.getAlgorithm().equals("DH")) {
			mList[1] = new AsnDhPublicKey((DHPublicKey) mKey);
		} else if (mKey.getAlgorithm().equals("ECDSA") || mKey.getAlgorithm().equals("EC")) {
			mList[1] = new AsnEcdsaPublicKey((ECPublicKey) mKey);
		} else {
			throw new AsnEncodingException("Can't encode a SubjectPublicKeyInfo for algorithm " + mKey.getAlgorithm());
		}
		super.EncodeValue();
	} // fctn

	protected void DecodeValue(byte[] value, AsnBase parameters) {
		mList = null;
		int remaining = value.length;
		int offset = 0;
		int length = 0;

		// The identifier must fit within the content; its tuple length moves offset on to the key
		// element.
		length = TupleLength(value, offset);
		if (length > remaining)
			throw new AsnDecodingException("Overran end of buffer");
		AsnAlgorithmIdentifier algid = AsnAlgorithmIdentifier.DecodeAlgId(value, offset, length);
		mList = ExtendAsnBaseArray(mList, algid);
		offset += length;
		remaining -= length;

		length = TupleLength(value, offset);
		if (length > remaining)
			throw new AsnDecodingException("Overran end of buffer");
		// Decoding compares against the names DecodeAlgId returns: RSA, DSA, DH and ECDSA. Only
		// the RSA element is built without the identifier's parameters.
		if (algid.GetAlgorithm().equals("RSA")) {
			AsnRsaPublicKey pubkey = new AsnRsaPublicKey(value, offset, length);
			mList = ExtendAsnBaseArray(mList, pubkey);
			mKey = pubkey.GetKey();
		} else if (algid.GetAlgorithm().equals("DSA")) {
			AsnDsaPublicKey pubkey = new AsnDsaPublicKey(value, offset, length, algid.GetParameters());
			mList = ExtendAsnBaseArray(mList, pubkey);
			mKey = pubkey.GetKey();
		} else if (algid.GetAlgorithm().equals("DH")) {
			AsnDhPublicKey pubkey = new AsnDhPublicKey(value, offset, length, algid.GetParameters());
			mList = ExtendAsnBaseArray(mList, pubkey);
			mKey = pubkey.GetKey();
		} else if (algid.GetAlgorithm().equals("ECDSA")) {
			AsnEcdsaPublicKey pubkey = new AsnEcdsaPublicKey(value, offset, length, algid.GetParameters());
			mList = ExtendAsnBaseArray(mList, pubkey);
			mKey = pubkey.GetKey();
		} else {
			throw new AsnDecodingException("SubjectPublicKeyInfo has unknown algorithm: " + algid.GetAlgorithm());
		}

		offset += length;
		remaining -= length;
		// Nothing may remain after the key element, so content with a third element or trailing
		// bytes is rejected.
		if (remaining != 0)
			throw new AsnDecodingException(
					"SubjectPublicKeyInfo sequence has extra elements, offset=" + offset + ", remaining=" + remaining);

	} // fctn

} // clss
