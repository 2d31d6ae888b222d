// Stand-in for the outside fm core library: conversions.
package fm;

import java.util.Base64;

public class Convert
{
	public static String toBase64String(byte[] value)
	{
		return Base64.getEncoder().encodeToString(value);
	}
}
