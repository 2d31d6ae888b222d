// Stand-in for the messaging library's client-unsubscribe notification: another client left a channel.
package fm.websync.subscribers;

import fm.Dynamic;
import fm.websync.SubscribedClient;

public class ClientUnsubscribeArgs extends Dynamic
{
	private String _channel;
	public String getChannel()
	{
		return _channel;
	}

	private SubscribedClient _unsubscribedClient;
	public SubscribedClient getUnsubscribedClient()
	{
		return _unsubscribedClient;
	}

	public ClientUnsubscribeArgs(String channel, SubscribedClient unsubscribedClient)
	{
		_channel = channel;
		_unsubscribedClient = unsubscribedClient;
	}
}
