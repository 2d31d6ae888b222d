/*
 * Abstract base for signalling transports that carry ICE candidates and SDP offers or answers for
 * one conference. The conference ID is fixed at construction. Subclasses implement start, stop and
 * the two send methods. Incoming messages are passed to raiseCandidate or raiseOfferAnswer, which
 * invoke whatever handlers were combined through the package-private add methods.
 */
package fm.icelink;

import fm.Delegate;
import fm.Dynamic;
import fm.SingleAction;

/**
 * Provides signalling functions.
 */
public abstract class SignalProvider extends Dynamic {
	// Members
	private String _conferenceId;
	/**
	 * Handlers are merged into a single combined action with Delegate.combine, and the matching
	 * remove method takes them out with Delegate.remove.
	 */
	void addReceivedCandidate(SingleAction<ReceiveCandidateArgs> value) {
		_receivedCandidate = Delegate.combine(_receivedCandidate, value); }
	private SingleAction<ReceiveCandidateArgs> _receivedCandidate;
	void addReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> value) {
		_receivedOfferAnswer = Delegate.combine(_receivedOfferAnswer, value); }
	private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswer;
	
	// Properties
	/**
	 * The conference ID.
	 */
	public String getConferenceId() {
		return _conferenceId; }
	private void setConferenceId(String value) {
		_conferenceId = value; }

	// Events
	/**
	 * Removes a handler raised on receipt of ICE candidate.
	 */
	void removeReceivedCandidate(SingleAction<ReceiveCandidateArgs> value) {
		_receivedCandidate = Delegate.remove(_receivedCandidate, value); }

	/**
	 * Removes a handler raised on receipt of SDP offer or answer.
	 */
	void removeReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> value) {
		_receivedOfferAnswer = Delegate.remove(_receivedOfferAnswer, value); }

	// Methods
	public abstract void sendCandidate(SendCandidateArgs sendCandidateArgs) throws Exception;

	/**
	 * The four abstract operations are the transport's whole contract. The base class does not
	 * call any of them.
	 */
	public abstract void sendOfferAnswer(SendOfferAnswerArgs sendOfferAnswerArgs) throws Exception;

	public abstract void start(StartArgs startArgs) throws Exception;

	public abstract void stop(StopArgs stopArgs) throws Exception;

	/**
	 * Raise CandidateEvent event.
	 */
	public void raiseCandidate(ReceiveCandidateArgs receiveCandidateArgs) { SingleAction<ReceiveCandidateArgs> receivedCandidate = _receivedCandidate; if (receivedCandidate != null) { receivedCandidate.invoke(receiveCandidateArgs); } }

	/**
	 * Raise OfferAnswerEvent event.
	 */
	public void raiseOfferAnswer(ReceiveOfferAnswerArgs receiveOfferAnswerArgs) { SingleAction<ReceiveOfferAnswerArgs> receivedOfferAnswer = _receivedOfferAnswer; if (receivedOfferAnswer != null) { receivedOfferAnswer.invoke(receiveOfferAnswerArgs); } }
	

	
	// Constructors
	public SignalProvider(String conferenceId) {
		// The setter is private, so the conference ID cannot change after construction.
		setConferenceId(conferenceId); }
}
