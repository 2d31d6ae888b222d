package fm.icelink;

import java.security.SecureRandom;

/**
 * Random bytes from the platform's secure generator.
 */
class Crypto
{
	private static SecureRandom _random = new SecureRandom();

	public static byte[] secureRandom(int length)
	{
		byte[] bytes = new byte[length];
		synchronized (_random)
		{
			_random.nextBytes(bytes);
		}
		return bytes;
	}
}
