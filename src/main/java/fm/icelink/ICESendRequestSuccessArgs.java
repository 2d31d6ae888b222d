/*
 * Carries what the onSuccess callback of ICESendRequestArgs receives: the original request fields
 * and the broker, plus the response, a remote address and a discarded-packet count.
 */
package fm.icelink;

class ICESendRequestSuccessArgs extends fm.Dynamic
{
	private TransportAddress _address;
	public TransportAddress getAddress()
	{
		return _address;
	}
	void setAddress(TransportAddress value)
	{
		_address = value;
	}

	private int _attempt;
	public int getAttempt()
	{
		return _attempt;
	}
	void setAttempt(int value)
	{
		_attempt = value;
	}

	/**
	 * ICEUdpHostCandidate's raise methods take a count of the same name alongside received
	 * requests and data.
	 */
	private int _discardedPacketCount;
	public int getDiscardedPacketCount()
	{
		return _discardedPacketCount;
	}
	void setDiscardedPacketCount(int value)
	{
		_discardedPacketCount = value;
	}

	private ICEMessageBroker _messageBroker;
	public ICEMessageBroker getMessageBroker()
	{
		return _messageBroker;
	}
	void setMessageBroker(ICEMessageBroker value)
	{
		_messageBroker = value;
	}

	private int _maxAttempts;
	public int getMaxAttempts()
	{
		return _maxAttempts;
	}
	void setMaxAttempts(int value)
	{
		_maxAttempts = value;
	}

	/**
	 * Kept apart from address, the request's destination, so the two can differ.
	 */
	private TransportAddress _remoteAddress;
	public TransportAddress getRemoteAddress()
	{
		return _remoteAddress;
	}
	void setRemoteAddress(TransportAddress value)
	{
		_remoteAddress = value;
	}

	private STUNMessage _request;
	public STUNMessage getRequest()
	{
		return _request;
	}
	void setRequest(STUNMessage value)
	{
		_request = value;
	}

	/**
	 * The response sits beside the request it answers, so a handler can read both without keeping
	 * its own state.
	 */
	private STUNMessage _response;
	public STUNMessage getResponse()
	{
		return _response;
	}
	void setResponse(STUNMessage value)
	{
		_response = value;
	}

	private TransportAddress _turnRelay;
	public TransportAddress getTurnRelay()
	{
		return _turnRelay;
	}
	void setTurnRelay(TransportAddress value)
	{
		_turnRelay = value;
	}
}
