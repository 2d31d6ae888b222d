/*
 * Carries the inputs for one bind of a UDP host candidate against a server: the server address,
 * its index, and three actions for completion, failure and success, which the caller sets after
 * construction.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEServerBindArgs extends Dynamic
{
	private ICEUdpHostCandidate _hostCandidate;
	public ICEUdpHostCandidate getHostCandidate()
	{
		return _hostCandidate;
	}

	private SingleAction<ICEServerBindCompleteArgs> _onComplete;
	public SingleAction<ICEServerBindCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	private SingleAction<ICEServerBindFailureArgs> _onFailure;
	public SingleAction<ICEServerBindFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	private SingleAction<ICEServerBindSuccessArgs> _onSuccess;
	public SingleAction<ICEServerBindSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	private TransportAddress _serverAddress;
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}

	/**
	 * Stays 0 until setServerAddressIndex is called, because the constructor never sets it.
	 */
	private int _serverAddressIndex;
	public int getServerAddressIndex()
	{
		return _serverAddressIndex;
	}

	/**
	 * Rejects a null server address or host candidate with a plain Exception, checking the address
	 * first, so a new instance holds both; the public setters below do not repeat these checks.
	 */
	public ICEServerBindArgs(TransportAddress serverAddress, ICEUdpHostCandidate hostCandidate) throws Exception
	{
		if (serverAddress == null)
		{
			throw new Exception("serverAddress cannot be null.");
		}
		if (hostCandidate == null)
		{
			throw new Exception("hostCandidate cannot be null.");
		}

        this.setServerAddress(serverAddress);
        this.setHostCandidate(hostCandidate);
	}

	public void setHostCandidate(ICEUdpHostCandidate value)
	{
        _hostCandidate = value;
	}

	public void setOnComplete(SingleAction<ICEServerBindCompleteArgs> value)
	{
        _onComplete = value;
	}

	public void setOnFailure(SingleAction<ICEServerBindFailureArgs> value)
	{
        _onFailure = value;
	}

	public void setOnSuccess(SingleAction<ICEServerBindSuccessArgs> value)
	{
        _onSuccess = value;
	}

	public void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}

	public void setServerAddressIndex(int value)
	{
		_serverAddressIndex = value;
	}
}
