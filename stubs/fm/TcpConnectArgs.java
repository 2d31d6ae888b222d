// Stand-in for the outside fm core library: the arguments of an asynchronous TCP connect.
package fm;

public class TcpConnectArgs extends Dynamic
{
	private String _ipAddress;
	private int _port;
	private Object _state;
	private int _timeout;
	private SingleAction<TcpConnectSuccessArgs> _onSuccess;
	private SingleAction<TcpConnectFailureArgs> _onFailure;

	public TcpConnectArgs(String ipAddress, int port, Object state)
	{
		_ipAddress = ipAddress;
		_port = port;
		_state = state;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public int getPort()
	{
		return _port;
	}

	public Object getState()
	{
		return _state;
	}

	public int getTimeout()
	{
		return _timeout;
	}

	public void setTimeout(int value)
	{
		_timeout = value;
	}

	public SingleAction<TcpConnectSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<TcpConnectSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<TcpConnectFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<TcpConnectFailureArgs> value)
	{
		_onFailure = value;
	}
}
