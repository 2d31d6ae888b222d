/*
 * Holds one Exception, null until the package-private setter assigns it.
 */
package fm.icelink;

class ICECreateFailureArgs extends fm.Dynamic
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
}
