// Stand-in for the outside fm core library: the result of a TCP accept that failed.
package fm;

public class TcpAcceptFailureArgs extends Dynamic
{
	private Exception _exception;
	private Object _state;

	public TcpAcceptFailureArgs(Exception exception, Object state)
	{
		_exception = exception;
		_state = state;
	}

	public Exception getException()
	{
		return _exception;
	}

	public Object getState()
	{
		return _state;
	}
}
