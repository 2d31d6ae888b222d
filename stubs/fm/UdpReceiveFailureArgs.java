// Stand-in for the outside fm core library: the result of a UDP receive that failed.
package fm;

public class UdpReceiveFailureArgs extends Dynamic
{
	private Exception _exception;
	private Object _state;

	public UdpReceiveFailureArgs(Exception exception, Object state)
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
