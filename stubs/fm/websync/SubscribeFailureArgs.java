// Stand-in for the messaging library's subscribe failure arguments.
package fm.websync;

import fm.Dynamic;

public class SubscribeFailureArgs extends Dynamic
{
	private Exception _exception;
	public Exception getException()
	{
		return _exception;
	}

	public SubscribeFailureArgs(Exception exception)
	{
		_exception = exception;
	}
}
