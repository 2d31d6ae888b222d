package fm.icelink;

/**
 * The request of a create-permission request and, once processed, its response (null before).
 */
public class CreatePermissionInfo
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

	CreatePermissionInfo(STUNMessage request)
	{
		this(request, null);
	}

	CreatePermissionInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}
}
