/*
 * Holds what is reported when a server bind fails: the exception raised, plus the host candidate,
 * the server address and the address index.
 */
package fm.icelink;

class ICEServerBindFailureArgs extends fm.icelink.BaseMediaStreamOutputArgs
{
	private Exception _exception;
	public Exception getException()
	{
		return _exception;
	}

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

    public ICEServerBindFailureArgs()
	{
	}

	/**
	 * Like the other setters this is package-private, so code outside fm.icelink can only read the
	 * failure details; an exception that was never set reads as null.
	 */
	void setException(Exception value)
	{
		_exception = value;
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
}
