package fm.icelink;

/**
 * A STUN error. The kinds with an error code (RFC 5389, RFC 5766, RFC 6062) are thrown by the
 * server, which answers with that code, and made from the error responses a client receives.
 */
public class STUNException extends Exception
{
	private static final int[] _codes = new int[] { 300, 400, 401, 437, 438, 441, 442, 446, 447, 500 };

	private STUNMessage _response;

	public STUNException(String message)
	{
		super(message);
	}

	/**
	 * The error response this exception was made from, or null.
	 */
	STUNMessage getResponse()
	{
		return _response;
	}

	/**
	 * The error code of a kind of STUNException, or 0 for any other exception.
	 */
	public static int getCode(Class<?> exceptionClass)
	{
		for (int code : _codes)
		{
			if (createException(code, null).getClass() == exceptionClass)
			{
				return code;
			}
		}
		return 0;
	}

	/**
	 * The kind of STUNException for an error response's code, or null for a code without one.
	 */
	public static STUNException createException(int code, STUNMessage response)
	{
		STUNException exception;
		switch (code)
		{
			case 300:
				exception = new STUNTryAlternateException();
				break;
			case 400:
				exception = new STUNBadRequestException();
				break;
			case 401:
				exception = new STUNUnauthorizedException();
				break;
			case 437:
				exception = new STUNAllocationMismatchException();
				break;
			case 438:
				exception = new STUNStaleNonceException();
				break;
			case 441:
				exception = new STUNWrongCredentialsException();
				break;
			case 442:
				exception = new STUNUnsupportedTransportProtocolException();
				break;
			case 446:
				exception = new STUNConnectionAlreadyExistsException();
				break;
			case 447:
				exception = new STUNConnectionTimeoutOrFailureException();
				break;
			case 500:
				exception = new STUNServerErrorException();
				break;
			default:
				return null;
		}
		exception._response = response;
		return exception;
	}
}
