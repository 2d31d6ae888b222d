// Stand-in for the outside fm core library: the arguments of an asynchronous TCP accept.
package fm;

public class TcpAcceptArgs extends Dynamic
{
	private Object _state;
	private SingleAction<TcpAcceptSuccessArgs> _onSuccess;
	private SingleAction<TcpAcceptFailureArgs> _onFailure;
	private SingleAction<TcpAcceptCompleteArgs> _onComplete;

	public TcpAcceptArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}

	public SingleAction<TcpAcceptSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<TcpAcceptSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<TcpAcceptFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<TcpAcceptFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<TcpAcceptCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<TcpAcceptCompleteArgs> value)
	{
		_onComplete = value;
	}
}
