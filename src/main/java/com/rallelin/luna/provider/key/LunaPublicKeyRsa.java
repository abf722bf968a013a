/*
 * Creates an RSA public key object on the default slot from a modulus and public exponent. The RSA
 * base class keeps the modulus and this class keeps the exponent, so neither is read back from the
 * HSM.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaCKAttribute;
import com.rallelin.luna.X509.AsnNull;
import com.rallelin.luna.X509.AsnSubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * An RSA public key object on the HSM.
 */
public class LunaPublicKeyRsa extends LunaKeyRsa implements RSAPublicKey {

    private final BigInteger mExponent;

    /** Creates the public key object on the default slot. */
    public LunaPublicKeyRsa(BigInteger exponent, BigInteger modulus) {
        super(CreatePublicObject(LunaAPI.CKK_RSA,
                new LunaCKAttribute(LunaAPI.CKA_MODULUS, Magnitude(modulus)),
                new LunaCKAttribute(LunaAPI.CKA_PUBLIC_EXPONENT, Magnitude(exponent))), DefaultSlot(), modulus);
        mExponent = exponent;
    }

    @Override
    public BigInteger getPublicExponent() {
        return mExponent;
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        // The RSA SubjectPublicKeyInfo carries an ASN.1 NULL as its algorithm parameters.
        return new AsnSubjectPublicKeyInfo(this, new AsnNull()).getEncoded();
    }
}
