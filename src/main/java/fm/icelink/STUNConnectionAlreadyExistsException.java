/*
 * Error 446 kind; STUNException.createException builds it for that code.
 */
package fm.icelink;

/**
 * Error 446 (Connection Already Exists).
 */
public class STUNConnectionAlreadyExistsException extends STUNException
{
	public STUNConnectionAlreadyExistsException()
	{
		super("Connection Already Exists.");
	}
}
