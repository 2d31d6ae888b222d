// Stand-in for the outside fm core library: array helpers.
package fm;

import java.lang.reflect.Array;

public class ArrayExtensions
{
	public static int getLength(Object array)
	{
		return Array.getLength(array);
	}
}
