package fm.icelink;

/**
 * A success or error response to a STUNConnectionBindRequest.
 */
public class STUNConnectionBindResponse extends STUNMessage
{
	public STUNConnectionBindResponse(byte[] transactionId, boolean success)
	{
		super(ConnectionBindMethod, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
