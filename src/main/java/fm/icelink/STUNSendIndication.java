/*
 * A Send indication; the public constructor gets a new transaction ID from
 * STUN.createTransactionId.
 */
package fm.icelink;

public class STUNSendIndication extends STUNMessage
{
	public STUNSendIndication()
	{
		this(STUN.createTransactionId());
	}

	/**
	 * Lets package code build the indication around a transaction ID it already has.
	 */
	STUNSendIndication(byte[] transactionId)
	{
		super(SendMethod, STUNMessageType.Indication, transactionId);
	}
}
