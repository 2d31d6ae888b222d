/*
 * Describes a link going down: an exception, a text reason and a dead-stream flag. Each is a plain
 * field that stays null or false unless set.
 */
package fm.icelink;

public class LinkDownArgs extends LinkArgs
{
	private Exception _exception;
	private String _reason;
	private boolean _deadStreamDetected;

	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }

	public String getReason() { return _reason; }
	public void setReason(String value) { _reason = value; }

	public boolean getDeadStreamDetected() { return _deadStreamDetected; }
	public void setDeadStreamDetected(boolean value) { _deadStreamDetected = value; }
}
