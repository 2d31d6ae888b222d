/*
 * Carries what the onComplete callback of ICESendRequestArgs receives: the request with its
 * address, optional relay, attempt and maximum attempts, and the broker. It holds no response or
 * exception; those live only in the success and failure args.
 */
package fm.icelink;

class ICESendRequestCompleteArgs extends fm.Dynamic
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

	private STUNMessage _request;
	public STUNMessage getRequest()
	{
		return _request;
	}
	void setRequest(STUNMessage value)
	{
		_request = value;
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
