/*
 * Reads the nonce and realm from the response this exception holds; both are null when no response
 * is attached.
 */
package fm.icelink;

/**
 * Error 401 (Unauthorized).
 */
public class STUNUnauthorizedException extends STUNException
{
	public STUNUnauthorizedException()
	{
		super("Unauthorized.");
	}

	public STUNNonceAttribute getNonce()
	{
		return (getResponse() == null) ? null : getResponse().getNonce();
	}

	public STUNRealmAttribute getRealm()
	{
		return (getResponse() == null) ? null : getResponse().getRealm();
	}
}
