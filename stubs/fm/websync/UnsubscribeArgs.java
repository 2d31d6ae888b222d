// Stand-in for the messaging library's unsubscribe arguments: the channel to leave.
package fm.websync;

import fm.Dynamic;

public class UnsubscribeArgs extends Dynamic
{
	private String _channel;
	public String getChannel()
	{
		return _channel;
	}

	public UnsubscribeArgs(String channel)
	{
		_channel = channel;
	}
}
