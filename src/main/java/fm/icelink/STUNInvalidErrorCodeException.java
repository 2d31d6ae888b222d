/*
 * A STUNException with a caller-given message; createException never builds it and getCode gives
 * 0.
 */
package fm.icelink;

public class STUNInvalidErrorCodeException extends STUNException
{
	public STUNInvalidErrorCodeException(String message)
	{
		super(message);
	}
}
