package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA X9.31 signature with an explicit SHA256 digest,
 * in a manner that is specific to Luna HSMs.
 */
public final class LunaSignatureSHA256withRSAX9_31NonFips extends LunaSignatureRSAX9_31WithDigest {
	public LunaSignatureSHA256withRSAX9_31NonFips () {
		super (2147483966L, "SHA256");
		// Same trailer as the FIPS SHA256 class; only the mechanism differs.
		this.trailerByte = 0x34;
	}
}
