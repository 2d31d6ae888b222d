package fm.icelink;

/**
 * A reference picture selection indication (RFC 4585 section 6.3.3).
 */
public class RTCPRpsiPacket extends RTCPFeedbackPacket
{
	@Override
	int getPacketType()
	{
		return 206;
	}

	@Override
	int getFirstByteValue()
	{
		return 3;
	}
}
