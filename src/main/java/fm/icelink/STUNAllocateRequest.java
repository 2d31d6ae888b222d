/*
 * Allocate request; new ones get a random transaction id, parsed ones the received id.
 */
package fm.icelink;

public class STUNAllocateRequest extends STUNMessage
{
	public STUNAllocateRequest()
	{
		this(STUN.createTransactionId());
	}

	STUNAllocateRequest(byte[] transactionId)
	{
		super(AllocateMethod, STUNMessageType.Request, transactionId);
	}
}
