/*
 * Argument to the failure callback of offer or answer creation, carrying the exception.
 */
package fm.icelink;

public class CreateFailureArgs extends LinkArgs
{
	private Exception _exception;

	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }
}
