package com.rallelin.luna.X509;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;

/**
 * ECPrivateKey (RFC 5915) as PKCS#8 carries it: version 1 and the private value as an octet
 * string as long as the curve order; the curve itself travels in the PrivateKeyInfo's algorithm
 * identifier, so the optional [0] parameters and [1] public key are left out.
 */
public class AsnECPrivateKey extends AsnSequence {

	private ECPrivateKey mKey;

	public AsnECPrivateKey(ECPrivateKey key) {
		mKey = key;
		EncodeValue();
	}

	public String toString() {
		// The private value is not printed.
		return "AsnECPrivateKey(" + mKey.getParams().getOrder().bitLength() + "-bit order)";
	}

	protected void EncodeValue() {
		// Bytes needed to hold the order: a 256-bit order gives 32, a 521-bit order gives (521 +
		// 7) / 8 = 66.
		int size = (mKey.getParams().getOrder().bitLength() + 7) / 8;
		byte[] octets = new byte[size];
		BigInteger s = mKey.getS();
		// A key whose value stays on the HSM gives no S: the octets are then zero, reserving the
		// length as AsnPrivateKeyInfo does for RSA and DSA keys.
		if (s != null) {
			// The check guarantees the value fits in size octets.
			if (s.signum() < 0 || s.bitLength() > 8 * size)
				throw new AsnEncodingException("EC private value out of range for its curve");
			byte[] b = s.toByteArray();
			// toByteArray may add a leading zero sign byte (33 bytes for a 256-bit value), which
			// this drops. Shorter values are left-padded with zeros.
			int n = Math.min(b.length, size);
			System.arraycopy(b, b.length - n, octets, size - n, n);
		}
		// Version comes first, then the private value, in the order RFC 5915 fixes.
		mList = new AsnBase[] { new AsnInteger(1), AsnOctetString.ConstructOctetString(octets) };
		super.EncodeValue();
	}
}
