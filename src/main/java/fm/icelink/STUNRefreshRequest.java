/*
 * A Refresh request; the public constructor gets a new transaction ID from
 * STUN.createTransactionId.
 */
package fm.icelink;

public class STUNRefreshRequest extends STUNMessage
{
	public STUNRefreshRequest()
	{
		this(STUN.createTransactionId());
	}

	/**
	 * Lets package code build the request around a transaction ID it already has.
	 */
	STUNRefreshRequest(byte[] transactionId)
	{
		super(RefreshMethod, STUNMessageType.Request, transactionId);
	}
}
