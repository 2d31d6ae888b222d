/*
 * A STUNException with a caller-given message; createException never builds it and getCode gives
 * 0.
 */
package fm.icelink;

public class STUNInvalidTransactionIdException extends STUNException
{
	public STUNInvalidTransactionIdException(String message)
	{
		super(message);
	}
}
