/*
 * Carries the peer's offer or answer for a link to accept, along with optional callbacks for
 * success, failure and completion. The constructor sets only the offer or answer, so every
 * callback starts out null until its setter is called. Each getter returns exactly what its setter
 * last stored.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * The arguments of accepting a peer's offer or answer.
 */
public class AcceptArgs extends Dynamic
{
	private OfferAnswer _offerAnswer;
	private SingleAction<AcceptSuccessArgs> _onSuccess;
	private SingleAction<AcceptFailureArgs> _onFailure;
	private SingleAction<AcceptCompleteArgs> _onComplete;

	public AcceptArgs(OfferAnswer offerAnswer)
	{
		setOfferAnswer(offerAnswer);
	}

	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }

	public SingleAction<AcceptSuccessArgs> getOnSuccess() { return _onSuccess; }
	public void setOnSuccess(SingleAction<AcceptSuccessArgs> value) { _onSuccess = value; }

	public SingleAction<AcceptFailureArgs> getOnFailure() { return _onFailure; }
	public void setOnFailure(SingleAction<AcceptFailureArgs> value) { _onFailure = value; }

	public SingleAction<AcceptCompleteArgs> getOnComplete() { return _onComplete; }
	public void setOnComplete(SingleAction<AcceptCompleteArgs> value) { _onComplete = value; }
}
