/*
 * Holds an ordered list of ASN.1 elements under the SEQUENCE tag 0x30, and is the base for the
 * key-info classes. Encoding joins each element's encoding into the content bytes and hands them
 * to Initialize. Decoding splits the content bytes into consecutive tuples and decodes each with
 * DecodePrimitiveTuple. Subclasses override EncodeValue and DecodeValue to give the elements
 * meaning, and call back into these to do the byte work.
 */
package com.rallelin.luna.X509;

import java.util.Arrays;

public class AsnSequence extends AsnBase {

	static final byte[] AsnSequenceTag = { 0x30 };

	/**
	 * Element list in encoded order; null means no elements, which GetSequenceSize reports as 0.
	 */
	protected AsnBase mList[];

	// Constructors
	public AsnSequence() {
		mList = null;
	} // fctn

	// Constructor
	public AsnSequence(AsnBase[] list) {
		mList = list;
		EncodeValue();
	} // fctn

	// Constructor
	public AsnSequence(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
		super(encodedValue, offset, expectedLength, parameters);
	} // fctn

	// Constructor
	public AsnSequence(byte[] encodedValue, AsnBase parameters) {
		super(encodedValue, 0, encodedValue.length, parameters);
	} // fctn

	// Constructor
	public AsnSequence(byte[] encodedValue, int offset, int expectedLength) {
		// Without explicit parameters, decoding gets an AsnNull as its parameters.
		super(encodedValue, offset, expectedLength, new AsnNull());
	} // fctn

	// Constructor
	public AsnSequence(byte[] encodedValue) {
		super(encodedValue, 0, encodedValue.length, new AsnNull());
	} // fctn

	public AsnBase GetItem(int index) {
		if (index >= mList.length)
			throw new AsnEncodingException("Referencing beyond the end of a sequence");
		return mList[index];
	} // fctn

	public int GetSequenceSize() {
		if (mList == null)
			return 0;
		return mList.length;
	} // fctn

	public AsnBase[] GetSequence() {
		return mList;
	} // fctn

	public String toString() {
		StringBuilder rv = new StringBuilder("AsnSequence(");
		for (int i = 0; i < mList.length; i++) {
			rv.append(mList[i].toString());
			if ((i + 1) < mList.length)
				rv.append(", ");
		}
		rv.append(")");
		return rv.toString();
	} // fctn

	public byte[] SubclassTag() {
		return AsnSequenceTag;
	} // fctn

	protected void DecodeValue(byte[] value, AsnBase parameters) {
		mList = null;
		int remaining = value.length;
		int offset = 0;
		int length = 0;
		while (remaining > 0) {
			AsnBase obj;
			// Each step reads the length of the whole tuple at offset and moves past it. A tuple
			// claiming more than what is left throws rather than reading outside the content.
			// Empty content leaves mList null.
			length = TupleLength(value, offset);
			if (length > remaining)
				throw new AsnDecodingException("Overran end of buffer");
			obj = DecodePrimitiveTuple(value, offset, length);
			mList = ExtendAsnBaseArray(mList, obj);
			offset += length;
			remaining -= length;
		}
	} // fctn

	protected void EncodeValue() {
		byte[] value = null;
		int totalSize = 0;
		// A null list encodes as empty content.
		if (mList == null)
			value = new byte[0];
		else {
			// Two passes: sum the sizes to allocate once, then copy each encoding at its running
			// offset. For elements of 3 and 5 bytes, the second lands at offset 3 in an 8-byte
			// array.
			for (int i = 0; i < mList.length; i++) {
				totalSize += mList[i].getEncodedLength();
			}
			value = new byte[totalSize];
			int offset = 0;
			for (int i = 0; i < mList.length; i++) {
				byte[] itemBytes = mList[i].getEncoded();
				System.arraycopy(itemBytes, 0, value, offset, itemBytes.length);
				offset += itemBytes.length;
			}
		}
		Initialize(value);
	} // fctn

	public static AsnSequence ReadAsSequence(byte[] value, int offset, int remaining) {
		int length = TupleLength(value, offset);
		if (length > remaining)
			throw new AsnDecodingException("Overran end of buffer");
		// Only a tuple whose tag is exactly the single byte 0x30 is accepted, and the returned
		// sequence is decoded from that tuple alone.
		byte[] tag = ExtractTag(value, offset, length);
		if (!Arrays.equals(tag, AsnSequence.AsnSequenceTag))
			throw new AsnDecodingException("Expected Integer; field type not found");
		return new AsnSequence(value, offset, length);
	} // fctn

} // clss
