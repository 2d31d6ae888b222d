// Stand-in for the messaging library's record: a key and its JSON value, bound to a client.
package fm.websync;

public class Record
{
	private String _key;
	public String getKey()
	{
		return _key;
	}

	private String _valueJson;
	public String getValueJson()
	{
		return _valueJson;
	}

	public Record(String key, String valueJson)
	{
		_key = key;
		_valueJson = valueJson;
	}
}
