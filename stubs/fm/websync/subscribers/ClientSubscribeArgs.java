// Stand-in for the messaging library's client-subscribe notification: another client joined a channel.
package fm.websync.subscribers;

import fm.Dynamic;
import fm.websync.SubscribedClient;

public class ClientSubscribeArgs extends Dynamic
{
	private String _channel;
	public String getChannel()
	{
		return _channel;
	}

	private SubscribedClient _subscribedClient;
	public SubscribedClient getSubscribedClient()
	{
		return _subscribedClient;
	}

	public ClientSubscribeArgs(String channel, SubscribedClient subscribedClient)
	{
		_channel = channel;
		_subscribedClient = subscribedClient;
	}
}
