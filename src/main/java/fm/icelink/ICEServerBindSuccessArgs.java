/*
 * Holds what is reported when a server bind succeeds: the host candidate, the server address and
 * its index, and a server reflexive candidate.
 */
package fm.icelink;

class ICEServerBindSuccessArgs extends fm.icelink.BaseMediaStreamOutputArgs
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

	private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;
	public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate()
	{
		return _serverReflexiveCandidate;
	}

    public ICEServerBindSuccessArgs()
	{
	}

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

	/**
	 * The reflexive candidate is the one field beyond those of the completion args; like the
	 * others it is set only from within fm.icelink and reads as null until set.
	 */
	void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value)
	{
        _serverReflexiveCandidate = value;
	}
}
