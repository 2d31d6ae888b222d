// Stand-in for the outside fm core library: bytes received on a TCP connection.
package fm;

public class TcpReceiveSuccessArgs extends Dynamic
{
	private byte[] _buffer;
	private Object _state;

	public TcpReceiveSuccessArgs(byte[] buffer, Object state)
	{
		_buffer = buffer;
		_state = state;
	}

	public byte[] getBuffer()
	{
		return _buffer;
	}

	public Object getState()
	{
		return _state;
	}
}
