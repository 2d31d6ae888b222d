package fm.icelink;

/**
 * Error 300 (Try Alternate).
 */
public class STUNTryAlternateException extends STUNException
{
	public STUNTryAlternateException()
	{
		super("Try Alternate.");
	}

	/**
	 * The server to try instead, from the response's ALTERNATE-SERVER.
	 */
	public STUNAlternateServerAttribute getAlternateServer()
	{
		return (getResponse() == null) ? null : getResponse().getAlternateServer();
	}
}
