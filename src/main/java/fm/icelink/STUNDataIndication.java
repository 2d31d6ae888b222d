/*
 * Data indication; new ones get a random transaction id, parsed ones the received id.
 */
package fm.icelink;

public class STUNDataIndication extends STUNMessage
{
	public STUNDataIndication()
	{
		this(STUN.createTransactionId());
	}

	STUNDataIndication(byte[] transactionId)
	{
		super(DataMethod, STUNMessageType.Indication, transactionId);
	}
}
