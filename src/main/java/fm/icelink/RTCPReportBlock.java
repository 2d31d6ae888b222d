/*
 * Holds one reception report block and converts it to and from its 24-byte wire form. The offsets
 * are 0 source, 4 fraction lost, 5 cumulative loss (3 bytes), 8 extended highest sequence number,
 * 12 jitter, 16 last sender report, 20 delay since it.
 */
package fm.icelink;

/**
 * One reception report block of a sender or receiver report (RFC 3550 section 6.4.1), 24 bytes.
 */
public class RTCPReportBlock
{
	private long _synchronizationSource;
	/**
	 * An 8-bit field, read back as 0 to 255; a short holds it without the sign problems of a byte.
	 */
	private short _fractionLost;
	/**
	 * Signed, since the 24-bit field can be negative when duplicates outnumber losses.
	 */
	private int _cumulativeNumberOfPacketsLost;
	private long _extendedHighestSequenceNumberReceived;
	private long _interarrivalJitter;
	private long _lastSenderReportTimestamp;
	private long _delaySinceLastSenderReport;

	public RTCPReportBlock(long synchronizationSource, short fractionLost, int cumulativeNumberOfPacketsLost, long extendedHighestSequenceNumberReceived, long interarrivalJitter, long lastSenderReportTimestamp, long delaySinceLastSenderReport)
	{
		_synchronizationSource = synchronizationSource;
		_fractionLost = fractionLost;
		_cumulativeNumberOfPacketsLost = cumulativeNumberOfPacketsLost;
		_extendedHighestSequenceNumberReceived = extendedHighestSequenceNumberReceived;
		_interarrivalJitter = interarrivalJitter;
		_lastSenderReportTimestamp = lastSenderReportTimestamp;
		_delaySinceLastSenderReport = delaySinceLastSenderReport;
	}

	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	public short getFractionLost()
	{
		return _fractionLost;
	}

	public int getCumulativeNumberOfPacketsLost()
	{
		return _cumulativeNumberOfPacketsLost;
	}

	public long getExtendedHighestSequenceNumberReceived()
	{
		return _extendedHighestSequenceNumberReceived;
	}

	public long getDelaySinceLastSenderReport()
	{
		return _delaySinceLastSenderReport;
	}

	void write(byte[] bytes, int offset)
	{
		RTCPPacket.writeInt(bytes, offset, _synchronizationSource, 4);
		// Only the low 8 bits are written.
		bytes[offset + 4] = (byte)_fractionLost;
		// Writing the low 3 bytes of the two's complement keeps the sign: -1 becomes FF FF FF.
		RTCPPacket.writeInt(bytes, offset + 5, _cumulativeNumberOfPacketsLost, 3);
		RTCPPacket.writeInt(bytes, offset + 8, _extendedHighestSequenceNumberReceived, 4);
		RTCPPacket.writeInt(bytes, offset + 12, _interarrivalJitter, 4);
		RTCPPacket.writeInt(bytes, offset + 16, _lastSenderReportTimestamp, 4);
		RTCPPacket.writeInt(bytes, offset + 20, _delaySinceLastSenderReport, 4);
	}

	/**
	 * The caller must ensure 24 bytes from offset exist; otherwise readInt throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static RTCPReportBlock read(byte[] bytes, int offset)
	{
		// The cumulative loss is a signed 24-bit number.
		int lost = (int)RTCPPacket.readInt(bytes, offset + 5, 3);
		// For FF FF FE the raw value is 0xFFFFFE. Its top bit is set, so subtracting 0x1000000
		// gives -2.
		if ((lost & 0x800000) != 0)
		{
			lost -= 0x1000000;
		}
		// The constructor's arguments follow the wire order. The fraction is masked so bytes 128
		// to 255 stay positive.
		return new RTCPReportBlock(RTCPPacket.readInt(bytes, offset, 4), (short)(bytes[offset + 4] & 0xFF), lost, RTCPPacket.readInt(bytes, offset + 8, 4), RTCPPacket.readInt(bytes, offset + 12, 4), RTCPPacket.readInt(bytes, offset + 16, 4), RTCPPacket.readInt(bytes, offset + 20, 4));
	}
}
