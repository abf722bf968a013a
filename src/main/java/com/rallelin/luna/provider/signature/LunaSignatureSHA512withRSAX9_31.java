package com.rallelin.luna.provider.signature;

/**
 * This class implements RSA X9.31 signature with an explicit SHA512 digest.
 */
public final class LunaSignatureSHA512withRSAX9_31 extends LunaSignatureRSAX9_31WithDigest {
	public LunaSignatureSHA512withRSAX9_31 () {
		super (11L, "SHA512");
		// Must be set, or getEncodedDigest throws for every signature.
		this.trailerByte = 0x35;
	}
}
