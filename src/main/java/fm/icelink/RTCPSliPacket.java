package fm.icelink;

/**
 * A slice loss indication (RFC 4585 section 6.3.2).
 */
public class RTCPSliPacket extends RTCPFeedbackPacket
{
	@Override
	int getPacketType()
	{
		return 206;
	}

	@Override
	int getFirstByteValue()
	{
		return 2;
	}
}
