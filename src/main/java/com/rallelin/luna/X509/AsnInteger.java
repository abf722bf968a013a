package com.rallelin.luna.X509;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * INTEGER: the minimal two's complement big-endian form, as BigInteger.toByteArray gives it.
 */
public class AsnInteger extends AsnBase {
    private static final byte[] AsnIntegerTag = { (byte) 0x02 };

    private BigInteger mInteger;

    public AsnInteger() {
        mInteger = null;
    }

    public AsnInteger(BigInteger i) {
        mInteger = i;
        EncodeValue();
    }

    public AsnInteger(int i) {
        mInteger = BigInteger.valueOf(i);
        EncodeValue();
    }

    public AsnInteger(byte[] encodedValue, int offset, int expectedLength) {
        super(encodedValue, offset, expectedLength, new AsnNull());
    }

    public AsnInteger(byte[] encodedValue) {
        super(encodedValue, 0, encodedValue.length, new AsnNull());
    }

    public BigInteger GetBigIntegerValue() {
        return mInteger;
    }

    /**
     * Throws AsnDecodingException when the value does not fit an int.
     */
    public int GetIntValue() {
        // bitLength excludes the sign bit, so 31 covers the int range: 2^31 has 32 bits and is
        // refused, while -2^31 has 31 and passes.
        if (mInteger.bitLength() > 31) {
            throw new AsnDecodingException("Integer too large for an int: " + mInteger);
        }
        return mInteger.intValue();
    }

    /**
     * Reads the INTEGER tuple at offset, which may not run past offset + remaining.
     */
    public static AsnInteger ReadAsInteger(byte[] value, int offset, int remaining) {
        int length = TupleLength(value, offset);
        // The tuple must end within the bytes the caller has left.
        if (length > remaining)
            throw new AsnDecodingException("Overran end of buffer");
        byte[] tag = ExtractTag(value, offset, length);
        if (!Arrays.equals(tag, AsnIntegerTag))
            throw new AsnDecodingException("Expected Integer; field type not found");
        return new AsnInteger(value, offset, length);
    }

    @Override
    public String toString() {
        return "AsnInteger(" + mInteger + ")";
    }

    @Override
    public byte[] SubclassTag() {
        return AsnIntegerTag;
    }

    @Override
    protected void EncodeValue() {
        // toByteArray already gives the minimal form DecodeValue demands, e.g. 128 as 00 80 and -1
        // as FF.
        Initialize(mInteger.toByteArray());
    }

    @Override
    protected void DecodeValue(byte[] v, AsnBase parameters) {
        // At least one content octet is required, even for zero (02 01 00).
        if (v.length == 0) {
            throw new AsnDecodingException("Integer encoding is empty");
        }
        // DER: nine leading bits may not all be equal (0x00 0x7F is padded, 0x00 0x80 is not).
        if (v.length > 1 && ((v[0] == 0 && v[1] >= 0) || (v[0] == (byte) 0xFF && v[1] < 0))) {
            throw new AsnDecodingException("Integer encoding is not minimal");
        }
        // BigInteger(byte[]) reads two's complement, so FF decodes to -1, not 255.
        mInteger = new BigInteger(v);
    }
}
