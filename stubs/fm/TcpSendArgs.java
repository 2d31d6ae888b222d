// Stand-in for the outside fm core library: the arguments of an asynchronous TCP send.
package fm;

public class TcpSendArgs extends Dynamic
{
	private byte[] _buffer;
	private Object _state;
	private SingleAction<TcpSendSuccessArgs> _onSuccess;
	private SingleAction<TcpSendFailureArgs> _onFailure;

	public TcpSendArgs(byte[] buffer, Object state)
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

	public SingleAction<TcpSendSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<TcpSendSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<TcpSendFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<TcpSendFailureArgs> value)
	{
		_onFailure = value;
	}
}
