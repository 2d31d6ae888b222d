// Stand-in for the messaging library's subscribe arguments: one channel and its handlers.
package fm.websync;

import fm.Dynamic;
import fm.SingleAction;

public class SubscribeArgs extends Dynamic
{
	private String _channel;
	public String getChannel()
	{
		return _channel;
	}

	private SingleAction<SubscribeFailureArgs> _onFailure;
	public SingleAction<SubscribeFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	private SingleAction<SubscribeReceiveArgs> _onReceive;
	public SingleAction<SubscribeReceiveArgs> getOnReceive()
	{
		return _onReceive;
	}

	private SingleAction<SubscribeSuccessArgs> _onSuccess;
	public SingleAction<SubscribeSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	/**
	 * Takes one channel only; the library's subscribe arguments can also be built from an array of
	 * channels.
	 */
	public SubscribeArgs(String channel)
	{
		_channel = channel;
	}

	public void setOnFailure(SingleAction<SubscribeFailureArgs> value)
	{
		_onFailure = value;
	}

	public void setOnReceive(SingleAction<SubscribeReceiveArgs> value)
	{
		_onReceive = value;
	}

	public void setOnSuccess(SingleAction<SubscribeSuccessArgs> value)
	{
		_onSuccess = value;
	}
}
