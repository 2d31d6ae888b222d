package fm.icelink;

/**
 * The request of a TCP connection-bind request and, once processed, its response (null before).
 */
public class ConnectionBindInfo
{
	private STUNMessage _request;

	private STUNMessage _response;

	public STUNMessage getRequest()
	{
		return _request;
	}

	public STUNMessage getResponse()
	{
		return _response;
	}

	ConnectionBindInfo(STUNMessage request)
	{
		this(request, null);
	}

	ConnectionBindInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}
}
