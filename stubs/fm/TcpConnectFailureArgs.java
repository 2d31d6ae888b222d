// Stand-in for the outside fm core library: the result of a TCP connect that failed or timed out.
package fm;

public class TcpConnectFailureArgs extends Dynamic
{
	private Exception _exception;
	private boolean _timedOut;
	private Object _state;

	public TcpConnectFailureArgs(Exception exception, boolean timedOut, Object state)
	{
		_exception = exception;
		_timedOut = timedOut;
		_state = state;
	}

	public Exception getException()
	{
		return _exception;
	}

	public boolean getTimedOut()
	{
		return _timedOut;
	}

	public Object getState()
	{
		return _state;
	}
}
