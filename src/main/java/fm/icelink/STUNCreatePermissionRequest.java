/*
 * CreatePermission request; new ones get a random transaction id, parsed ones the received id.
 */
package fm.icelink;

public class STUNCreatePermissionRequest extends STUNMessage
{
	public STUNCreatePermissionRequest()
	{
		this(STUN.createTransactionId());
	}

	STUNCreatePermissionRequest(byte[] transactionId)
	{
		super(CreatePermissionMethod, STUNMessageType.Request, transactionId);
	}
}
