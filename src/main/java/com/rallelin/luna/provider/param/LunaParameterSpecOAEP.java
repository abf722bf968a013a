package com.rallelin.luna.provider.param;

import java.security.spec.AlgorithmParameterSpec;

/**
 * OAEP settings in HSM terms: hash name ("SHA1" ... "SHA512"), MGF code (1, 5, 2, 3, 4 for MGF1
 * with SHA1, SHA224, SHA256, SHA384, SHA512), source type (1 = data specified) and source data.
 */
public class LunaParameterSpecOAEP implements AlgorithmParameterSpec {
	private final String mHashMechType;
	private final int mMgfType;
	private final int mSourceType;
	private final byte[] mSourceData;

	public LunaParameterSpecOAEP(String hashMechType, int mgfType, int sourceType, byte[] sourceData) {
		// Stored unchecked: nothing here ties the MGF code to the hash name or rejects an unknown
		// code.
		mHashMechType = hashMechType;
		mMgfType = mgfType;
		mSourceType = sourceType;
		// Kept and returned without copying; it is read as data only when the source type is 1.
		mSourceData = sourceData;
	}

	public String GetHashMechType() {
		return mHashMechType;
	}

	public int GetMgfType() {
		return mMgfType;
	}

	public int GetSourceType() {
		return mSourceType;
	}

	public byte[] GetSourceData() {
		return mSourceData;
	}
}
