/*
 * Maps a certificate version number from 1 to 3 to and from an integer held inside tag 0xa0, where
 * the stored integer is the version minus one. Encoding wraps an AsnInteger's bytes, and decoding
 * reads that integer back and maps it through versionDecoding.
 */
package com.rallelin.luna.X509;

public class AsnVersion extends AsnBase {

  private int mVersion;
  /**
   * Indexed by version, so version 3 encodes as 2; index 0 is never used because the constructor
   * rejects versions below 1.
   */
  private static final int[] versionEncoding = {-1, 0, 1, 2};

  /**
   * Indexed by the stored integer: 0 gives version 1 and 2 gives version 3.
   */
  private static final int[] versionDecoding = {1, 2, 3};
	
  private static final byte[] AsnVersionTag = {(byte)0xa0};
	
  public AsnVersion() {
    
	  mVersion = 0;
    
  }

  public AsnVersion(int version) {
    
	  if (version < 1 || version > 3) {

      throw new AsnEncodingException("Invalid version number");
      
    }
	
    mVersion = version;
    
    EncodeValue();
    
  }

  public AsnVersion(byte[] encodedValue, int offset, int expectedLength) {
    
	  super(encodedValue, offset, expectedLength, new AsnNull());

  }

  public AsnVersion(byte[] encodedValue) {
    
	  super(encodedValue, 0, encodedValue.length, new AsnNull());
    
  }
	
  public int GetVersion() { return mVersion; }
	

  public String toString() {
		
  	return "AsnVersion(" + mVersion + ")";

  }

  public byte[] SubclassTag() {
    
	  return AsnVersionTag;
    
  }

  protected void EncodeValue() {
    
	  AsnInteger v = new AsnInteger(versionEncoding[mVersion]);

	  Initialize(v.getEncoded());

  }

  protected void DecodeValue(byte[] value, AsnBase parameters) {
    
	  AsnInteger v = new AsnInteger(value);

    int encoded = v.GetIntValue();

    
	  // This range check keeps the index inside versionDecoding's three entries.
	  if (encoded < 0 || encoded > 2) {

      throw new AsnDecodingException("Invalid version number encoding: " +
                                     encoded);
      
    }
	
    mVersion = versionDecoding[encoded];
    
  }

}
