/*
 * Carries an offer or answer into an accept operation, along with three callbacks: complete,
 * failure and success. Each callback takes its own argument class; failure receives the exception
 * and success receives the media streams. The constructor sets only the offer or answer, so each
 * callback stays null until it is set.
 */
package fm.icelink;

class ICEAcceptArgs extends fm.Dynamic
{
	private OfferAnswer _offerAnswer;
	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}
	public void setOfferAnswer(OfferAnswer value)
	{
		_offerAnswer = value;
	}

	private fm.SingleAction<ICEAcceptCompleteArgs> _onComplete;
	public fm.SingleAction<ICEAcceptCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}
	public void setOnComplete(fm.SingleAction<ICEAcceptCompleteArgs> value)
	{
		_onComplete = value;
	}

	private fm.SingleAction<ICEAcceptFailureArgs> _onFailure;
	public fm.SingleAction<ICEAcceptFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	public void setOnFailure(fm.SingleAction<ICEAcceptFailureArgs> value)
	{
		_onFailure = value;
	}

	private fm.SingleAction<ICEAcceptSuccessArgs> _onSuccess;
	public fm.SingleAction<ICEAcceptSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	public void setOnSuccess(fm.SingleAction<ICEAcceptSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public ICEAcceptArgs(OfferAnswer offerAnswer)
	{
		setOfferAnswer(offerAnswer);
	}
}
