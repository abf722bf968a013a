package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.X509.AsnOID;
import com.rallelin.luna.exception.LunaException;
import com.rallelin.luna.provider.param.LunaNamedCurve;

import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;

/**
 * An EC private key on the HSM; only its curve is known outside it.
 */
public class LunaPrivateKeyEc extends LunaKey implements PrivateKey, ECKey {

    private final ECParameterSpec mParams;

    LunaPrivateKeyEc(int handle, int slot) {
        super(handle, slot, "EC");
        // Read once; an object whose curve LunaNamedCurve does not know makes construction throw.
        mParams = ReadCurve(handle, slot);
    }

    @Override
    public ECParameterSpec getParams() {
        return mParams;
    }

    @Override
    public int getKeySize() {
        // Field size in bits; for example, a 256-bit prime field gives 256.
        return mParams.getCurve().getField().getFieldSize();
    }

    /** Reads the named curve (a DER OID in CKA_EC_PARAMS) of the object. */
    private static ECParameterSpec ReadCurve(int handle, int slot) {
        byte[] oid = GetAttribute(handle, slot, LunaAPI.CKA_EC_PARAMS);
        // The whole attribute value is parsed as one DER OID.
        String oidString = new AsnOID(oid, 0, oid.length).GetOIDAsString();
        ECParameterSpec spec = LunaNamedCurve.getECParameterSpec(oidString);
        if (spec == null) {
            throw new LunaException("Unknown curve " + oidString);
        }
        return spec;
    }
}
