package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA X9.31 signature with an explicit SHA384 digest,
 * in a manner that is specific to Luna HSMs.
 */
public final class LunaSignatureSHA384withRSAX9_31NonFips extends LunaSignatureRSAX9_31WithDigest {
	public LunaSignatureSHA384withRSAX9_31NonFips () {
		super (2147483966L, "SHA384");
		// Same trailer as the FIPS SHA384 class; only the mechanism differs.
		this.trailerByte = 0x36;
	}
}
