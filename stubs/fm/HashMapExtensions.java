// Stand-in for the outside fm core library: helpers for maps keyed by strings.
package fm;

import java.util.ArrayList;
import java.util.HashMap;

public class HashMapExtensions
{
	public static <T> void add(HashMap<String, T> map, String key, T value)
	{
		if (map.containsKey(key))
		{
			throw new IllegalArgumentException("An item with the same key has already been added.");
		}
		map.put(key, value);
	}

	public static <T> HashMap<String, T> getItem(HashMap<String, T> map)
	{
		return map;
	}

	public static <T> int getCount(HashMap<String, T> map)
	{
		return map.size();
	}

	public static <T> ArrayList<String> getKeys(HashMap<String, T> map)
	{
		return new ArrayList<String>(map.keySet());
	}

	public static <T> ArrayList<T> getValues(HashMap<String, T> map)
	{
		return new ArrayList<T>(map.values());
	}

	public static <T> boolean remove(HashMap<String, T> map, String key)
	{
		if (!map.containsKey(key))
		{
			return false;
		}
		map.remove(key);
		return true;
	}

	public static <T> boolean tryGetValue(HashMap<String, T> map, String key, Holder<T> value)
	{
		if (!map.containsKey(key))
		{
			value.setValue(null);
			return false;
		}
		value.setValue(map.get(key));
		return true;
	}
}
