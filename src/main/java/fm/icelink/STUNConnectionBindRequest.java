/*
 * ConnectionBind request; new ones get a random transaction id, parsed ones the received id.
 */
package fm.icelink;

public class STUNConnectionBindRequest extends STUNMessage
{
	public STUNConnectionBindRequest()
	{
		this(STUN.createTransactionId());
	}

	STUNConnectionBindRequest(byte[] transactionId)
	{
		super(ConnectionBindMethod, STUNMessageType.Request, transactionId);
	}
}
