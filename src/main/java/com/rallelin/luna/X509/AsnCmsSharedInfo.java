/*
 * Builds a two-element sequence from an algorithm identifier and a key length. The length is
 * packed into four bytes, wrapped in an octet string and then placed under the [2] context tag
 * 0xA2.
 */
package com.rallelin.luna.X509;

import com.rallelin.luna.LunaAPI;

public class AsnCmsSharedInfo extends AsnSequence
{

	private AsnAlgorithmIdentifier algId;
	private AsnBase constructedKeyLen;
	
	public AsnCmsSharedInfo(String algorithm, int keyLen) {
        algId = AsnAlgorithmIdentifier.GetInstance(algorithm, new AsnNull());
		
        byte[] encodedLen = new byte[4];
        // LunaAPI.EncodeInteger writes keyLen into the 4-byte buffer starting at index 0.
        LunaAPI.EncodeInteger(encodedLen, 0, keyLen);
        AsnBase asnKeySize =
            AsnOctetString.ConstructOctetString(encodedLen);
        constructedKeyLen =
            new AsnConstructedContextSpecific2(asnKeySize);
    	EncodeValue();
    }
    
	public AsnCmsSharedInfo(byte[] encodedValue,int offset, int expectedLength, AsnBase parameters) {
        
	}
	
    public AsnCmsSharedInfo(byte[] encodedValue,int offset, int expectedLength) {
    
    }

    public AsnCmsSharedInfo(byte[] encodedValue) {
    
    }
    
    @Override
    public String toString() {
        return "AsnCmsSharedInfo(algid=" + mList[0] + ",keylen=" + mList[1] + ")";
    }
    
    @Override
    protected void EncodeValue() {
    	// toString reads mList, so the element order set here also fixes its output.
    	mList = new AsnBase[2];
    	mList[0] = algId;
    	mList[1] = constructedKeyLen;
    	super.EncodeValue();
    }

    @Override
    protected void DecodeValue(byte[] value,AsnBase parameters) {
    	
    }

}
