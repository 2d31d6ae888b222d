package fm.icelink;

/**
 * A success or error response to a STUNCreatePermissionRequest.
 */
public class STUNCreatePermissionResponse extends STUNMessage
{
	public STUNCreatePermissionResponse(byte[] transactionId, boolean success)
	{
		super(CreatePermissionMethod, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
