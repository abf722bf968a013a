package com.rallelin.luna.provider.param;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AES-GCM settings that the cipher reads and updates: the IV (empty when the HSM is to generate
 * one) and the additional authenticated data (empty when there is none).
 */
public class LunaGcmParameterSpec implements AlgorithmParameterSpec {
	private byte[] iv = new byte[0];
	private byte[] aad = new byte[0];

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		// Null is stored as an empty array, so getIv never returns null; empty asks the HSM to
		// generate the IV.
		this.iv = (iv == null) ? new byte[0] : iv;
	}

	public byte[] getAad() {
		return aad;
	}

	public void setAad(byte[] aad) {
		// Likewise, getAad never returns null; empty means no additional authenticated data.
		this.aad = (aad == null) ? new byte[0] : aad;
	}
}
