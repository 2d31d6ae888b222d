package fm.icelink;

/**
 * The request of an allocate request and, once processed, its response (null before).
 */
public class AllocateInfo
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

	AllocateInfo(STUNMessage request)
	{
		this(request, null);
	}

	AllocateInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}
}
