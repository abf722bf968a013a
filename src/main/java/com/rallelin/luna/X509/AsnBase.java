package com.rallelin.luna.X509;

import com.rallelin.luna.LunaUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * (partial) implementation of abstract syntax notation
 */
public abstract class AsnBase {
    /**
     * Tag bytes as written on the wire; null until Initialize runs, so getEncoded on an
     * uninitialized object throws.
     */
    protected byte[] mTag;
    /**
     * Content octets only, without tag or length; Initialize never leaves this null.
     */
    protected byte[] mValue;

    public AsnBase() {
        mTag = null;
        mValue = null;
    }

    // initializing object from encoded buffer
    public AsnBase(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
        // Runs before any subclass field initializers, so DecodeValue may set fields that a
        // subclass initializer later overwrites.
        Decode(encodedValue,offset,expectedLength,parameters);
    }
    
    public AsnBase(byte[] encodedValue, AsnBase parameters) {
        Decode(encodedValue,0,encodedValue.length,parameters);
    }

    /**
     * Order matters: the value is extracted and its length checked against expectedLength before
     * the tag is compared, and the subclass decodes before Initialize stores the raw value.
     */
    public void Decode(byte[] encodedValue, int offset, int expectedLength, AsnBase parameters) {
        // note that the tag and length must always be extracted, whether validated or not, in order to
        // verify that the length of the tuple is the same as indicated in the containing object.
        byte[] tag = ExtractTag(encodedValue, offset, expectedLength); 
        byte[] value = ExtractValue(encodedValue, offset, expectedLength);
        try {
            // The tag found is compared byte for byte with this class's own tag, so a decode
            // through the wrong subclass is rejected.
            ValidateTag(tag, SubclassTag());
        }
        catch(AsnDecodingException adex) {
            // A tag mismatch surfaces as AsnEncodingException carrying the whole input in hex, not
            // as the decoding exception.
            throw new AsnEncodingException(LunaUtils.getHexString(encodedValue,true));
        }
        DecodeValue(value, parameters);
        // Called last, so mTag and mValue reflect the decoded buffer even if DecodeValue also
        // changed them.
        Initialize(value);
    }
    
    /**
     * Tag, then length, then value. A 1-byte tag with a 5-byte value and a 1-byte length gives 7
     * bytes.
     */
    public byte[] getEncoded() {
        byte[] encodedLength = EncodeLength();
        byte[] rv = new byte[mTag.length + encodedLength.length + mValue.length];
        System.arraycopy(mTag, 0, rv, 0, mTag.length);
        System.arraycopy(encodedLength, 0, rv, mTag.length, encodedLength.length);
        System.arraycopy(mValue, 0, rv, (mTag.length + encodedLength.length), mValue.length);
        return rv;
    }
    
    /** encode the content of the object into the bytestream for transmission */
    protected abstract void EncodeValue();

    /** decode the value passed in */
    protected abstract void DecodeValue(byte[] value, AsnBase parameters);

    /** return the ASN tag value assigned for this class */
    public abstract byte[] SubclassTag();
    
    @Override
    public abstract String toString();
    
    /**
     * allocates a new array one element longer than the array passed in.
     * 
     * @param input
     *            array to extend
     * @param v
     *            value to append to the array
     * 
     * @return newly allocated array containing the original array contents, but
     *         with one extra slot which contains the new array element
     */
    protected AsnBase[] ExtendAsnBaseArray(AsnBase[] input, AsnBase v) {
        // A null input is treated as empty, so callers can start building a list from null.
        AsnBase[] output;
        if (input == null) {
            output = new AsnBase[] { v };
        }
        else {
            int l = input.length;
            output = new AsnBase[l + 1];
            System.arraycopy(input, 0, output, 0, l);
            output[l] = v;
        }
        return output;
    }

    /**
     * allocates a new array one element longer than the array passed in.
     * 
     * @param input
     *            array to extend
     * @param v
     *            value to append to the array
     * 
     * @return newly allocated array containing the original array contents, but
     *         with one extra slot which contains the new array element
     */
    protected byte[] ExtendByteArray(byte[] input, byte v) {
        byte[] output;
        if (input == null) {
            output = new byte[] { v };
        }
        else {
            int l = input.length;
            output = new byte[l + 1];
            System.arraycopy(input, 0, output, 0, l);
            output[l] = v;
        }
        return output;
    }

    /**
     * allocates a new array one element longer than the array passed in.
     * 
     * @param input
     *            array to extend
     * @param v
     *            value to append to the array
     * 
     * @return newly allocated array containing the original array contents, but
     *         with one extra slot which contains the new array element
     */
    protected int[] ExtendIntArray(int[] input, int v) {
        int[] output;
        if (input == null) {
            output = new int[1];
            output[0] = v;
        }
        else {
            int l = input.length;
            output = new int[l + 1];
            System.arraycopy(input, 0, output, 0, l);
            output[l] = v;
        }
        return output;
    }

    /**
     * load the value bytestream into the AsnObject
     * 
     * @param value
     *            decoded value bytestream
     */
    protected void Initialize(byte[] value) {
        mTag = SubclassTag();
        if (value != null) {
            mValue = value;
        }
        else {
            mValue = new byte[0];
        }
    }

    /**
     * get the size of this object when serialized.
     * 
     * @return size of object on transmission
     */
    protected int getEncodedLength() {
        // Same total as getEncoded().length, without building the array.
        return mTag.length + EncodeLength().length + mValue.length;
    }

    /**
     * get the tag of this object
     * 
     * @return tag
     */
    protected byte[] getTag() {
        return mTag;
    }

    /**
     * get the value of this object
     * 
     * @return value
     */
    protected byte[] getValue() {
        return mValue;
    }

    /**
     * serialize the length component of an object's encoded data
     * 
     * @return encoded length bytes
     */
    protected byte[] EncodeLength() {
        return encodeLength(mValue);
    }

    public static byte[] encodeLength(byte[] value) {
        return AsnUtils.encodeLength(value);
    }

    public static byte[] encodeLength(byte[] value, int offset) {
        return AsnUtils.encodeLength(value, offset);
    }

    protected static int DecodeLength(byte[] encoded) {
        return AsnUtils.decodeLength(encoded);
    }

    protected static byte[] ExtractTag(byte[] encoded, int offset,
            int expectedLength) {
        return AsnUtils.extractTag(encoded, offset, expectedLength);
    }

    protected static byte[] ExtractLength(byte[] encoded, int offset) {
        return AsnUtils.extractLength(encoded, offset);
    }

    /**
     * Throws unless tag plus length header plus content exactly fills expectedLength, so trailing
     * or missing bytes are rejected.
     */
    byte[] ExtractValue(byte[] encoded, int offset, int expectedLength) {
        byte[] value = null;

        byte[] tag = ExtractTag(encoded, offset, expectedLength);
        byte[] encodedLength = ExtractLength(encoded, offset);
        int length = DecodeLength(encodedLength);
        // Example: a 1-byte tag and a 1-byte length with 5 content bytes give headerSize 2 and
        // tupleSize 7.
        int headerSize = tag.length + encodedLength.length;
        int tupleSize = headerSize + length;
        if (expectedLength != tupleSize) {
            throw new AsnDecodingException(
                    "Encoded length and buffer length don't match. Expect: "
                            + expectedLength
                            + " calculated as: " + tupleSize);
        }
        value = new byte[length];
        System.arraycopy(encoded, offset + headerSize, value, 0, length);
        return value;
    }

    static int TupleLength(byte[] encoded, int offset) {
        // An expectedLength of 1 is passed only to read the tag; this method does no length check,
        // so callers compare the result against the bytes remaining.
        byte[] tag = ExtractTag(encoded, offset, 1);
        byte[] encodedLength = ExtractLength(encoded, offset);
        int length = DecodeLength(encodedLength);
        int headerSize = tag.length + encodedLength.length;
        return headerSize + length;
    }

    /**
     * Only the first byte of each tag appears in the message, though the whole arrays are
     * compared.
     */
    void ValidateTag(byte[] foundTag, byte[] expectedTag) {
        if (!Arrays.equals(foundTag,expectedTag)) {
            throw new AsnDecodingException("Decoding failed: tag mismatch ("
                    + Integer.toHexString(foundTag[0]) + " vs "
                    + Integer.toHexString(expectedTag[0]));
        }
    }

    protected boolean TagsMatch(byte[] tag1, byte[] tag2) {
    	return Arrays.equals(tag1,tag2);
    }
    
    AsnBase DecodePrimitiveTuple(byte[] tuple, int offset, int expectedLength) {
        byte[] foundTag = ExtractTag(tuple, offset, expectedLength);
        // Each listed class is instantiated with its no-argument constructor just to read its tag;
        // the first match wins, so list order decides between equal tags.
        for (String className : KnownPrimitiveSubclasses) {
            try {
                Class<? extends AsnBase> subclass = Class.forName(className).asSubclass(AsnBase.class);
                AsnBase obj = subclass.newInstance();
                byte[] searchTag = obj.SubclassTag();
                if (TagsMatch(foundTag, searchTag)) {
                    // The matched class must offer a public (byte[], int, int) constructor, or
                    // NoSuchMethodException is reported.
                    Class<?>[] parmTypes = { byte[].class, Integer.TYPE, Integer.TYPE };
                    Constructor<? extends AsnBase> subclassConstructor =
                    subclass.getConstructor(parmTypes);
                    Object parms[] = { tuple, Integer.valueOf(offset), Integer.valueOf(expectedLength) };
                    obj = subclassConstructor.newInstance(parms);
                    return obj;
                }
            } catch (ClassNotFoundException exc) {
                throw new AsnDecodingException("Error in KnownPrimitiveSubclasses definition, "+className+" not found");
            } catch (NoSuchMethodException exc) {
                throw new AsnDecodingException("NoSuchMethodException in "+className);
            } catch (IllegalAccessException exc) {
                throw new AsnDecodingException("IllegalAccessException in "+className);
            } catch (InstantiationException exc) {
                throw new AsnDecodingException("InstantiationException in "+className);
            } catch (InvocationTargetException exc) {
                // Exceptions thrown inside the subclass constructor are rethrown as they are; a
                // checked cause would fail the cast with ClassCastException.
                throw (RuntimeException) exc.getTargetException();
            }
        }
        // Reached when no listed class has the found tag.
        throw new AsnDecodingException("Don't understand tag");
    }

    /**
     * Fully qualified names resolved by reflection; renaming or moving one of these classes breaks
     * decoding of that tag.
     */
    protected final static String KnownPrimitiveSubclasses[] = {
            "com.rallelin.luna.X509.AsnBitString",
            "com.rallelin.luna.X509.AsnBoolean",
            "com.rallelin.luna.X509.AsnConstructedContextSpecific0",
            "com.rallelin.luna.X509.AsnConstructedContextSpecific1",
            "com.rallelin.luna.X509.AsnConstructedContextSpecific2",
            "com.rallelin.luna.X509.AsnConstructedContextSpecific3",
            "com.rallelin.luna.X509.AsnGeneralizedTime",
            "com.rallelin.luna.X509.AsnInteger",
            "com.rallelin.luna.X509.AsnNull",
            "com.rallelin.luna.X509.AsnOID",
            "com.rallelin.luna.X509.AsnOctetString",
            "com.rallelin.luna.X509.AsnSequence",
            "com.rallelin.luna.X509.AsnUTCTime",
            "com.rallelin.luna.X509.AsnUniqueIDIssuer",
            "com.rallelin.luna.X509.AsnUniqueIDSubject" };
}
