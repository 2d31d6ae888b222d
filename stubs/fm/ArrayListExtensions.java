// Stand-in for the outside fm core library: list helpers.
package fm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ArrayListExtensions
{
	public static <T> void addRange(ArrayList<T> list, T[] values)
	{
		list.addAll(Arrays.asList(values));
	}

	public static <T> void addRange(ArrayList<T> list, Collection<? extends T> values)
	{
		list.addAll(values);
	}

	public static <T> int getCount(ArrayList<T> list)
	{
		return list.size();
	}

	public static <T> ArrayList<T> getItem(ArrayList<T> list)
	{
		return list;
	}
}
