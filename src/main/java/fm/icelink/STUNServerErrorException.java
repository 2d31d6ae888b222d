/*
 * Carries only a fixed message and reads nothing from the response.
 */
package fm.icelink;

/**
 * Error 500 (Server Error).
 */
public class STUNServerErrorException extends STUNException
{
	public STUNServerErrorException()
	{
		super("Server Error.");
	}
}
