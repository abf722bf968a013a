package com.rallelin.luna.X509;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.provider.key.LunaKey;
import com.rallelin.luna.provider.key.LunaPrivateKeyRsa;
import com.rallelin.luna.provider.param.LunaNamedCurve;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

import javax.crypto.interfaces.DHKey;

// --------------------------------------------------------------------------------------------------------------
// 
// PrivateKeyInfo ::= SEQUENCE {
//		version			Version (Integer, with value 0),
//		algorithm		AlgorithmIdentifier,
//		PrivateKey		OCTET STRING,
//		attributes [0]	IMPLICIT Attributes (totally optional) 
//			}
// In this case we ignore the attributes field.
// 
// AlgorithmIdentifier is defined separately:
// 
// AlgorithmIdentifier ::= SEQUENCE {algorithm OID, parameters ANY OPTIONAL}
// 
// And of course a DER encoded PrivateKeyInfo has a tag and a length applied.
// 
// --------------------------------------------------------------------------------------------------------------
// 
// PRIVATE KEY field DETAIL. (This can normally be ignored; it is here for reference only.)
// 
// For ECDSA:
// 	ECPrivateKey ::= SEQUENCE {
//		version			Integer (value 1 (according to ANS X9.62),
//		privateKey		OCTET STRING,
//		parameters [0]	ECDomainParameters OPTIONAL, 
//		publicKey [1]	BIT STRING OPTIONAL 
//			}
// For RSA:
// 	RSAPrivateKey ::= SEQUENCE {
//		version			Version (int, value 0 for two-prime RSAKeys; see PKCS#1),
//		modulus			INTEGER,
//		publicExponent	INTEGER,
//		privateExponent	INTEGER,
//		prime1			INTEGER,
//		prime2			INTEGER,
//		exponent1		INTEGER,
//		exponent2		INTEGER,
//		coeffecient		INTEGER
//		 }
// For DSA:
// 	DSAPrivateKey ::= SEQUENCE { 
//	 	version			Version (int, Integer, with value 0), 
//	 	p				INTEGER, 
//	 	q				INTEGER, 	
//	 	g				INTEGER, 
//	 	y				INTEGER, 
//	 	x				INTEGER
//	 }

/**
 * <BR> ASN.1 structure for PKCS#8
 * 
 * <pre> 
 * PrivateKeyInfo ::= SEQUENCE {
 * 		version                   Version,
 * 		privateKeyAlgorithm       AlgorithmIdentifier,
 * 		privateKey				  OCTET STRING }
 * 		[, attributes           [0] IMPLICIT Attributes OPTIONAL ]
 * </pre>
 * 
 */
public class AsnPrivateKeyInfo extends AsnSequence {

	private PrivateKey key;
	private AsnAlgorithmIdentifier algorithm;

	// for Java keys -- used when WRITING
	public AsnPrivateKeyInfo(PrivateKey key, AsnBase parameters) {
		// The key is stored before the algorithm identifier is built and before EncodeValue runs,
		// because EncodeValue reads it to pick the key branch.
		this.key = key;
		this.algorithm = AsnAlgorithmIdentifier.GetInstance(key.getAlgorithm(), parameters);
		EncodeValue();
	}

	/**
	 * <BR> Constructor
	 * 
	 * @param encodedValue The byte array containing encoded data
	 */
	public AsnPrivateKeyInfo(byte[] encodedValue, int offset, int expectedLength) {
		super(encodedValue, offset, expectedLength);
	}

	/**
	 * Constructor
	 * 
	 * @param encodedValue
	 */
	public AsnPrivateKeyInfo(byte[] encodedValue) {
		super(encodedValue, 0, encodedValue.length);
	}

	public PrivateKey GetKey() {
		return key;
	}

	public String toString() {
		return "AsnPrivateKeyInfo(algid=" + mList[0] + ", algorithm=" + mList[1] + ", key=" + mList[2] + ")";
	} // fctn

	protected void EncodeValue() {

		// Always three items: version, algorithm identifier, private key octet string; toString
		// reads mList[0] to mList[2] and assumes this layout.
		mList = new AsnBase[3];

		// PrivateKeyInfo version is always 0 on write, matching the check made on decode.
		mList[0] = new AsnInteger(0);
		mList[1] = algorithm;
		// Could throw an exception here if the algorithm isn't in getAlgorithm(N)
		int length = 0;

		if (key.getAlgorithm().equals("RSA")) {
			// RSA reserves modulus bits divided by 8 zero bytes, so a 2048-bit modulus gives a
			// 256-byte octet string.
			length = ((LunaPrivateKeyRsa) key).GetModulusLength() / 8;
			mList[2] = AsnOctetString.ConstructOctetString(new byte[length]);
		} else if (key.getAlgorithm().equals("DSA")) {
			// DSA sizes the placeholder by the bit length of p, not bytes; a 2048-bit p gives 2048
			// zero bytes.
			length = ((DSAKey) key).getParams().getP().bitLength();
			mList[2] = AsnOctetString.ConstructOctetString(new byte[length]);
		} else if (key.getAlgorithm().equals("DiffieHellman") || key.getAlgorithm().equals("DH")) {
			length = ((DHKey) key).getParams().getP().bitLength();
			mList[2] = AsnOctetString.ConstructOctetString(new byte[length]);
		} else if (key.getAlgorithm().equals("ECDSA") || key.getAlgorithm().equals("EC")) {
			// we may need to get the ECPrivateKey encoding of length into here.
			mList[2] = AsnOctetString.ConstructOctetString(new AsnECPrivateKey((ECPrivateKey) key).getEncoded());
		} else {
			// Any algorithm name other than RSA, DSA, DiffieHellman, DH, ECDSA or EC is rejected
			// here.
			throw new AsnEncodingException("Can't encode PrivateKeyInfo for algorithm " + key.getAlgorithm());
		}
		// The sequence encoding runs only after all three items are set, since it sums their
		// encoded lengths.
		super.EncodeValue();
	} // fctn

	protected void DecodeValue(byte[] value, AsnBase parameters) {
		AsnInteger version;
		AsnOctetString privateKey;
		int remaining = value.length;
		int offset = 0;
		int length;

		// The version must be the first item; decoding stops with an exception unless it is 0.
		version = AsnInteger.ReadAsInteger(value, offset, remaining);

		if (version.GetIntValue() != 0)
			throw new AsnDecodingException("Version in PrivateKeyInfo must be 0");

		mList = ExtendAsnBaseArray(mList, version);
		length = version.getEncodedLength();
		offset += length;
		remaining -= length;

		// The algorithm identifier length is bounds-checked against the remaining bytes before
		// decoding.
		length = TupleLength(value, offset);
		if (length > remaining)
			throw new AsnDecodingException("Overran end of buffer");

		algorithm = AsnAlgorithmIdentifier.DecodeAlgId(value, offset, length);
		mList = ExtendAsnBaseArray(mList, algorithm);
		offset += length;
		remaining -= length;

		privateKey = AsnOctetString.ReadAsOctetString(value, offset, remaining);
		mList = ExtendAsnBaseArray(mList, privateKey); // probably ignore this in ASN-land
		// The offset advances by the version's encoded length here, not the octet string's, and
		// nothing read afterwards uses offset or remaining.
		length = version.getEncodedLength();
		offset += length;
		remaining -= length;

		// Only ECDSA keys decode; every other algorithm ends in an exception after the three items
		// are read.
		if (algorithm.GetAlgorithm().equals("ECDSA")) {
			ECParameterSpec spec;
			AsnCurveParameters ecParams = (AsnCurveParameters) algorithm.GetParameters();

			if (ecParams.isNamedCurve())
				spec = LunaNamedCurve.getECParameterSpec(ecParams.getNamedCurve().GetOIDAsString());
			else
				spec = LunaNamedCurve.getNamedCurve(ecParams.getEcParameters().getEcParameterSpec());
			// The curve must resolve to a known named curve, whether given by OID or by explicit
			// parameters.
			if (spec == null)
				throw new AsnDecodingException("Can't decode private key on an unnamed curve");

		} else {

			throw new AsnDecodingException("AsnPrivateKeyInfo has unknown algorithm: " + algorithm.GetAlgorithm());
		}

	} // fctn

	public void Decode(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
		super.Decode(encodedValue, offset, expectedLength, parameters);

		// This runs after the base Decode has set the algorithm field through DecodeValue.
		if ("ECDSA".equals(algorithm.GetAlgorithm())) {
			try {
				// The whole encoded PrivateKeyInfo is handed over, not only the inner octet
				// string.
				key = LunaKey.InjectPrivateKey(getEncoded(), LunaAPI.CKK_EC);
			} catch (InvalidKeyException ikex) {
				throw new AsnDecodingException("Unable to decode private key", ikex);
			}
		} else {
			throw new AsnDecodingException("AsnPrivateKeyInfo has unknown algorithm: " + algorithm.GetAlgorithm());
		}

	}

}
