package fm.icelink;

/**
 * A success or error response to a STUNAllocateRequest.
 */
public class STUNAllocateResponse extends STUNMessage
{
	public STUNAllocateResponse(byte[] transactionId, boolean success)
	{
		super(AllocateMethod, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
