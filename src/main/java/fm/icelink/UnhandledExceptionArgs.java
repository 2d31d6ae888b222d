package fm.icelink;

public class UnhandledExceptionArgs
{
	private Exception _exception;
	private boolean _handled;

	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }

	/**
	 * Set by a handler that dealt with the exception, so it is not thrown on.
	 */
	public boolean getHandled() { return _handled; }
	public void setHandled(boolean value) { _handled = value; }
}
