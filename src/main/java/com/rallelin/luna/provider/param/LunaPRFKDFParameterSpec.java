/*
 * Holds the five inputs of a PRF key derivation in final fields: the constructor takes them all at
 * once and each getter hands one back unchanged, with no setters to alter them later.
 */
package com.rallelin.luna.provider.param;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Settings of a PRF key derivation: label and context bytes, counter, PRF type and encoding
 * scheme.
 */
public class LunaPRFKDFParameterSpec implements AlgorithmParameterSpec {
	private final byte[] label;
	private final byte[] context;
	private final long counter;
	private final long prfType;
	private final long encodingScheme;

	/**
	 * No argument is checked: null or empty label and context arrays, and any long value, are
	 * stored as given.
	 */
	public LunaPRFKDFParameterSpec(byte[] label, byte[] context, long counter, long prfType, long encodingScheme) {
		this.label = label;
		this.context = context;
		this.counter = counter;
		this.prfType = prfType;
		this.encodingScheme = encodingScheme;
	}

	public byte[] getLabel() {
		return label;
	}

	public byte[] getContext() {
		return context;
	}

	public long getCounter() {
		return counter;
	}

	public long getPrfType() {
		return prfType;
	}

	public long getEncodingScheme() {
		return encodingScheme;
	}
}
