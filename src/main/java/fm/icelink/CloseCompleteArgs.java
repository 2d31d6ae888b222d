/*
 * Reported when a link finishes closing, with the reason the close was requested for and any
 * exception.
 */
package fm.icelink;

public class CloseCompleteArgs extends LinkArgs
{
	private String _reason;
	private Exception _exception;

	public String getReason() { return _reason; }
	public void setReason(String value) { _reason = value; }

	/**
	 * Null when the link closed cleanly.
	 */
	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }
}
