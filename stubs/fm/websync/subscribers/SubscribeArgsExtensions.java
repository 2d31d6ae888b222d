// Stand-in for the messaging library's subscriber extensions of SubscribeArgs: handlers for other
// clients joining and leaving the channel, kept as dynamic values of the arguments.
package fm.websync.subscribers;

import fm.SingleAction;
import fm.websync.SubscribeArgs;

public class SubscribeArgsExtensions
{
	private static final String _onClientSubscribeKey = "fm.websync.subscribers.onClientSubscribe";
	private static final String _onClientUnsubscribeKey = "fm.websync.subscribers.onClientUnsubscribe";

	@SuppressWarnings("unchecked")
	public static SingleAction<ClientSubscribeArgs> getOnClientSubscribe(SubscribeArgs args)
	{
		return (SingleAction<ClientSubscribeArgs>)args.getDynamicValue(_onClientSubscribeKey);
	}

	@SuppressWarnings("unchecked")
	public static SingleAction<ClientUnsubscribeArgs> getOnClientUnsubscribe(SubscribeArgs args)
	{
		return (SingleAction<ClientUnsubscribeArgs>)args.getDynamicValue(_onClientUnsubscribeKey);
	}

	public static void setOnClientSubscribe(SubscribeArgs args, SingleAction<ClientSubscribeArgs> value)
	{
		args.setDynamicValue(_onClientSubscribeKey, value);
	}

	public static void setOnClientUnsubscribe(SubscribeArgs args, SingleAction<ClientUnsubscribeArgs> value)
	{
		args.setDynamicValue(_onClientUnsubscribeKey, value);
	}
}
