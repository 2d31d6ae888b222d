package fm.icelink;

/**
 * A success or error response to a STUNConnectRequest.
 */
public class STUNConnectResponse extends STUNMessage
{
	public STUNConnectResponse(byte[] transactionId, boolean success)
	{
		super(ConnectMethod, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
