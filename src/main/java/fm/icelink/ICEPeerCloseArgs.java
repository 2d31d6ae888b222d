package fm.icelink;

/**
 * A peer close held back until processing has concluded.
 */
class ICEPeerCloseArgs
{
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
