// Stand-in for the outside fm core library: the result of a TCP receive that failed.
package fm;

public class TcpReceiveFailureArgs extends Dynamic
{
	private Exception _exception;
	private Object _state;

	public TcpReceiveFailureArgs(Exception exception, Object state)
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
