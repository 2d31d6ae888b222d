package fm.icelink;

/**
 * The request of a TCP connect request and, once processed, its response (null before).
 */
public class ConnectInfo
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

	ConnectInfo(STUNMessage request)
	{
		this(request, null);
	}

	ConnectInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}
}
