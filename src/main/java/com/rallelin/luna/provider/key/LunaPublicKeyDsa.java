/*
 * Creates a DSA public key object on the default slot from y and the domain parameters, and keeps
 * both in the Java object so that the getters and the X.509 encoding never read the HSM back.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaCKAttribute;
import com.rallelin.luna.X509.AsnDsaPublicKey;
import com.rallelin.luna.X509.AsnSubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

/**
 * A DSA public key object on the HSM.
 */
public class LunaPublicKeyDsa extends LunaKey implements DSAPublicKey {

    private final BigInteger mY;
    private final DSAParams mParams;

    /** Creates the public key object on the default slot. */
    public LunaPublicKeyDsa(BigInteger y, DSAParams params) {
        // The HSM object is created before the superclass constructor runs, so if creation throws,
        // no Java key exists; each big integer is sent as its unsigned magnitude, without the
        // leading sign byte.
        super(CreatePublicObject(LunaAPI.CKK_DSA,
                new LunaCKAttribute(LunaAPI.CKA_PRIME, Magnitude(params.getP())),
                new LunaCKAttribute(LunaAPI.CKA_SUBPRIME, Magnitude(params.getQ())),
                new LunaCKAttribute(LunaAPI.CKA_BASE, Magnitude(params.getG())),
                new LunaCKAttribute(LunaAPI.CKA_VALUE, Magnitude(y))), DefaultSlot(), "DSA");
        mY = y;
        mParams = params;
    }

    @Override
    public BigInteger getY() {
        return mY;
    }

    @Override
    public DSAParams getParams() {
        return mParams;
    }

    @Override
    public int getKeySize() {
        return mParams.getP().bitLength();
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        // Builds a fresh SubjectPublicKeyInfo on each call from this key and its encoded DSA
        // parameters.
        return new AsnSubjectPublicKeyInfo(this, AsnDsaPublicKey.EncodeAlgorithmParameters(this)).getEncoded();
    }
}
