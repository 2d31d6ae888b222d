// Stand-in for the messaging library's subscriber extensions of SubscribeSuccessArgs: the clients
// already on each subscribed channel, kept as a dynamic value of the arguments.
package fm.websync.subscribers;

import java.util.HashMap;

import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;

public class SubscribeSuccessArgsExtensions
{
	private static final String _subscribedClientsKey = "fm.websync.subscribers.subscribedClients";

	@SuppressWarnings("unchecked")
	public static HashMap<String, SubscribedClient[]> getSubscribedClients(SubscribeSuccessArgs args)
	{
		return (HashMap<String, SubscribedClient[]>)args.getDynamicValue(_subscribedClientsKey);
	}

	public static void setSubscribedClients(SubscribeSuccessArgs args, HashMap<String, SubscribedClient[]> value)
	{
		args.setDynamicValue(_subscribedClientsKey, value);
	}
}
