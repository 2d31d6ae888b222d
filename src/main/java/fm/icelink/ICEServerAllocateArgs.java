/*
 * Gathers what a relay allocation needs: server address, host candidate, long-term credentials,
 * the server's index, and callbacks for complete, failure and success. The credentials match the
 * username, realm and password that ICEUdpRelayedCandidate turns into its long-term key.
 */
package fm.icelink;

/**
 * Arguments for allocating a relay for a host candidate on one server address.
 */
class ICEServerAllocateArgs extends fm.Dynamic
{
	private ICEUdpHostCandidate _hostCandidate;
	public ICEUdpHostCandidate getHostCandidate()
	{
		return _hostCandidate;
	}
	public void setHostCandidate(ICEUdpHostCandidate value)
	{
		_hostCandidate = value;
	}

	private fm.SingleAction<ICEServerAllocateCompleteArgs> _onComplete;
	public fm.SingleAction<ICEServerAllocateCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}
	public void setOnComplete(fm.SingleAction<ICEServerAllocateCompleteArgs> value)
	{
		_onComplete = value;
	}

	private fm.SingleAction<ICEServerAllocateFailureArgs> _onFailure;
	public fm.SingleAction<ICEServerAllocateFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	public void setOnFailure(fm.SingleAction<ICEServerAllocateFailureArgs> value)
	{
		_onFailure = value;
	}

	private fm.SingleAction<ICEServerAllocateSuccessArgs> _onSuccess;
	public fm.SingleAction<ICEServerAllocateSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	public void setOnSuccess(fm.SingleAction<ICEServerAllocateSuccessArgs> value)
	{
		_onSuccess = value;
	}

	private String _password;
	public String getPassword()
	{
		return _password;
	}
	public void setPassword(String value)
	{
		_password = value;
	}

	private String _realm;
	public String getRealm()
	{
		return _realm;
	}
	public void setRealm(String value)
	{
		_realm = value;
	}

	private TransportAddress _serverAddress;
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
	public void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}

	/**
	 * The constructor does not set it, so it stays 0 until setServerAddressIndex is called; the
	 * result args carry a field of the same name.
	 */
	private int _serverAddressIndex;
	public int getServerAddressIndex()
	{
		return _serverAddressIndex;
	}
	public void setServerAddressIndex(int value)
	{
		_serverAddressIndex = value;
	}

	private String _username;
	public String getUsername()
	{
		return _username;
	}
	public void setUsername(String value)
	{
		_username = value;
	}

	/**
	 * Server address and host candidate are required, but the credentials are not checked and may
	 * be null.
	 */
	public ICEServerAllocateArgs(TransportAddress serverAddress, ICEUdpHostCandidate hostCandidate, String username, String realm, String password) throws Exception
	{
		// A null is rejected with a plain checked Exception before any field is assigned, so no
		// later code sees it.
		if (serverAddress == null)
		{
			throw new Exception("serverAddress cannot be null.");
		}
		if (hostCandidate == null)
		{
			throw new Exception("hostCandidate cannot be null.");
		}
		// The three callbacks stay null until set.
		setServerAddress(serverAddress);
		setHostCandidate(hostCandidate);
		setUsername(username);
		setRealm(realm);
		setPassword(password);
	}
}
