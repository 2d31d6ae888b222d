// Stand-in for the outside fm core library: the end of a UDP receive, after success or failure.
package fm;

public class UdpReceiveCompleteArgs extends Dynamic
{
	private Object _state;

	public UdpReceiveCompleteArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}
}
