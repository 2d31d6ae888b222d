package fm.icelink;

import fm.Dynamic;

/**
 * A local offer or answer that a signal provider is to send to a peer.
 */
public class SendOfferAnswerArgs extends Dynamic
{
	private String _peerId;
	private OfferAnswer _offerAnswer;

	public SendOfferAnswerArgs(String peerId, OfferAnswer offerAnswer)
	{
		setPeerId(peerId);
		setOfferAnswer(offerAnswer);
	}

	public String getPeerId() { return _peerId; }
	public void setPeerId(String value) { _peerId = value; }

	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
