package fm.icelink;

/**
 * The class of a STUN message; the order is that of the two class bits in the message type.
 */
public enum STUNMessageType
{
	Request,
	Indication,
	SuccessResponse,
	ErrorResponse
}
