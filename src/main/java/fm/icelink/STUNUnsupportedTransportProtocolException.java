/*
 * Carries only a fixed message; it reads nothing from the error response.
 */
package fm.icelink;

/**
 * Error 442 (Unsupported Transport Protocol).
 */
public class STUNUnsupportedTransportProtocolException extends STUNException
{
	public STUNUnsupportedTransportProtocolException()
	{
		super("Unsupported Transport Protocol.");
	}
}
