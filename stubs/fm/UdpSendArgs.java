// Stand-in for the outside fm core library: the arguments of an asynchronous UDP send.
package fm;

public class UdpSendArgs extends Dynamic
{
	private byte[] _buffer;
	private String _remoteIPAddress;
	private int _remotePort;
	private Object _state;
	private SingleAction<UdpSendSuccessArgs> _onSuccess;
	private SingleAction<UdpSendFailureArgs> _onFailure;

	public UdpSendArgs(byte[] buffer, String remoteIPAddress, int remotePort, Object state)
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

	public SingleAction<UdpSendSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<UdpSendSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<UdpSendFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<UdpSendFailureArgs> value)
	{
		_onFailure = value;
	}
}
