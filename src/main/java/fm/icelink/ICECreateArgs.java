/*
 * Collects the three callbacks for a create operation: complete, failure and success, each typed
 * to its own argument class. Unlike ICEAcceptArgs, it carries no offer or answer and declares no
 * constructor, so each callback stays null until it is set.
 */
package fm.icelink;

class ICECreateArgs extends fm.Dynamic
{
	private fm.SingleAction<ICECreateCompleteArgs> _onComplete;
	public fm.SingleAction<ICECreateCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}
	public void setOnComplete(fm.SingleAction<ICECreateCompleteArgs> value)
	{
		_onComplete = value;
	}

	private fm.SingleAction<ICECreateFailureArgs> _onFailure;
	public fm.SingleAction<ICECreateFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	public void setOnFailure(fm.SingleAction<ICECreateFailureArgs> value)
	{
		_onFailure = value;
	}

	private fm.SingleAction<ICECreateSuccessArgs> _onSuccess;
	public fm.SingleAction<ICECreateSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	public void setOnSuccess(fm.SingleAction<ICECreateSuccessArgs> value)
	{
		_onSuccess = value;
	}
}
