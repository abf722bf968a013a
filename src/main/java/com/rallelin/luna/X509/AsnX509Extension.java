/*
 * Holds one certificate extension: an OID, a criticality flag and a value whose type depends on
 * the OID. Built from parts, it lists the three in order and encodes them. Built from bytes,
 * DecodeValue walks the content one element at a time and rebuilds mList alongside the fields so
 * both stay in step. When the flag is absent it fills in false.
 */
package com.rallelin.luna.X509;

import java.util.Arrays;

public class AsnX509Extension extends AsnSequence {

  private AsnOID	mExtnID;

  private AsnBoolean	mCritical;

  private AsnExtensionValue	mExtnValue;

  public AsnX509Extension() {
    
	  mExtnID = null;
    mCritical = null;
    mExtnValue = null;

  }

  public AsnX509Extension(AsnOID extnID, AsnBoolean critical, AsnExtensionValue extnValue) {

    mExtnID = extnID;
    mCritical = critical;
    mExtnValue = extnValue;
    
    EncodeValue();

  }

  public AsnX509Extension(byte[] encodedValue, int offset, int expectedLength) {
    
	  super(encodedValue, offset, expectedLength);

  }

  public AsnX509Extension(byte[] encodedValue) {
    
	  super(encodedValue, 0, encodedValue.length);

  }
	
  public AsnOID GetExtnID() { 
	  
	return mExtnID; 
	
  }
	
  public AsnBoolean GetCriticality() { 
	  
	return mCritical; 
	
  }
	
  public AsnExtensionValue GetExtnValue() {
	  
    return mExtnValue;
  
  }

  public boolean IsCritical() { 
	  
	// This needs mCritical to be set, either by the three-argument constructor or by a decode.
	return mCritical.GetValue(); 
	
  }
	
  public String toString() {
		
  	return "AsnX509Extension(id=" + mExtnID + ",critical=" + 
		mCritical.GetValue() + ",value=" + mExtnValue + ")";
    
  }

  protected void EncodeValue() {
		
  	mList = new AsnBase[3];

    mList[0] = mExtnID;
    mList[1] = mCritical;
    mList[2] = mExtnValue;

    super.EncodeValue();
    
  }

  protected void DecodeValue(byte[] value, AsnBase parameters) {
    
	  mList = null;

    
    // Decode all individual items
    int valueOffset = 0;
    int valueLength = value.length;

    // The length returned here is passed as the element's size to its constructor and also used as
    // the step to the next element.
    int length = TupleLength(value, valueOffset);
    
    if (length > valueLength) throw new AsnDecodingException("Overran end of buffer");
    
    mExtnID = new AsnOID(value, valueOffset, length);
    mList = ExtendAsnBaseArray(mList, mExtnID);
    valueOffset += length;
		valueLength -= length;
		length = TupleLength(value, valueOffset);

    if (length > valueLength) throw new AsnDecodingException("Overran end of buffer");
		
		// Only the tag decides whether the optional flag is present. If it is not a BOOLEAN tag,
		// the offset stays put and the same element is read as the value next.
		byte[] tag = ExtractTag(value, valueOffset, length);
		byte[] boolTag = (new AsnBoolean()).SubclassTag();
		
		if (Arrays.equals(tag, boolTag)) {
			mCritical = new AsnBoolean(value, valueOffset, length);
      valueOffset += length;
		  valueLength -= length;
		}
		else {
			
		  // Missing critical value is allowed (default False)
			mCritical = new AsnBoolean(false); 

		}
		
		// mList gets a flag even when none was encoded, so a full decode always leaves three
		// entries.
		mList = ExtendAsnBaseArray(mList, mCritical);
    length = TupleLength(value, valueOffset);

    if (length > valueLength) throw new AsnDecodingException("Overran end of buffer");
    
    // The concrete value type is chosen from the extension OID.
    mExtnValue = AsnExtensionValue.DecodeExtensionValue(mExtnID, value, 
                                                        valueOffset, length);

		mList = ExtendAsnBaseArray(mList, mExtnValue);
    // Any bytes left after the value mean an element beyond the three allowed, which the check
    // below rejects.
    valueOffset += length;
		valueLength -= length;

    // Ought to be empty  
    if (valueLength != 0) {
			
      throw new AsnDecodingException("Extension sequence has extra elements");
      
	  }
    
  }

}
