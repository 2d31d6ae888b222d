/*
 * Holds the server address and port fixed at construction, an IPv6 flag, a timeout, and success
 * and failure callbacks that are set afterwards. Address and port have no setters, so checking a
 * different server takes a new instance.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * Arguments for a STUN binding check against a server, with the callbacks that get its outcome.
 */
public class CheckServerArgs extends fm.Dynamic
{
	private String _serverIPAddress;

	private int _serverPort;

	/**
	 * False unless set.
	 */
	private boolean _ipv6;

	/**
	 * 5000 ms, which is five seconds, unless setTimeout changes it.
	 */
	private int _timeout = 5000;

	private SingleAction<CheckServerSuccessArgs> _onSuccess;

	private SingleAction<CheckServerFailureArgs> _onFailure;

	public String getServerIPAddress()
	{
		return _serverIPAddress;
	}

	public int getServerPort()
	{
		return _serverPort;
	}

	public boolean getIpv6()
	{
		return _ipv6;
	}

	public void setIpv6(boolean value)
	{
		_ipv6 = value;
	}

	/**
	 * In milliseconds.
	 */
	public int getTimeout()
	{
		return _timeout;
	}

	public void setTimeout(int value)
	{
		_timeout = value;
	}

	public SingleAction<CheckServerSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<CheckServerSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<CheckServerFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<CheckServerFailureArgs> value)
	{
		_onFailure = value;
	}

	public CheckServerArgs(String serverIPAddress, int serverPort)
	{
		_serverIPAddress = serverIPAddress;
		_serverPort = serverPort;
	}
}
