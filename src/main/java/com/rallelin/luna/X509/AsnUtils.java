package com.rallelin.luna.X509;

public class AsnUtils {
    /**
     * Return the unsigned value of a byte as an int.
     * @param b The byte to be converted
     * @return The converted byte as int (0..255)
     */
    protected static int unsignedByte2Int(byte b)
    {
        int i = b;
        if (i < 0)
        {
            i += 256;
        }
        return i;
    }
	
    /**
     * Decode a DER encoded length.
     * 
     * Length < 128:		bit 7 is 0,			bits 6-0 are the length
     * Length >= 128:		bit 7 is 1,			bits 6-0 are the number of length bytes that follow
     * 
     * @param encoded The DER encoded length bytes
     * @return The decoded length
     */
    public static int decodeLength(byte[] encoded)
    {
        int index = 0;
        int length = 0;
		int v = encoded[index];
        if (v >= 0) //If the high bit is clear, then the length is a value < 128
        {
            length = v;
            index++;
        }
        else
        {
            int lengthbytes = encoded[index] & 0x7f; //Take bits 6..0 (i.e. strip off bit 7)
			// The array must hold exactly the first byte plus the number of length bytes it names;
			// for example 0x82 0x01 0x00 decodes to 256.
			if (encoded.length == (lengthbytes + 1))
			{
				for (int i = 1; i <= lengthbytes; i++)
				{
					index++;
					// Checked before each shift by 8, so a length that would overflow int throws.
					if (length > (Integer.MAX_VALUE >> 8))
					{
						throw new AsnDecodingException("Invalid length encoding");
					}
					length *= 256;			
					length += unsignedByte2Int(encoded[index]);
				}
			}
			else
			{
				throw new AsnDecodingException("Invalid length encoding");
			}
        }
        
        return length;
    }

	protected static byte[] encodeLength(byte[] value) {
		return encodeLength(value, 0);
	}
	
	/**
	 * The offset is not used; the length is always the whole array's, and null counts as zero.
	 */
	protected static byte[] encodeLength(byte[] value, int offset) {
		int length;
		byte[] rv = null;
		if (value != null)
		{
			length = value.length;
		}
		else
		{
			length = 0;
		}
		// Short form up to 127; long form uses 1 to 3 bytes, so 300 encodes as 0x82 0x01 0x2C.
		if (length <= 127)
		{
			rv = new byte[1];
			rv[0] = (byte)length;
		}
		else if (length < 256)
		{
			rv = new byte[2];
			rv[0] = (byte)0x81;
			rv[1] = (byte)length;
		}
		else if (length < 65536)
		{
			rv = new byte[3];
			rv[0] = (byte)0x82;
			rv[1] = (byte)((length & 0xff00) >> 8);
			rv[2] = (byte)(length & 0xff);
		}
		else if (length < 16777216)
		{
			rv = new byte[4];
			rv[0] = (byte)0x83;
			rv[1] = (byte)((length & 0xff0000) >> 16);
			rv[2] = (byte)((length & 0xff00) >> 8);
			rv[3] = (byte)(length & 0xff);
		}
		else
		{
			throw new AsnEncodingException("Length too great for this implementation");	
		}
		return rv;
	}			
	
    protected static byte[] extractTag(byte[] encoded, int offset, int expectedLength)
    {
        if (expectedLength <1)
            throw new AsnEncodingException("No tag bytes available");
 
        // Low five bits all set mark a multi-byte tag, which is rejected; every tag here is one
        // byte.
        if ((encoded[offset] & 0x1f) == 31)
        {
			throw new AsnEncodingException("Implementation can't handle multi-byte tags");
        }
        else
        {
			byte[] tag = new byte[1];
		    System.arraycopy(encoded, offset, tag, 0, 1);
			return tag;
        }
    }
	
    public static byte[] extractLength(byte[] encoded, int offset)
    {
		byte[] encodedLength = null;
		byte[] tag = extractTag(encoded, offset, 1);
		offset += tag.length;
		
		int v = encoded[offset];
		if (v >= 0) //If the high bit is clear, then the length is a value < 128
        {
			encodedLength = new byte[1];
            encodedLength[0] = (byte)v;
        }
        else
        {
            // Returns the first length byte together with the bytes it names, without decoding
            // them, in the input that decodeLength accepts.
            int lengthbytes = encoded[offset] & 0x7f; //Take bits 6..0 (i.e. strip off bit 7)
			if (offset + lengthbytes + 1 > encoded.length)
				throw new AsnDecodingException("Length bytes run past the end of the input");
			encodedLength = new byte[lengthbytes+1];
			System.arraycopy(encoded, offset, encodedLength, 0, lengthbytes+1);
        }
		return encodedLength;
    }
}
