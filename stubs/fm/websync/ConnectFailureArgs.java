// Stand-in for the messaging library's connect failure arguments.
package fm.websync;

import fm.Dynamic;

public class ConnectFailureArgs extends Dynamic
{
	private Exception _exception;
	public Exception getException()
	{
		return _exception;
	}

	public ConnectFailureArgs(Exception exception)
	{
		_exception = exception;
	}
}
