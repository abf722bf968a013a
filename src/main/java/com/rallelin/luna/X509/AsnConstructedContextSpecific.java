/*
 * Wraps one complete inner element under a context tag supplied by a subclass. Encoding stores the
 * inner element's full tag, length and value bytes as this object's value. Decoding finds the
 * inner element's type by matching its tag against AsnBase's known subclass list.
 */
package com.rallelin.luna.X509;

public abstract class AsnConstructedContextSpecific extends AsnBase {

    protected AsnBase mContents;

    public AsnConstructedContextSpecific() {
        mContents = null;
    }
    
    public AsnConstructedContextSpecific(byte[] encodedValue,int offset, int expectedLength) {
        super(encodedValue,offset,expectedLength,new AsnNull());
    }

    public AsnConstructedContextSpecific(byte[] encodedValue) {
        super(encodedValue,0,encodedValue.length,new AsnNull());
    }
    
    protected AsnBase getContents() {
        return mContents;
    }

    @Override
    protected void EncodeValue() {
        byte[] value = null;
        if (mContents != null) {
            value = mContents.getEncoded();
        }
        // Null contents pass null, which Initialize turns into an empty value.
        Initialize(value);
    }

    @Override
    protected void DecodeValue(byte[] value, AsnBase parameters) {
        mContents = null;
        mContents = DecodePrimitiveTuple(value,0,value.length);
    }

}
