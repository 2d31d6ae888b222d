// Stand-in for the messaging library's publish arguments: JSON data for the subscribers of a channel.
package fm.websync;

import fm.Dynamic;

public class PublishArgs extends Dynamic
{
	private String _channel;
	public String getChannel()
	{
		return _channel;
	}

	private String _dataJson;
	public String getDataJson()
	{
		return _dataJson;
	}

	public PublishArgs(String channel, String dataJson)
	{
		_channel = channel;
		_dataJson = dataJson;
	}
}
