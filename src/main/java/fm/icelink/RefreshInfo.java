package fm.icelink;

/**
 * The request of a refresh request and, once processed, its response (null before).
 */
public class RefreshInfo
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

	RefreshInfo(STUNMessage request)
	{
		this(request, null);
	}

	RefreshInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}
}
