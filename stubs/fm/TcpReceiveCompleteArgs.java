// Stand-in for the outside fm core library: the end of a TCP receive, after success or failure.
package fm;

public class TcpReceiveCompleteArgs extends Dynamic
{
	private Object _state;

	public TcpReceiveCompleteArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}
}
