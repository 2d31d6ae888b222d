/*
 * Defines a receiver report as packet type 201 with no sender-info block: its info length is zero,
 * and writing or reading the info does nothing.
 */
package fm.icelink;

/**
 * A receiver report (RFC 3550 section 6.4.2).
 */
public class RTCPRrPacket extends RTCPReportPacket
{
	RTCPRrPacket()
	{
	}

	public RTCPRrPacket(long synchronizationSource)
	{
		setSynchronizationSource(synchronizationSource);
	}

	@Override
	int getPacketType()
	{
		return 201;
	}

	@Override
	int getInfoLength()
	{
		return 0;
	}

	@Override
	void writeInfo(byte[] bytes, int offset)
	{
	}

	@Override
	void readInfo(byte[] bytes, int offset)
	{
	}
}
