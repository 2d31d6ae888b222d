// Stand-in for the outside fm core library: the arguments of an asynchronous UDP receive.
package fm;

public class UdpReceiveArgs extends Dynamic
{
	private Object _state;
	private SingleAction<UdpReceiveSuccessArgs> _onSuccess;
	private SingleAction<UdpReceiveFailureArgs> _onFailure;
	private SingleAction<UdpReceiveCompleteArgs> _onComplete;

	public UdpReceiveArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}

	public SingleAction<UdpReceiveSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<UdpReceiveSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<UdpReceiveFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<UdpReceiveFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<UdpReceiveCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<UdpReceiveCompleteArgs> value)
	{
		_onComplete = value;
	}
}
