/*
 * Describes one STUN response to send: the message, its destination, an optional TURN relay and
 * callbacks for complete, failure and success. ICEMessageBroker.sendResponse and
 * ICEUdpHostCandidate.raiseSendResponse both take it. Unlike request sending, it has no attempt
 * counters and no before-send hook.
 */
package fm.icelink;

class ICESendResponseArgs extends fm.Dynamic
{
	private TransportAddress _address;
	public TransportAddress getAddress()
	{
		return _address;
	}
	public void setAddress(TransportAddress value)
	{
		_address = value;
	}

	private fm.SingleAction<ICESendResponseCompleteArgs> _onComplete;
	public fm.SingleAction<ICESendResponseCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}
	public void setOnComplete(fm.SingleAction<ICESendResponseCompleteArgs> value)
	{
		_onComplete = value;
	}

	private fm.SingleAction<ICESendResponseFailureArgs> _onFailure;
	public fm.SingleAction<ICESendResponseFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	public void setOnFailure(fm.SingleAction<ICESendResponseFailureArgs> value)
	{
		_onFailure = value;
	}

	private fm.SingleAction<ICESendResponseSuccessArgs> _onSuccess;
	public fm.SingleAction<ICESendResponseSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	public void setOnSuccess(fm.SingleAction<ICESendResponseSuccessArgs> value)
	{
		_onSuccess = value;
	}

	private STUNMessage _response;
	public STUNMessage getResponse()
	{
		return _response;
	}
	public void setResponse(STUNMessage value)
	{
		_response = value;
	}

	private TransportAddress _turnRelay;
	public TransportAddress getTurnRelay()
	{
		return _turnRelay;
	}
	public void setTurnRelay(TransportAddress value)
	{
		_turnRelay = value;
	}

	/**
	 * Sets only response and address; the callbacks and turnRelay stay null until set, so a caller
	 * that wants to hear the outcome assigns them before handing the args on.
	 */
	public ICESendResponseArgs(STUNMessage response, TransportAddress address)
	{
		setResponse(response);
		setAddress(address);
	}
}
