/*
 * Carries only a fixed message and reads nothing from the response.
 */
package fm.icelink;

/**
 * Error 441 (Wrong Credentials).
 */
public class STUNWrongCredentialsException extends STUNException
{
	public STUNWrongCredentialsException()
	{
		super("Wrong Credentials.");
	}
}
