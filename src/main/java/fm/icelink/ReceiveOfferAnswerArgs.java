package fm.icelink;

import fm.Dynamic;

/**
 * An offer or answer that a signal provider received from a peer.
 */
public class ReceiveOfferAnswerArgs extends Dynamic
{
	private String _peerId;
	private Object _peerState;
	private OfferAnswer _offerAnswer;

	public ReceiveOfferAnswerArgs(String peerId, OfferAnswer offerAnswer)
	{
		setPeerId(peerId);
		setOfferAnswer(offerAnswer);
	}

	public String getPeerId() { return _peerId; }
	public void setPeerId(String value) { _peerId = value; }

	/**
	 * Kept on the link that an offer creates.
	 */
	public Object getPeerState() { return _peerState; }
	public void setPeerState(Object value) { _peerState = value; }

	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
