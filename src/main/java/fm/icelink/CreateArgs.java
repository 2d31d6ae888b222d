/*
 * Collects the three callbacks for creating an offer or answer, each stored as given and possibly
 * null: success receives the created OfferAnswer, failure receives the exception, and complete
 * receives plain LinkArgs.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * The arguments of creating an offer or answer.
 */
public class CreateArgs extends Dynamic
{
	/**
	 * Each slot holds one action, and a setter replaces any earlier value.
	 */
	private SingleAction<CreateSuccessArgs> _onSuccess;
	private SingleAction<CreateFailureArgs> _onFailure;
	private SingleAction<CreateCompleteArgs> _onComplete;

	public SingleAction<CreateSuccessArgs> getOnSuccess() { return _onSuccess; }
	public void setOnSuccess(SingleAction<CreateSuccessArgs> value) { _onSuccess = value; }

	public SingleAction<CreateFailureArgs> getOnFailure() { return _onFailure; }
	public void setOnFailure(SingleAction<CreateFailureArgs> value) { _onFailure = value; }

	public SingleAction<CreateCompleteArgs> getOnComplete() { return _onComplete; }
	public void setOnComplete(SingleAction<CreateCompleteArgs> value) { _onComplete = value; }
}
