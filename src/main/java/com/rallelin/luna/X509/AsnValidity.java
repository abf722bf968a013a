/*
 * Holds a validity period as a two-element sequence of AsnTime values, not-before then not-after.
 * Building from dates stores them and encodes at once. Building from bytes hands parsing to the
 * superclass, and DecodeValue then checks the element list left in mList and copies the two dates
 * out of it.
 */
package com.rallelin.luna.X509;

import java.util.Date;

public class AsnValidity extends AsnSequence {

  private Date	mNotBefore;
	
  private Date	mNotAfter;
	
  /**
   * Both dates stay null, so the getters return null until a decode fills them.
   */
  public AsnValidity() {
    
	  mNotBefore = null;
    mNotAfter = null;

  }

  public AsnValidity(Date notBefore, Date notAfter) {
	  
    mNotBefore = notBefore;
    mNotAfter = notAfter;
    
    EncodeValue();
    
  }

  public AsnValidity(byte[] encodedValue, int offset, int expectedLength) {
    
	  super(encodedValue, offset, expectedLength);

  }

  public AsnValidity(byte[] encodedValue) {
    
	  super(encodedValue, 0, encodedValue.length);
    
  }
	
  public Date GetNotBefore() { 
	  
	return mNotBefore; 
	
  }
	
  public Date GetNotAfter() { 
		
  	return mNotAfter; 
	  
  }
	
  public String toString() {
		
  	return "AsnValidity(" + mNotBefore + "-" + mNotAfter + ")";
    
  }		

  protected void EncodeValue() {
    
	  mList = new AsnBase[2];

    // Element order must match DecodeValue, which reads index 0 as not-before and index 1 as
    // not-after.
    mList[0] = AsnTime.GetInstance(mNotBefore);
    mList[1] = AsnTime.GetInstance(mNotAfter);

    super.EncodeValue();
    
  }

  protected void DecodeValue(byte[] value, AsnBase parameters) {
		
    super.DecodeValue(value, parameters);
    
	  if (mList == null || mList.length == 0) {

	    throw new AsnDecodingException("Validity sequence empty");

    }
		
    if (mList.length != 2) {
			
      throw new AsnDecodingException("Validity sequence has wrong number of elements");
      
	  }

		
  	// Both slots must hold AsnTime; any other type in either one is rejected.
  	if ((mList[0] instanceof AsnTime) && (mList[1] instanceof AsnTime)) {

			
  	  mNotBefore = ((AsnTime)mList[0]).GetDate();
			mNotAfter = ((AsnTime)mList[1]).GetDate();
	    
  	}
    else {
    	
        throw new AsnDecodingException("Validity sequence has wrong element types");
        
    }
    
  }

}
