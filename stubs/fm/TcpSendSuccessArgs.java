// Stand-in for the outside fm core library: the result of a TCP send that succeeded.
package fm;

public class TcpSendSuccessArgs extends Dynamic
{
	private Object _state;

	public TcpSendSuccessArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}
}
