/*
 * Creates an EC public key object on the default slot from a point and named curve parameters, and
 * keeps both for the getters and the X.509 encoding. The curve goes to the HSM as its DER encoded
 * parameters, and the point as an uncompressed point wrapped in a DER OCTET STRING.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaCKAttribute;
import com.rallelin.luna.X509.AsnEcdsaPublicKey;
import com.rallelin.luna.X509.AsnOctetString;
import com.rallelin.luna.X509.AsnSubjectPublicKeyInfo;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * An EC public key object on the HSM, on a named curve.
 */
public class LunaPublicKeyEc extends LunaKey implements ECPublicKey {

    private final ECPoint mW;
    private final ECParameterSpec mParams;

    /** Creates the public key object on the default slot. */
    public LunaPublicKeyEc(ECPoint w, ECParameterSpec params) {
        super(CreatePublicObject(LunaAPI.CKK_EC,
                new LunaCKAttribute(LunaAPI.CKA_EC_PARAMS, EncodeCurve(params)),
                new LunaCKAttribute(LunaAPI.CKA_EC_POINT,
                        AsnOctetString.ConstructOctetString(EncodePoint(w, params)).getEncoded())),
                DefaultSlot(), "EC");
        mW = w;
        mParams = params;
    }

    @Override
    public ECPoint getW() {
        return mW;
    }

    @Override
    public ECParameterSpec getParams() {
        return mParams;
    }

    @Override
    public int getKeySize() {
        return mParams.getCurve().getField().getFieldSize();
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        // The encoding is rebuilt on each call from the stored curve parameters.
        return new AsnSubjectPublicKeyInfo(this, AsnEcdsaPublicKey.EncodeAlgorithmParameters(mParams)).getEncoded();
    }

    /** DER OID of the named curve, as CKA_EC_PARAMS holds it. */
    private static byte[] EncodeCurve(ECParameterSpec params) {
        return AsnEcdsaPublicKey.EncodeAlgorithmParameters(params).getEncoded();
    }

    /** Uncompressed point 04||X||Y, each coordinate as long as the field. */
    private static byte[] EncodePoint(ECPoint w, ECParameterSpec params) {
        // Coordinate length in bytes, rounded up: a 521-bit field gives (521 + 7) / 8 = 66, so the
        // point is 1 + 2 * 66 = 133 bytes.
        int size = (params.getCurve().getField().getFieldSize() + 7) / 8;
        byte[] point = new byte[1 + 2 * size];
        point[0] = 4;
        byte[] x = Magnitude(w.getAffineX());
        byte[] y = Magnitude(w.getAffineY());
        // Each coordinate is right-aligned in its half, so a shorter magnitude keeps leading
        // zeros; a 31-byte X on a 32-byte field is written starting one byte later.
        System.arraycopy(x, 0, point, 1 + size - x.length, x.length);
        System.arraycopy(y, 0, point, 1 + 2 * size - y.length, y.length);
        return point;
    }
}
