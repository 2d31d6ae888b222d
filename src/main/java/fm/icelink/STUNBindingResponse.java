package fm.icelink;

/**
 * A success or error response to a STUNBindingRequest.
 */
public class STUNBindingResponse extends STUNMessage
{
	public STUNBindingResponse(byte[] transactionId, boolean success)
	{
		super(BindingMethod, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
