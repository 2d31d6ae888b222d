/*
 * Holds what is reported when a server bind completes: the host candidate, the server address and
 * that address's index.
 */
package fm.icelink;

class ICEServerBindCompleteArgs extends fm.icelink.BaseMediaStreamOutputArgs
{
	private ICEUdpHostCandidate _hostCandidate;
	public ICEUdpHostCandidate getHostCandidate()
	{
		return _hostCandidate;
	}

	private TransportAddress _serverAddress;
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}

	private int _serverAddressIndex;
	public int getServerAddressIndex()
	{
		return _serverAddressIndex;
	}

    public ICEServerBindCompleteArgs()
	{
	}

	/**
	 * The setters are package-private, so only code in fm.icelink fills these values; until then
	 * the getters return null or 0.
	 */
	void setHostCandidate(ICEUdpHostCandidate value)
	{
        _hostCandidate = value;
	}

	void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}

	void setServerAddressIndex(int value)
	{
		_serverAddressIndex = value;
	}
}
