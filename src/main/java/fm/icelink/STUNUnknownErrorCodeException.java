package fm.icelink;

/**
 * An error response whose code has no kind of STUNException.
 */
public class STUNUnknownErrorCodeException extends STUNException
{
	private int _code;

	public STUNUnknownErrorCodeException(String message, int code)
	{
		super(message);
		_code = code;
	}

	public int getCode()
	{
		return _code;
	}
}
