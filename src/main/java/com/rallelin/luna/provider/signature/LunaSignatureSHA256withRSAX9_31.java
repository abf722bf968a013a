package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA X9.31 signature with an explicit SHA256 digest.
 */
public final class LunaSignatureSHA256withRSAX9_31 extends LunaSignatureRSAX9_31WithDigest {
	public LunaSignatureSHA256withRSAX9_31 () {
		super (11L, "SHA256");
		// Must be set, or getEncodedDigest throws for every signature.
		this.trailerByte = 0x34;
	}
}
