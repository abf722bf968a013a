/*
 * Models a certificate as a three-element sequence: the to-be-signed part, the signature algorithm
 * identifier and the signature bit string. Building from parts fills the list in that order and
 * hands it to the sequence encoding. Decoding walks the value tuple by tuple, checks each tuple
 * against the bytes remaining, accepts only the listed signature algorithm types and rejects
 * trailing bytes.
 */
package com.rallelin.luna.X509;

public class AsnCertificate extends AsnSequence {

    /**
     * These fields have no initializer, so the values DecodeValue assigns while the superclass
     * constructor runs are kept.
     */
    private AsnTBSCertificate mTbsCertificate;
    private AsnAlgorithmIdentifier mSigAlgId;
    private AsnBitString mSignature;
    
    /**
     * Leaves all three elements null and performs no encoding.
     */
    public AsnCertificate() {
        mTbsCertificate = null;
        mSigAlgId = null;
        mSignature  = null;
    }
    
    public AsnCertificate(AsnTBSCertificate tbsCertificate,
                     AsnAlgorithmIdentifier sigAlgId,
                     AsnBitString signature) {
        mTbsCertificate = tbsCertificate;
        mSigAlgId = sigAlgId;
        mSignature = signature;
        EncodeValue();
    }
        
    public AsnCertificate(byte[] encodedValue,int offset, int expectedLength) {
        super(encodedValue,offset,expectedLength);
    }

    public AsnCertificate(byte[] encodedValue) {
        super(encodedValue,0,encodedValue.length);
    }
    
    public AsnTBSCertificate GetTbsCertificate() {
        return mTbsCertificate;
    }
    
    public AsnAlgorithmIdentifier GetSignatureAlgorithmId() {
        return mSigAlgId;
    }
    
    /**
     * Returns a copy of the signature bytes through GetByteString, without the spare-bit count
     * byte.
     */
    public byte[] GetSignature() {
        return mSignature.GetByteString();
    }
    
    @Override
    public String toString() {
        return "AsnCertificate(cert=" + mTbsCertificate + ",sigAlgId="
                + mSigAlgId + ",sig=" + mSignature + ")";
    }
    
    @Override
    protected void EncodeValue() {
        // The order tbs, algorithm, signature must match the order in which DecodeValue reads the
        // elements.
        mList = new AsnBase[3];
        mList[0] = mTbsCertificate;
        mList[1] = mSigAlgId;
        mList[2] = mSignature;
        super.EncodeValue();
    }

    @Override
    protected void DecodeValue(byte[] value,AsnBase parameters) {
        mList = null;
        int remaining = value.length;
        int offset = 0;
        // TupleLength returns the header size plus the decoded content length, so a 4-byte header
        // over 256 content bytes gives 260, which must fit in what remains.
        int tupleLength = TupleLength(value,offset);
        if (tupleLength > remaining)
            throw new AsnDecodingException("Overran end of buffer");
        mTbsCertificate = new AsnTBSCertificate(value,offset,tupleLength);
        mList = ExtendAsnBaseArray(mList,mTbsCertificate);
        offset += tupleLength;
        remaining -= tupleLength;
        tupleLength = TupleLength(value, offset);
        if (tupleLength > remaining)
            throw new AsnDecodingException("Overran end of buffer");
        // DecodeAlgId chooses the concrete identifier class from the encoded tuple, and only the
        // types tested below are added to the list.
        mSigAlgId = AsnAlgorithmIdentifier.DecodeAlgId(value,offset,tupleLength);
        if ((mSigAlgId instanceof AsnAlgorithmIdentifierSHA1withRSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA224withRSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA256withRSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA384withRSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA512withRSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA1withECDSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA224withECDSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA256withECDSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA256withECDSAGBCS) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA384withECDSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA512withECDSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierMD2withRSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierMD5withRSA) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierRSAandPSS) ||
        		(mSigAlgId instanceof AsnAlgorithmIdentifierSHA1withDSA))
		{
			mList = ExtendAsnBaseArray(mList, mSigAlgId);
		}
		else
		{
			throw new AsnDecodingException("Can't handle algid of type "
					+ mSigAlgId.getClass().getName());
		}
		// Offset and remaining move by the same amount, so offset + remaining always equals
		// value.length.
		offset += tupleLength;
		remaining -= tupleLength;
		tupleLength = TupleLength(value, offset);
		if (tupleLength > remaining)
			throw new AsnDecodingException("Overran end of buffer");
		mSignature = new AsnBitString(value, offset, tupleLength);
		mList = ExtendAsnBaseArray(mList, mSignature);
		offset += tupleLength;
		remaining -= tupleLength;
		// For a 300-byte value that holds tuples of 260, 15 and 25 bytes, remaining ends at 0, and
		// any leftover bytes would mean a fourth element.
		if (remaining != 0)
			throw new AsnDecodingException("Certificate sequence has extra elements");
		
	}
	
}
