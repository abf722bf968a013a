package com.rallelin.luna.X509;

import com.rallelin.luna.provider.key.LunaPublicKeyEc;
import com.rallelin.luna.provider.param.LunaNamedCurve;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

/**
 * EC public key bit string: the uncompressed point 04 || X || Y, each coordinate as long as the
 * field. The curve comes from the algorithm identifier's AsnCurveParameters and must be named.
 */
public class AsnEcdsaPublicKey extends AsnBitString {

	private ECPublicKey mKey;

	public AsnEcdsaPublicKey(ECPublicKey key) {
		mKey = key;
		EncodeValue();
	}

	public AsnEcdsaPublicKey(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
		super(encodedValue, offset, expectedLength, parameters);
	}

	/**
	 * The algorithm identifier parameters for a key on this curve: the named curve's OID.
	 */
	public static AsnOID EncodeAlgorithmParameters(ECParameterSpec spec) {
		String oid = LunaNamedCurve.getOid(spec);
		if (oid == null)
			throw new AsnEncodingException("Can't encode the parameters of an unnamed curve");
		return new AsnOID(oid);
	}

	public PublicKey GetKey() {
		return mKey;
	}

	public String toString() {
		return "AsnEcdsaPublicKey(" + mKey.getW().getAffineX() + "," + mKey.getW().getAffineY() + ")";
	}

	protected void EncodeValue() {
		EllipticCurve curve = mKey.getParams().getCurve();
		// Coordinate length in bytes, rounded up: a 256-bit field gives 32 and a 521-bit field
		// gives 66, so the point is 1 + 2 * 66 = 133 bytes.
		int size = (curve.getField().getFieldSize() + 7) / 8;
		mByteString = new byte[1 + 2 * size];
		mByteString[0] = 0x04;
		Unsigned(mKey.getW().getAffineX(), mByteString, 1, size);
		Unsigned(mKey.getW().getAffineY(), mByteString, 1 + size, size);
		// mLength counts bits, so a whole-byte string sets it to eight times the byte count.
		mLength = mByteString.length * 8;
		super.EncodeValue();
	}

	protected void DecodeValue(byte[] value, AsnBase parameters) {
		super.DecodeValue(value, parameters);
		// Only whole bytes can hold the point; DecodePoint then checks the byte count against the
		// curve.
		if (mLength % 8 != 0)
			throw new AsnDecodingException("EC public key bitstring must be a multiple of 8 bits long");
		if (!(parameters instanceof AsnCurveParameters))
			throw new AsnDecodingException("EC public key needs curve parameters");
		AsnCurveParameters curve = (AsnCurveParameters) parameters;
		ECParameterSpec spec;
		// An explicit curve is mapped to a named one through LunaNamedCurve; a null result from
		// either branch rejects the key below.
		if (curve.isNamedCurve())
			spec = LunaNamedCurve.getECParameterSpec(curve.getNamedCurve().GetOIDAsString());
		else
			spec = LunaNamedCurve.getNamedCurve(curve.getEcParameters().getEcParameterSpec());
		if (spec == null)
			throw new AsnDecodingException("Can't decode public key on an unnamed curve");
		mKey = new LunaPublicKeyEc(DecodePoint(mByteString, spec.getCurve()), spec);
	}

	/**
	 * Reads an uncompressed point and checks that it lies on the curve (y^2 = x^3 + ax + b mod p).
	 */
	static ECPoint DecodePoint(byte[] encoded, EllipticCurve curve) {
		int size = (curve.getField().getFieldSize() + 7) / 8;
		if (encoded.length != 1 + 2 * size || encoded[0] != 0x04)
			throw new AsnDecodingException("EC point must be uncompressed, 04 || X || Y of " + size + " bytes each");
		BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size));
		BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, encoded.length));
		// The curve must be over a prime field for this cast.
		BigInteger p = ((ECFieldFp) curve.getField()).getP();
		BigInteger rhs = x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p);
		// Coordinates must be reduced below p, or the same point could be encoded two ways; the
		// equation check rejects points off the curve.
		if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || !y.multiply(y).mod(p).equals(rhs))
			throw new AsnDecodingException("EC point is not on the curve");
		return new ECPoint(x, y);
	}

	private static void Unsigned(BigInteger v, byte[] dest, int offset, int size) {
		byte[] b = v.toByteArray();
		// toByteArray may add a sign byte or be shorter than the coordinate: right-align it.
		int n = Math.min(b.length, size);
		// For example, a 32-byte coordinate with its top bit set comes as 33 bytes with a leading
		// 00, which is skipped, and a 31-byte value lands after one zero byte.
		System.arraycopy(b, b.length - n, dest, offset + size - n, n);
	}
}
