package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA X9.31 signature with an explicit SHA224 digest,
 * in a manner that is specific to Luna HSMs.
 */
public final class LunaSignatureSHA224withRSAX9_31NonFips extends LunaSignatureRSAX9_31WithDigest {
	public LunaSignatureSHA224withRSAX9_31NonFips () {
		super (2147483966L, "SHA224");
		// Same trailer as the FIPS SHA224 class; only the mechanism differs.
		this.trailerByte = 0x38;
	}
}
