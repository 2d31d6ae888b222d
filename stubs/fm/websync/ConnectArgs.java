// Stand-in for the messaging library's connect arguments.
package fm.websync;

import fm.Dynamic;
import fm.SingleAction;

public class ConnectArgs extends Dynamic
{
	private SingleAction<ConnectFailureArgs> _onFailure;
	public SingleAction<ConnectFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	private SingleAction<StreamFailureArgs> _onStreamFailure;
	public SingleAction<StreamFailureArgs> getOnStreamFailure()
	{
		return _onStreamFailure;
	}

	private SingleAction<ConnectSuccessArgs> _onSuccess;
	public SingleAction<ConnectSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	private RetryBackoffCallback _retryBackoff;
	public RetryBackoffCallback getRetryBackoff()
	{
		return _retryBackoff;
	}

	public void setOnFailure(SingleAction<ConnectFailureArgs> value)
	{
		_onFailure = value;
	}

	public void setOnStreamFailure(SingleAction<StreamFailureArgs> value)
	{
		_onStreamFailure = value;
	}

	public void setOnSuccess(SingleAction<ConnectSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public void setRetryBackoff(RetryBackoffCallback value)
	{
		_retryBackoff = value;
	}
}
