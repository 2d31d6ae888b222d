/*
 * Pairs an exception with a reason string; both stay null until set through the package-private
 * setters.
 */
package fm.icelink;

class ICEDisconnectCompleteArgs extends fm.Dynamic
{
	private Exception _exception;
	public Exception getException()
	{
		return _exception;
	}
	void setException(Exception value)
	{
		_exception = value;
	}

	private String _reason;
	public String getReason()
	{
		return _reason;
	}
	void setReason(String value)
	{
		_reason = value;
	}
}
