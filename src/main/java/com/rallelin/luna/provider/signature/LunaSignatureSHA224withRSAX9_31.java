package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA X9.31 signature with an explicit SHA224 digest.
 */
public final class LunaSignatureSHA224withRSAX9_31 extends LunaSignatureRSAX9_31WithDigest {
	public LunaSignatureSHA224withRSAX9_31 () {
		super (11L, "SHA224");
		// Must be set, or getEncodedDigest throws for every signature.
		this.trailerByte = 0x38;
	}
}
