package fm.icelink;

/**
 * A success or error response to a STUNRefreshRequest.
 */
public class STUNRefreshResponse extends STUNMessage
{
	public STUNRefreshResponse(byte[] transactionId, boolean success)
	{
		super(RefreshMethod, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
