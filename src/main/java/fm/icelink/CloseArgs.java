/*
 * Holds the reason text and an optional completion callback for closing a link. The no-argument
 * constructor leaves the reason null; Conference passes reasons such as "Unlinked.".
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * The arguments of closing a link.
 */
public class CloseArgs extends Dynamic
{
	private String _reason;
	private SingleAction<CloseCompleteArgs> _onComplete;

	public CloseArgs()
	{
	}

	public CloseArgs(String reason)
	{
		setReason(reason);
	}

	public String getReason() { return _reason; }
	public void setReason(String value) { _reason = value; }

	public SingleAction<CloseCompleteArgs> getOnComplete() { return _onComplete; }
	public void setOnComplete(SingleAction<CloseCompleteArgs> value) { _onComplete = value; }
}
