package fm.icelink;

/**
 * A generic negative acknowledgement (RFC 4585 section 6.2.1).
 */
public class RTCPGenericNackPacket extends RTCPFeedbackPacket
{
	@Override
	int getPacketType()
	{
		return 205;
	}

	@Override
	int getFirstByteValue()
	{
		return 1;
	}
}
