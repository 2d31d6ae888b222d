/*
 * Carries what the onComplete callback of ICEServerAllocateArgs receives: the host candidate,
 * server address and its index, and the credentials, with no result candidates or exception. It
 * extends BaseMediaStreamOutputArgs rather than fm.Dynamic, unlike the allocate args.
 */
package fm.icelink;

class ICEServerAllocateCompleteArgs extends BaseMediaStreamOutputArgs
{
	private ICEUdpHostCandidate _hostCandidate;
	public ICEUdpHostCandidate getHostCandidate()
	{
		return _hostCandidate;
	}
	void setHostCandidate(ICEUdpHostCandidate value)
	{
		_hostCandidate = value;
	}

	private String _password;
	public String getPassword()
	{
		return _password;
	}
	void setPassword(String value)
	{
		_password = value;
	}

	private String _realm;
	public String getRealm()
	{
		return _realm;
	}
	void setRealm(String value)
	{
		_realm = value;
	}

	private TransportAddress _serverAddress;
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
	void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}

	/**
	 * An index into whatever server list the caller keeps, so a handler can tell servers apart.
	 */
	private int _serverAddressIndex;
	public int getServerAddressIndex()
	{
		return _serverAddressIndex;
	}
	void setServerAddressIndex(int value)
	{
		_serverAddressIndex = value;
	}

	private String _username;
	public String getUsername()
	{
		return _username;
	}
	void setUsername(String value)
	{
		_username = value;
	}
}
