/*
 * Builds a picture loss indication, a feedback message with format 1 and no feedback control
 * information.
 */
package fm.icelink;

/**
 * A picture loss indication (RFC 4585 section 6.3.1).
 */
public class RTCPPliPacket extends RTCPFeedbackPacket
{
	/**
	 * Used by the parser, where readBody fills in both sources.
	 */
	RTCPPliPacket()
	{
	}

	/**
	 * The sender's source is left at 0 unless set afterwards.
	 */
	public RTCPPliPacket(long mediaSourceSynchronizationSource)
	{
		setMediaSourceSynchronizationSource(mediaSourceSynchronizationSource);
	}

	@Override
	int getPacketType()
	{
		return 206;
	}

	@Override
	int getFirstByteValue()
	{
		return 1;
	}
}
