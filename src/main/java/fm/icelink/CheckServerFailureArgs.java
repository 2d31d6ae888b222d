/*
 * Reports which server and port failed, the timeout the check ran with, and the exception behind
 * the failure. Its setters are package-private, so only fm.icelink code fills it.
 */
package fm.icelink;

/**
 * The outcome of a failed server check.
 */
public class CheckServerFailureArgs extends fm.Dynamic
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

	private Exception _exception;

	public Exception getException()
	{
		return _exception;
	}

	void setException(Exception value)
	{
		_exception = value;
	}
}
