// Stand-in for the signalling library's messaging client extensions: a conference joins a channel,
// and its links go to the other clients there, the peer id being the client id. The client that
// joins later offers to those already there; they answer the offer when it arrives.
package fm.icelink.websync;

import fm.Log;
import fm.SingleAction;
import fm.icelink.Conference;
import fm.websync.Client;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeFailureArgs;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;
import fm.websync.UnsubscribeArgs;
import fm.websync.subscribers.ClientUnsubscribeArgs;
import fm.websync.subscribers.SubscribeArgsExtensions;
import fm.websync.subscribers.SubscribeSuccessArgsExtensions;

public class ClientExtensions
{
	private static final String _conferenceKeyPrefix = "fm.icelink.websync.conference:";

	public static void joinConference(Client client, JoinConferenceArgs args)
	{
		final String channel = args.getConferenceChannel();
		final Conference conference = args.getConference();
		final ClientSignalProvider signalProvider = new ClientSignalProvider(client, channel);
		conference.setSignalProvider(signalProvider);
		client.setDynamicValue(_conferenceKeyPrefix + channel, conference);

		SubscribeArgs subscribeArgs = new SubscribeArgs(channel);
		subscribeArgs.setOnSuccess(new SingleAction<SubscribeSuccessArgs>()
		{
			public void invoke(SubscribeSuccessArgs e)
			{
				SubscribedClient[] subscribedClients = SubscribeSuccessArgsExtensions.getSubscribedClients(e).get(channel);
				for (int i = 0; i < subscribedClients.length; i++)
				{
					// Left meanwhile: no new links.
					if (conference.getSignalProvider() != signalProvider)
					{
						return;
					}
					try
					{
						conference.link(subscribedClients[i].getClientId());
					}
					catch (Exception ex)
					{
						Log.error("Could not link to a client on the conference channel.", ex);
					}
				}
			}
		});
		subscribeArgs.setOnFailure(new SingleAction<SubscribeFailureArgs>()
		{
			public void invoke(SubscribeFailureArgs e)
			{
				Log.error("Could not join the conference channel.", e.getException());
			}
		});
		subscribeArgs.setOnReceive(new SingleAction<SubscribeReceiveArgs>()
		{
			public void invoke(SubscribeReceiveArgs e)
			{
				try
				{
					signalProvider.receive(e);
				}
				catch (Exception ex)
				{
					Log.error("Could not read a signalling message.", ex);
				}
			}
		});
		SubscribeArgsExtensions.setOnClientUnsubscribe(subscribeArgs, new SingleAction<ClientUnsubscribeArgs>()
		{
			public void invoke(ClientUnsubscribeArgs e)
			{
				try
				{
					conference.unlink(e.getUnsubscribedClient().getClientId());
				}
				catch (Exception ex)
				{
					Log.error("Could not unlink a client that left the conference channel.", ex);
				}
			}
		});
		client.subscribe(subscribeArgs);
	}

	public static void leaveConference(Client client, LeaveConferenceArgs args) throws Exception
	{
		String channel = args.getConferenceChannel();
		Conference conference = (Conference)client.getDynamicValue(_conferenceKeyPrefix + channel);
		client.unsetDynamicValue(_conferenceKeyPrefix + channel);
		client.unsubscribe(new UnsubscribeArgs(channel));
		if (conference != null)
		{
			conference.setSignalProvider(null);
			conference.unlinkAll();
		}
	}
}
