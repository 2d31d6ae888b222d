/*
 * Connect request; new ones get a random transaction id, parsed ones the received id.
 */
package fm.icelink;

public class STUNConnectRequest extends STUNMessage
{
	public STUNConnectRequest()
	{
		this(STUN.createTransactionId());
	}

	STUNConnectRequest(byte[] transactionId)
	{
		super(ConnectMethod, STUNMessageType.Request, transactionId);
	}
}
