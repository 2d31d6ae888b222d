// Stand-in for the outside fm core library: the result of a UDP send that succeeded.
package fm;

public class UdpSendSuccessArgs extends Dynamic
{
	private Object _state;

	public UdpSendSuccessArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}
}
