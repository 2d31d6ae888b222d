// Stand-in for the outside fm core library: a connection accepted on a listening TCP socket.
package fm;

public class TcpAcceptSuccessArgs extends Dynamic
{
	private TcpSocket _acceptSocket;
	private Object _state;

	public TcpAcceptSuccessArgs(TcpSocket acceptSocket, Object state)
	{
		_acceptSocket = acceptSocket;
		_state = state;
	}

	public TcpSocket getAcceptSocket()
	{
		return _acceptSocket;
	}

	public Object getState()
	{
		return _state;
	}
}
