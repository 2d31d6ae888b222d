// Stand-in for the messaging library's bind arguments: one record to bind to the client.
package fm.websync;

import fm.Dynamic;

public class BindArgs extends Dynamic
{
	private Record _record;
	public Record getRecord()
	{
		return _record;
	}

	public BindArgs(String key, String valueJson)
	{
		_record = new Record(key, valueJson);
	}
}
