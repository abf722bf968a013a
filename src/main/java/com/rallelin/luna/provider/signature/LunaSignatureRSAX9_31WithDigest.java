package com.rallelin.luna.provider.signature;

import com.rallelin.luna.exception.LunaException;

/**
 * Abstract class for RSA X9_31 signatures, using explicit digest combinations.
 * 
 * @see LunaSignatureRSAX9_31
 */
abstract public class LunaSignatureRSAX9_31WithDigest extends LunaSignatureRSAWithDigest {
	/** X9.31 trailer byte identifying the digest algorithm; 0 when the digest is not supported. */
	protected byte trailerByte = 0;

	protected LunaSignatureRSAX9_31WithDigest (long signatureMechanism, String digest) {
		super (signatureMechanism, digest);
	}
	
	/**
	 * Returns the digest followed by two trailer bytes; a 32-byte SHA256 digest gives 34 bytes
	 * ending 0x34, 0xCC.
	 */
	@Override
	protected byte[] getEncodedDigest (byte [] digest) {
		// Subclasses must set trailerByte in their constructor, or every signing attempt fails
		// here.
		if (this.trailerByte == 0)
			throw new LunaException ("Digest " + this.digestAlg + " is not supported with RSA X9.31");
		
		// X9.31 expects the caller to perform the necessary formatting of the
		// digest value. In this case, that means appending the trailer bytes,
		// 0xCC preceded by the byte identifying the digest algorithm.
		byte [] encodedDigest = new byte [digest.length + 2];
		
		// The digest keeps its place at the front of the buffer; only the last two bytes are
		// added.
		System.arraycopy(digest, 0, encodedDigest, 0, digest.length);
				
		// We've preallocated the extra two byte locations, so we can simply add the trailer bytes
		// to the end of the digest array.
		encodedDigest[encodedDigest.length - 2] = this.trailerByte;
		encodedDigest[encodedDigest.length - 1] = (byte) 0xCC;
		
		return encodedDigest;
	} // protected byte[] getEncodedDigest (byte [])
} // class LunaSignatureRSAX9_31WithDigest
