// Stand-in for the outside fm core library: integer helpers.
package fm;

public class IntegerExtensions
{
	public static String toString(Integer value)
	{
		return value.toString();
	}
}
