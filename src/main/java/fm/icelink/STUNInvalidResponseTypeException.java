/*
 * A STUNException with a caller-given message; createException never builds it and getCode gives
 * 0.
 */
package fm.icelink;

public class STUNInvalidResponseTypeException extends STUNException
{
	public STUNInvalidResponseTypeException(String message)
	{
		super(message);
	}
}
