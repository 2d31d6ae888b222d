// Stand-in for the messaging library's receive arguments: data published to a subscribed channel.
package fm.websync;

import fm.Dynamic;

public class SubscribeReceiveArgs extends Dynamic
{
	private String _dataJson;
	public String getDataJson()
	{
		return _dataJson;
	}

	private String _publishingClientId;
	public String getPublishingClientId()
	{
		return _publishingClientId;
	}

	public SubscribeReceiveArgs(String dataJson, String publishingClientId)
	{
		_dataJson = dataJson;
		_publishingClientId = publishingClientId;
	}
}
