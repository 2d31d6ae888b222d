package fm.icelink;

import java.util.Date;

/**
 * NTP timestamps (RFC 5905) as RTCP carries them: seconds since 1900 in the high 32 bits and the
 * fraction of a second in the low 32 bits.
 */
class NetworkTimeProtocol
{
	private static final long _secondsFrom1900To1970 = 2208988800L;

	public static long dateTimeToNTP(Date date)
	{
		long milliseconds = date.getTime();
		long seconds = Math.floorDiv(milliseconds, 1000L) + _secondsFrom1900To1970;
		long fraction = (Math.floorMod(milliseconds, 1000L) << 32) / 1000L;
		return (seconds << 32) | fraction;
	}

	public static Date ntpToDateTime(long ntp)
	{
		long seconds = (ntp >>> 32) - _secondsFrom1900To1970;
		long milliseconds = ((ntp & 0xFFFFFFFFL) * 1000L + 0x80000000L) >>> 32;
		return new Date(seconds * 1000L + milliseconds);
	}

	/**
	 * The middle 32 bits of the NTP timestamp, as the LSR field of a report block takes it.
	 */
	public static long dateTimeToCompactNTP(Date date)
	{
		return (dateTimeToNTP(date) >>> 16) & 0xFFFFFFFFL;
	}
}
