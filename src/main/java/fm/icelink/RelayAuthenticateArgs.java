package fm.icelink;

/**
 * Handed to the relay-authenticate callback: who asks, in which realm, for what.
 */
public class RelayAuthenticateArgs extends fm.Dynamic
{
	private String _username;

	private String _realm;

	private RelayOperation _operation;

	public String getUsername()
	{
		return _username;
	}

	public String getRealm()
	{
		return _realm;
	}

	public RelayOperation getOperation()
	{
		return _operation;
	}

	RelayAuthenticateArgs(String username, String realm, RelayOperation operation)
	{
		_username = username;
		_realm = realm;
		_operation = operation;
	}
}
