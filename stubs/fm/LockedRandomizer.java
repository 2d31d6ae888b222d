// Stand-in for the outside fm core library: a random source shared across threads.
package fm;

import java.security.SecureRandom;

public class LockedRandomizer
{
	private static final SecureRandom _random = new SecureRandom();

	// A value from 0 up to, not including, maxValue.
	public static int next(int maxValue)
	{
		synchronized (_random)
		{
			return _random.nextInt(maxValue);
		}
	}

	// A value from minValue up to, not including, maxValue.
	public static int next(int minValue, int maxValue)
	{
		synchronized (_random)
		{
			return minValue + _random.nextInt(maxValue - minValue);
		}
	}

	public static void nextBytes(byte[] buffer)
	{
		synchronized (_random)
		{
			_random.nextBytes(buffer);
		}
	}
}
