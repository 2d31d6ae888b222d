/*
 * Binding request; new ones get a random transaction id, parsed ones the received id.
 */
package fm.icelink;

public class STUNBindingRequest extends STUNMessage
{
	public STUNBindingRequest()
	{
		this(STUN.createTransactionId());
	}

	STUNBindingRequest(byte[] transactionId)
	{
		super(BindingMethod, STUNMessageType.Request, transactionId);
	}
}
