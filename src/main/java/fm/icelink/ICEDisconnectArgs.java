/*
 * Holds a disconnect reason, set by the constructor, and an optional completion callback that
 * takes ICEDisconnectCompleteArgs; the callback stays null unless set.
 */
package fm.icelink;

class ICEDisconnectArgs extends fm.Dynamic
{
	private fm.SingleAction<ICEDisconnectCompleteArgs> _onComplete;
	public fm.SingleAction<ICEDisconnectCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}
	public void setOnComplete(fm.SingleAction<ICEDisconnectCompleteArgs> value)
	{
		_onComplete = value;
	}

	private String _reason;
	public String getReason()
	{
		return _reason;
	}
	public void setReason(String value)
	{
		_reason = value;
	}

	public ICEDisconnectArgs(String reason)
	{
		setReason(reason);
	}
}
