package com.rallelin.luna.X509;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * GeneralizedTime, written as YYYYMMDDhhmmssZ in GMT (RFC 5280); on decode an optional
 * fraction of a second (".fff") before the Z is read to the millisecond.
 */
public class AsnGeneralizedTime extends AsnTime
{
	private static final byte[] AsnGeneralizedTimeTag = { 24 };

	public AsnGeneralizedTime()
	{
		super();
	}
	public AsnGeneralizedTime(Date d)
	{
		super(d);
	}
	public AsnGeneralizedTime(byte[] encodedValue, int offset, int expectedLength)
	{
		super(encodedValue, offset, expectedLength);
	}
	public byte[] SubclassTag()
	{
		return AsnGeneralizedTimeTag;
	}
	protected void EncodeValue()
	{
		// GMT, so the Z suffix holds; no fraction is written, so milliseconds are dropped on
		// encode.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.setTime(mDate);
		String s = String.format("%04d%02d%02d%02d%02d%02dZ", cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		Initialize(s.getBytes(StandardCharsets.US_ASCII));
	}
	protected void DecodeValue(byte[] v, AsnBase parameters)
	{
		String s = new String(v, StandardCharsets.US_ASCII);
		// 14 digits, then an optional '.' with at least one digit, then 'Z'.
		if (!s.matches("[0-9]{14}(\\.[0-9]+)?Z"))
			throw new AsnDecodingException("Couldn't parse GeneralizedTime: " + s);
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// clear() zeroes the fields set() leaves alone, chiefly MILLISECOND, which would otherwise
		// keep the current time's value.
		cal.clear();
		// Non-lenient, so month 13 or February 30 throws from getTime instead of rolling over.
		cal.setLenient(false);
		// Calendar months are zero-based, hence the -1 on the month.
		cal.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1,
				Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(8, 10)),
				Integer.parseInt(s.substring(10, 12)), Integer.parseInt(s.substring(12, 14)));
		// The pattern guarantees index 14 exists: it is either '.' or the final 'Z'.
		if (s.charAt(14) == '.')
		{
			// ".5" is 500 ms; digits past the third are dropped.
			String fraction = (s.substring(15, s.length() - 1) + "00").substring(0, 3);
			cal.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
		}
		try
		{
			mDate = cal.getTime();
		}
		catch (IllegalArgumentException e)
		{
			throw new AsnDecodingException("GeneralizedTime out of range: " + s);
		}
	}
}
