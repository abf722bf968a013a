/*
 * Wraps a list of extensions in an outer tag 0xa3 whose content is one SEQUENCE of extensions.
 * Encoding builds that SEQUENCE from the array and stores its encoding as this element's value.
 * Decoding checks the inner SEQUENCE tag and splits its content into AsnX509Extension objects one
 * element at a time. Lookups by OID or by position then read the resulting array.
 */
package com.rallelin.luna.X509;

import java.util.ArrayList;
import java.util.List;

public class AsnX509ExtensionSequence extends AsnBase {

  private static final byte[] AsnX509ExtensionSequenceTag = {(byte)0xa3};
	
  private AsnX509Extension[] mExtensionList;

  public AsnX509ExtensionSequence() {
    
	  mExtensionList = null;

  }

  public AsnX509ExtensionSequence(AsnX509Extension[] extensionList) {
    
	  mExtensionList = extensionList;
    
    EncodeValue();
    
  }

  public AsnX509ExtensionSequence(byte[] encodedValue, int offset, int expectedLength) {
    
	  super(encodedValue, offset, expectedLength, new AsnNull());

  }

  public AsnX509ExtensionSequence(byte[] encodedValue) {
    
	  super(encodedValue, 0, encodedValue.length, new AsnNull());

  }


	/**
	 * A linear search returns the first extension whose OID matches, or null when none does, so
	 * later duplicates are never returned. mExtensionList must already be set by encoding or
	 * decoding.
	 */
	public AsnX509Extension GetExtension(AsnOID extnId) {
		
	  for (int i = 0; i < mExtensionList.length; i ++) {
			
		  if (extnId.Equals(mExtensionList[i].GetExtnID())) 
				return mExtensionList[i];
			
  	}
		
  	return null;
    
  }
	
  public AsnX509Extension GetExtension(int[] extnId) {
    
  	return GetExtension(new AsnOID(extnId));
    
  }
	
  public int GetExtensionCount() { 
	  
	return mExtensionList.length; 
	
  }
	
  /**
   * An index out of range yields null rather than an exception.
   */
  public AsnX509Extension GetExtension(int index) {
    
	  if (index >= 0 && index < mExtensionList.length) 
			return mExtensionList[index];
		
  	return null;
    
  }
	
  public String toString() {
		
  	StringBuffer rv = new StringBuffer();

    rv.append("AsnX509ExtensionSequence(");
    
  	for (int i = 0; i < mExtensionList.length; i ++) {

  	  if (i != 0) rv.append(",");
			
      rv.append(mExtensionList[i].toString());
      
	  }
	
    rv.append(")");
		
  	return rv.toString();
    
  }

  public byte[] SubclassTag() {
    
	  return AsnX509ExtensionSequenceTag;
    
  }

  protected void EncodeValue() {
    
	  AsnSequence seq = new AsnSequence(mExtensionList); 
	
    Initialize(seq.getEncoded());
    
  }

  protected void DecodeValue(byte[] value, AsnBase parameters) {
    
	  // The wrapper content must itself be a whole SEQUENCE element; its tag is checked and its
	  // content becomes encasedValue.
	  byte[] tag = ExtractTag(value, 0, value.length);

    byte[] encasedValue = ExtractValue(value, 0, value.length);

    ValidateTag(tag, (new AsnSequence()).SubclassTag());

    // Decode all individual items
    int valueOffset = 0;
    int valueLength = encasedValue.length;
	
    mExtensionList = null;

  	List<AsnX509Extension> extensions = new ArrayList<AsnX509Extension>();

    // The loop ends when the content is used up exactly, and an element claiming more bytes than
    // remain throws. Empty content gives an empty array, not null.
    while (valueLength > 0) {
			
  	  int length = TupleLength(encasedValue, valueOffset);
			
      if (length > valueLength) throw new AsnDecodingException("Overran end of buffer");
			
      AsnX509Extension extension = new AsnX509Extension(encasedValue, valueOffset, length);
			
      extensions.add(extension);
      valueOffset += length;
			valueLength -= length;
      
    }
	
    mExtensionList = new AsnX509Extension[extensions.size()];
    
  	extensions.toArray(mExtensionList);
    
  }

}
