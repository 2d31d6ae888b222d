/*
 * Reports the server, port and timeout of a check, together with the address and port the server
 * reported back. The setters are package-private, so code outside fm.icelink can only read these
 * values; both address pairs describe the same single check.
 */
package fm.icelink;

/**
 * The outcome of a successful server check: the public address the server saw.
 */
public class CheckServerSuccessArgs extends fm.Dynamic
{
	private String _serverIPAddress;

	private int _serverPort;

	private int _timeout;

	public String getServerIPAddress()
	{
		return _serverIPAddress;
	}

	void setServerIPAddress(String value)
	{
		_serverIPAddress = value;
	}

	public int getServerPort()
	{
		return _serverPort;
	}

	void setServerPort(int value)
	{
		_serverPort = value;
	}

	public int getTimeout()
	{
		return _timeout;
	}

	void setTimeout(int value)
	{
		_timeout = value;
	}

	private String _publicIPAddress;

	private int _publicPort;

	public String getPublicIPAddress()
	{
		return _publicIPAddress;
	}

	void setPublicIPAddress(String value)
	{
		_publicIPAddress = value;
	}

	public int getPublicPort()
	{
		return _publicPort;
	}

	void setPublicPort(int value)
	{
		_publicPort = value;
	}
}
