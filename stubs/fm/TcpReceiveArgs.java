// Stand-in for the outside fm core library: the arguments of an asynchronous TCP receive.
package fm;

public class TcpReceiveArgs extends Dynamic
{
	private Object _state;
	private SingleAction<TcpReceiveSuccessArgs> _onSuccess;
	private SingleAction<TcpReceiveFailureArgs> _onFailure;
	private SingleAction<TcpReceiveCompleteArgs> _onComplete;

	public TcpReceiveArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}

	public SingleAction<TcpReceiveSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<TcpReceiveSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<TcpReceiveFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<TcpReceiveFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<TcpReceiveCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<TcpReceiveCompleteArgs> value)
	{
		_onComplete = value;
	}
}
