/*
 * Holds the RC2 effective key bits and an optional IV from an RC2ParameterSpec, and returns them
 * as a rebuilt spec or as a "Luna" byte encoding. A zero effectiveKeyBits marks the object as
 * uninitialized. Init runs only while it is zero, and the spec getter refuses to run until it is
 * non-zero.
 */
package com.rallelin.luna.provider.param;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.RC2ParameterSpec;

public class LunaParametersRC2 extends AlgorithmParametersSpi {
	private int effectiveKeyBits;
	private byte[] iv;
	
	public LunaParametersRC2() {
		super();
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		return engineGetEncoded("Luna");
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		byte [] encoded = null;
		// Encoding puts the key bits as an integer at offset 0. With an IV it adds one length byte
		// at offset 4 and the IV from offset 5, giving 13 bytes for an 8-byte IV.
		if (format.equalsIgnoreCase("Luna")) {
			if (iv==null) {
				encoded = new byte[4];
			} else {
				encoded = new byte[13];
				ByteBuffer b = ByteBuffer.allocate(4);
				b.putInt(iv.length);
				// Keeps only the low-order byte of the IV length: ByteBuffer writes big-endian, so
				// index 3 is the last byte.
				encoded[4] = b.array()[3];
				System.arraycopy(iv,0,encoded,5,iv.length);
			}
			// Written after the branch so that both the 4-byte and the 13-byte arrays get the key
			// bits at offset 0.
			LunaAPI.EncodeInteger(encoded, 0, effectiveKeyBits);
		} else {
			throw new IOException("Unsupported format: " + format);
		}
		return encoded;
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
			Class<T> paramSpec) throws InvalidParameterSpecException {
		// Zero key bits counts as uninitialized, so a spec with 0 effective bits cannot be read
		// back and lets init run again.
		if (effectiveKeyBits==0) {
			throw new InvalidParameterSpecException("Algorithm parameters not initialized");
		}
        if (RC2ParameterSpec.class.isAssignableFrom(paramSpec)) {
        	RC2ParameterSpec spec;
        	// Chooses the constructor by whether an IV is present, so a spec without an IV comes
        	// back without one.
        	if (iv==null){
        		spec = new RC2ParameterSpec(effectiveKeyBits);
        	} else {
        		spec = new RC2ParameterSpec(effectiveKeyBits,iv);
        	}
            return paramSpec.cast(spec);
        } else {
            throw new InvalidParameterSpecException
                    ("Parameter spec of type " + paramSpec.getCanonicalName()
                    + " is invalid; RC2ParameterSpec required");
        }
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec)
			throws InvalidParameterSpecException {
		if (effectiveKeyBits!=0) {
			throw new InvalidParameterSpecException("Algorithm parameters already initialized");
		}
		if(paramSpec instanceof RC2ParameterSpec) {
			effectiveKeyBits = ((RC2ParameterSpec) paramSpec).getEffectiveKeyBits();
        	iv = ((RC2ParameterSpec) paramSpec).getIV();
        } else {
            throw new InvalidParameterSpecException(paramSpec.getClass().getName() +
                    " supplied; RC2ParameterSpec required");

        }
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		throw new IOException("Unsupported engineInit method");
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		throw new IOException("Unsupported engineInit method");
	}

	@Override
	protected String engineToString() {
		// Key bits are always shown; the IV appears in hex only when present.
		StringBuilder sb = new StringBuilder("EffectiveKeyBits: ").append(effectiveKeyBits);
		if (iv!=null) {
			sb.append(", IV: ").append(LunaUtils.getHexString(iv, false));
		}
		return sb.toString();
	}

}
