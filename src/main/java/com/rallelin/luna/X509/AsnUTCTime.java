/*
 * Encodes and decodes ASN.1 UTCTime (tag 23) as ASCII digits YYMMDDHHMM[SS]Z in GMT; EncodeValue
 * turns mDate into that text and hands it to Initialize, while DecodeValue parses the two-digit
 * fields back into mDate, with seconds optional.
 */
package com.rallelin.luna.X509;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class AsnUTCTime extends AsnTime
{
	private static final byte[] AsnUTCTimeTag = { 23 };
	
	public AsnUTCTime()
	{
		super();
	}
	public AsnUTCTime(Date d)
	{
		super(d);
	}
	public AsnUTCTime(byte[] encodedValue, int offset, int expectedLength)
    {
        super(encodedValue, offset, expectedLength);
    }
    public AsnUTCTime(byte[] encodedValue)
    {
        super(encodedValue, 0, encodedValue.length);
    }
	public byte[] SubclassTag()
	{
		return AsnUTCTimeTag;
	}
	protected void EncodeValue()
	{
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(mDate);
		// The two-digit width pads, e.g. 5 becomes "05"; the root locale keeps the digits ASCII.
		NumberFormat format = NumberFormat.getInstance(Locale.ROOT);
		format.setMaximumIntegerDigits(2);
		format.setMinimumIntegerDigits(2);
		// Only the last two digits are kept, so 2024 becomes 24; decoding restores the century by
		// the year-below-50 rule.
		int year = cal.get(Calendar.YEAR) % 100;
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// HOUR runs 0..11, so a PM time adds 12: 3 PM gives 3 + 12 = 15.
		int hour = cal.get(Calendar.HOUR);
		if (cal.get(Calendar.AM_PM) == Calendar.PM)
			hour += 12;
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		String utcTime = format.format(year)
			+ format.format(month)
			+ format.format(day)
			+ format.format(hour)
			+ format.format(minute)
			+ format.format(second)
			+ "Z";
		byte[] value = new byte[0];
		try
		{
			// Each ASCII digit becomes one byte, e.g. 13 bytes for "240315143000Z".
			value = utcTime.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		Initialize(value);
	}
	protected void DecodeValue(byte[] v, AsnBase parameters)
	{
		NumberFormat format = NumberFormat.getInstance(Locale.ROOT);
		format.setMaximumIntegerDigits(2);
		format.setMinimumIntegerDigits(2);
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		// The shortest form, YYMMDDHHMMZ, is 11 bytes; with seconds it is 13.
		if (v.length < 11)
			throw new AsnDecodingException("Couldn't parse date from UTCTime");
		try
		{
			try
			{
				year = format.parse(new String(v, 0, 2, "UTF-8")).intValue();
				// Calendar months count from 0, so "03" becomes 2.
				month = format.parse(new String(v, 2, 2, "UTF-8")).intValue() - 1;
				day = format.parse(new String(v, 4, 2, "UTF-8")).intValue();
				hour = format.parse(new String(v, 6, 2, "UTF-8")).intValue();
				minute = format.parse(new String(v, 8, 2, "UTF-8")).intValue();
				// Two-digit years below 50 map to 20xx and the rest to 19xx: 49 gives 2049 and 50
				// gives 1950, the same span AsnTime.GetInstance uses for UTC time.
				if (year < 50)
					year += 2000;
				else
					year += 1900;				
				if (v.length == 13)
					second = format.parse(new String(v, 10, 2, "UTF-8")).intValue();
				else if (v.length != 11)
					throw new AsnDecodingException("Couldn't parse seconds from UTCTime");
			}
			catch (UnsupportedEncodingException e)
			{
			}
			// The time must be terminated with a "Z", which is taken to mean GMT.
			String tz = "";
			try
			{
				tz = new String(v, v.length - 1, 1, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			// Both upper- and lower-case z are accepted.
			if (tz.compareToIgnoreCase("Z") != 0)
				throw new AsnDecodingException("Couldn't parse timezone from UTCTime");
			Calendar cal = new GregorianCalendar();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.set(year, month, day, hour, minute, second);
			// Cleared separately because set(...) keeps the milliseconds of the current time.
			cal.set(Calendar.MILLISECOND, 0);
			mDate = cal.getTime();
		}
		catch (ParseException exc)
		{
			throw new AsnDecodingException("Couldn't parse date from UTCTime");
		}
	}
}
