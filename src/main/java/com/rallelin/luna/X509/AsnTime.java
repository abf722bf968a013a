/*
 * Holds the Date of an ASN.1 time value; the Date constructor encodes at once, the byte
 * constructors let the base class decode with a null parameter object, and GetInstance chooses the
 * concrete subtype.
 */
package com.rallelin.luna.X509;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class AsnTime extends AsnBase
{
	protected Date mDate;
	
	public AsnTime()
	{
		mDate = null;
	}
	public AsnTime(Date d)
	{
		mDate = d;
		EncodeValue();
	}
    public AsnTime(byte[] encodedValue, int offset, int expectedLength)
    {
        super(encodedValue, offset, expectedLength, new AsnNull()); //Calls DecodeValue
    }
    public AsnTime(byte[] encodedValue)
    {
        super(encodedValue, 0, encodedValue.length, new AsnNull()); //Calls DecodeValue
    }
	public static AsnTime GetInstance(Date date)
	{
		Date early, late;
		early = new GregorianCalendar(1950, Calendar.JANUARY, 1).getTime();
		late = new GregorianCalendar(2049, Calendar.DECEMBER, 31).getTime();
		// The late bound is midnight at the start of 31 December 2049 in the default time zone, so
		// a date of 2050-01-01 yields a generalized time.
		if (date.after(late) || date.before(early))
		{
			return new AsnGeneralizedTime(date);
		}
		else
		{
			return new AsnUTCTime(date);
		}
	}
	public Date GetDate()
	{
		return mDate;
	}
	public String toString()
	{
		return "AsnTime(" + mDate + ")";
	}
}
