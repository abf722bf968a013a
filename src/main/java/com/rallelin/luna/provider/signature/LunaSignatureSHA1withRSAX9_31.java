package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA X9.31 signature with an explicit SHA1 digest.
 */
public final class LunaSignatureSHA1withRSAX9_31 extends LunaSignatureRSAX9_31WithDigest {
	public LunaSignatureSHA1withRSAX9_31 () {
		super (11L, "SHA1");
		// Must be set, or getEncodedDigest throws for every signature.
		this.trailerByte = 0x33;
	}
}
