/*
 * Signs with X9.31 over SHA384, and each digest gets trailer 0x36 then 0xCC appended.
 */
package com.rallelin.luna.provider.signature;

public final class LunaSignatureSHA384withRSAX9_31 extends LunaSignatureRSAX9_31WithDigest {
	public LunaSignatureSHA384withRSAX9_31 () {
		super (11L, "SHA384");
		this.trailerByte = 0x36;
	}
}
