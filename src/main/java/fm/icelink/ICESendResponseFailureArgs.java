/*
 * Carries what the onFailure callback of ICESendResponseArgs receives: the response, its address,
 * optional relay and an exception. No attempt fields appear, matching the response args, which
 * carry none.
 */
package fm.icelink;

class ICESendResponseFailureArgs extends fm.Dynamic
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

	private Exception _exception;
	public Exception getException()
	{
		return _exception;
	}
	void setException(Exception value)
	{
		_exception = value;
	}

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
