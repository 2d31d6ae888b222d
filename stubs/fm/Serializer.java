// Stand-in for the outside fm core library: JSON forms of values.
package fm;

import org.json.simple.JSONValue;

public class Serializer
{
	public static String serializeString(String value)
	{
		return (value == null) ? "null" : "\"" + JSONValue.escape(value) + "\"";
	}

	public static String deserializeString(String valueJson)
	{
		Object value = (valueJson == null) ? null : JSONValue.parse(valueJson);
		return (value == null) ? null : value.toString();
	}
}
