// Stand-in for the outside fm core library: long helpers.
package fm;

public class LongExtensions
{
	public static String toString(Long value)
	{
		return value.toString();
	}
}
