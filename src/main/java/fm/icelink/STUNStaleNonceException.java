/*
 * Reads the nonce and realm from the response this exception holds; both are null when no response
 * is attached.
 */
package fm.icelink;

/**
 * Error 438 (Stale Nonce).
 */
public class STUNStaleNonceException extends STUNException
{
	public STUNStaleNonceException()
	{
		super("Stale Nonce.");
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
