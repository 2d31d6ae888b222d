/*
 * Describes one STUN request to send: the message and destination, an optional TURN relay, attempt
 * counters and callbacks for before-send, complete, failure and success.
 * ICEMessageBroker.sendRequest takes it, and ICEUdpRelayedCandidate fills in its server address,
 * seven maximum attempts and a failure handler.
 */
package fm.icelink;

/**
 * Arguments for sending a STUN request. A maximum of zero or less retransmits until a response arrives.
 */
class ICESendRequestArgs extends fm.Dynamic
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

	private int _attempt;
	public int getAttempt()
	{
		return _attempt;
	}
	public void setAttempt(int value)
	{
		_attempt = value;
	}

	/**
	 * ICEUdpRelayedCandidate sets 7 here for each authenticated TURN request it sends.
	 */
	private int _maxAttempts;
	public int getMaxAttempts()
	{
		return _maxAttempts;
	}
	public void setMaxAttempts(int value)
	{
		_maxAttempts = value;
	}

	private fm.SingleAction<ICESendRequestBeforeSendArgs> _onBeforeSend;
	public fm.SingleAction<ICESendRequestBeforeSendArgs> getOnBeforeSend()
	{
		return _onBeforeSend;
	}
	public void setOnBeforeSend(fm.SingleAction<ICESendRequestBeforeSendArgs> value)
	{
		_onBeforeSend = value;
	}

	private fm.SingleAction<ICESendRequestCompleteArgs> _onComplete;
	public fm.SingleAction<ICESendRequestCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}
	public void setOnComplete(fm.SingleAction<ICESendRequestCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * ICEUdpRelayedCandidate's handler reads the failure's exception for a fresh nonce and its
	 * request to rebuild and resend once.
	 */
	private fm.SingleAction<ICESendRequestFailureArgs> _onFailure;
	public fm.SingleAction<ICESendRequestFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	public void setOnFailure(fm.SingleAction<ICESendRequestFailureArgs> value)
	{
		_onFailure = value;
	}

	private fm.SingleAction<ICESendRequestSuccessArgs> _onSuccess;
	public fm.SingleAction<ICESendRequestSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	public void setOnSuccess(fm.SingleAction<ICESendRequestSuccessArgs> value)
	{
		_onSuccess = value;
	}

	private STUNMessage _request;
	public STUNMessage getRequest()
	{
		return _request;
	}
	public void setRequest(STUNMessage value)
	{
		_request = value;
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
	 * Only request and address are set here; the callbacks and turnRelay stay null and both
	 * counters stay 0 until set.
	 */
	public ICESendRequestArgs(STUNMessage request, TransportAddress address)
	{
		setRequest(request);
		setAddress(address);
	}
}
