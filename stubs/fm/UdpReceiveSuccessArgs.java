// Stand-in for the outside fm core library: a datagram received on a UDP socket.
package fm;

public class UdpReceiveSuccessArgs extends Dynamic
{
	private byte[] _buffer;
	private String _remoteIPAddress;
	private int _remotePort;
	private Object _state;
	private int _discardedPacketCount;

	public UdpReceiveSuccessArgs(byte[] buffer, String remoteIPAddress, int remotePort, Object state)
	{
		_buffer = buffer;
		_remoteIPAddress = remoteIPAddress;
		_remotePort = remotePort;
		_state = state;
	}

	public byte[] getBuffer()
	{
		return _buffer;
	}

	public String getRemoteIPAddress()
	{
		return _remoteIPAddress;
	}

	public int getRemotePort()
	{
		return _remotePort;
	}

	public Object getState()
	{
		return _state;
	}

	// The datagrams dropped from a full receive queue since the last one handed out.
	public int getDiscardedPacketCount()
	{
		return _discardedPacketCount;
	}

	public void setDiscardedPacketCount(int value)
	{
		_discardedPacketCount = value;
	}
}
