package fm.icelink;

/**
 * An application layer feedback message (RFC 4585 section 6.4).
 */
public class RTCPAfbPacket extends RTCPFeedbackPacket
{
	@Override
	int getPacketType()
	{
		return 206;
	}

	@Override
	int getFirstByteValue()
	{
		return 15;
	}
}
