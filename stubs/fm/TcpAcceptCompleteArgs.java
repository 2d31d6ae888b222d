// Stand-in for the outside fm core library: the end of a TCP accept, after success or failure.
package fm;

public class TcpAcceptCompleteArgs extends Dynamic
{
	private Object _state;

	public TcpAcceptCompleteArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}
}
