// Stand-in for the outside fm core library: date helpers.
package fm;

import java.util.Date;

public class DateExtensions
{
	// Ticks are 100-nanosecond units since 0001-01-01; this many lie before 1970-01-01.
	private static final long _unixEpochTicks = 621355968000000000L;

	public static Date getUtcNow()
	{
		return new Date();
	}

	public static long getTicks(Date date)
	{
		return _unixEpochTicks + date.getTime() * 10000L;
	}
}
