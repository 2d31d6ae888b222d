// Stand-in for the outside fm core library: the result of a TCP connect that succeeded.
package fm;

public class TcpConnectSuccessArgs extends Dynamic
{
	private Object _state;

	public TcpConnectSuccessArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}
}
