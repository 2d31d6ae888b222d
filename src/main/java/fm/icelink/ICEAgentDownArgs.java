/*
 * Describes an agent going down, with a reason string and a flag for whether a dead stream was
 * detected; only package code sets either.
 */
package fm.icelink;

class ICEAgentDownArgs extends fm.Dynamic
{
	private boolean _deadStreamDetected;
	public boolean getDeadStreamDetected()
	{
		return _deadStreamDetected;
	}
	void setDeadStreamDetected(boolean value)
	{
		_deadStreamDetected = value;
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
