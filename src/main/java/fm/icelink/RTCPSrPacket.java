/*
 * Holds a sender report of packet type 200, whose 20-byte info block carries an 8-byte NTP
 * timestamp, then a 4-byte RTP timestamp, packet count and octet count. The public constructor
 * converts a Date to NTP form with NetworkTimeProtocol, and getTimestamp converts it back.
 * writeInfo and readInfo use the same offsets, so a change to one must be mirrored in the other.
 */
package fm.icelink;

import java.util.Date;

/**
 * A sender report (RFC 3550 section 6.4.1): NTP and RTP timestamps and the sender's packet and
 * octet counts.
 */
public class RTCPSrPacket extends RTCPReportPacket
{
	private long _ntpTimestamp;
	private long _rtpTimestamp;
	private long _packetCount;
	private long _octetCount;

	RTCPSrPacket()
	{
	}

	public RTCPSrPacket(long synchronizationSource, Date timestamp, long rtpTimestamp, long packetCount, long octetCount)
	{
		setSynchronizationSource(synchronizationSource);
		_ntpTimestamp = NetworkTimeProtocol.dateTimeToNTP(timestamp);
		_rtpTimestamp = rtpTimestamp;
		_packetCount = packetCount;
		_octetCount = octetCount;
	}

	public Date getTimestamp()
	{
		return NetworkTimeProtocol.ntpToDateTime(_ntpTimestamp);
	}

	public long getRtpTimestamp()
	{
		return _rtpTimestamp;
	}

	public long getOctetCount()
	{
		return _octetCount;
	}

	@Override
	int getPacketType()
	{
		return 200;
	}

	@Override
	int getInfoLength()
	{
		// 8 + 4 + 4 + 4 bytes, matching the offsets used in writeInfo and readInfo.
		return 20;
	}

	@Override
	void writeInfo(byte[] bytes, int offset)
	{
		writeInt(bytes, offset, _ntpTimestamp, 8);
		writeInt(bytes, offset + 8, _rtpTimestamp, 4);
		writeInt(bytes, offset + 12, _packetCount, 4);
		writeInt(bytes, offset + 16, _octetCount, 4);
	}

	@Override
	void readInfo(byte[] bytes, int offset)
	{
		_ntpTimestamp = readInt(bytes, offset, 8);
		_rtpTimestamp = readInt(bytes, offset + 8, 4);
		_packetCount = readInt(bytes, offset + 12, 4);
		_octetCount = readInt(bytes, offset + 16, 4);
	}
}
