/*
 * Error 400 kind; STUNException.createException builds it for that code.
 */
package fm.icelink;

/**
 * Error 400 (Bad Request).
 */
public class STUNBadRequestException extends STUNException
{
	public STUNBadRequestException()
	{
		super("Bad Request.");
	}
}
