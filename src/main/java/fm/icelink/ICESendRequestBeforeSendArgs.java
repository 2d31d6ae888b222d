/*
 * Carries what the onBeforeSend callback of ICESendRequestArgs receives: the request, its address
 * and optional relay, the attempt number and the broker sending it, plus a cancel flag the
 * callback may set.
 */
package fm.icelink;

class ICESendRequestBeforeSendArgs extends fm.Dynamic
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
	 * Starts false; every setter here is public, so a callback can also change the address, relay
	 * or request.
	 */
	private boolean _cancel;
	public boolean getCancel()
	{
		return _cancel;
	}
	public void setCancel(boolean value)
	{
		_cancel = value;
	}

	private ICEMessageBroker _messageBroker;
	public ICEMessageBroker getMessageBroker()
	{
		return _messageBroker;
	}
	public void setMessageBroker(ICEMessageBroker value)
	{
		_messageBroker = value;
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
}
