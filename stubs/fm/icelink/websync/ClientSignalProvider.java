// Stand-in for the signalling library's signal provider over the messaging client: offers, answers
// and candidates are published to the conference channel, addressed to the peer's client id.
package fm.icelink.websync;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import fm.icelink.Candidate;
import fm.icelink.OfferAnswer;
import fm.icelink.ReceiveCandidateArgs;
import fm.icelink.ReceiveOfferAnswerArgs;
import fm.icelink.SendCandidateArgs;
import fm.icelink.SendOfferAnswerArgs;
import fm.icelink.SignalProvider;
import fm.icelink.StartArgs;
import fm.icelink.StopArgs;
import fm.websync.Client;
import fm.websync.PublishArgs;
import fm.websync.SubscribeReceiveArgs;

public class ClientSignalProvider extends SignalProvider
{
	private Client _client;

	public ClientSignalProvider(Client client, String conferenceChannel)
	{
		super(conferenceChannel);
		_client = client;
	}

	public void sendCandidate(SendCandidateArgs sendCandidateArgs) throws Exception
	{
		send(sendCandidateArgs.getPeerId(), "candidate", sendCandidateArgs.getCandidate().toJson());
	}

	public void sendOfferAnswer(SendOfferAnswerArgs sendOfferAnswerArgs) throws Exception
	{
		send(sendOfferAnswerArgs.getPeerId(), "offerAnswer", sendOfferAnswerArgs.getOfferAnswer().toJson());
	}

	// The conference channel's subscription carries the messages: nothing to start or stop here.
	public void start(StartArgs startArgs) throws Exception
	{
	}

	public void stop(StopArgs stopArgs) throws Exception
	{
	}

	@SuppressWarnings("unchecked")
	private void send(String peerId, String type, String dataJson)
	{
		JSONObject message = new JSONObject();
		message.put("to", peerId);
		message.put("type", type);
		message.put("data", dataJson);
		_client.publish(new PublishArgs(getConferenceId(), message.toJSONString()));
	}

	// What another client published to the conference channel; the peer id is the publisher's client id.
	void receive(SubscribeReceiveArgs e) throws Exception
	{
		JSONObject message = (JSONObject)JSONValue.parse(e.getDataJson());
		String to = (String)message.get("to");
		if (to == null || !to.equals(_client.getClientId()))
		{
			return;
		}
		String type = (String)message.get("type");
		String dataJson = (String)message.get("data");
		if (type.equals("offerAnswer"))
		{
			raiseOfferAnswer(new ReceiveOfferAnswerArgs(e.getPublishingClientId(), OfferAnswer.fromJson(dataJson)));
		}
		else if (type.equals("candidate"))
		{
			raiseCandidate(new ReceiveCandidateArgs(e.getPublishingClientId(), Candidate.fromJson(dataJson)));
		}
	}
}
