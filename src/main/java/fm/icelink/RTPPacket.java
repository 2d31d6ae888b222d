package fm.icelink;

/**
 * An RTP packet (RFC 3550 section 5.1). Contributing sources and header extensions of a parsed
 * packet are skipped; padding is removed from the payload.
 */
public class RTPPacket
{
	private boolean _marker;
	private byte _payloadType;
	private int _sequenceNumber = -1;
	private long _timestamp;
	private long _synchronizationSource;
	private byte[] _payload;

	/**
	 * The sequence number starts at -1 and the synchronization source at 0, which the sending
	 * stream fills in.
	 */
	public RTPPacket()
	{
		this(new byte[0]);
	}

	public RTPPacket(byte[] payload)
	{
		_payload = payload;
	}

	public boolean getMarker()
	{
		return _marker;
	}
	public void setMarker(boolean value)
	{
		_marker = value;
	}

	public byte getPayloadType()
	{
		return _payloadType;
	}
	public void setPayloadType(byte value)
	{
		_payloadType = value;
	}

	public int getSequenceNumber()
	{
		return _sequenceNumber;
	}
	public void setSequenceNumber(int value)
	{
		_sequenceNumber = value;
	}

	public long getTimestamp()
	{
		return _timestamp;
	}
	public void setTimestamp(long value)
	{
		_timestamp = value;
	}

	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}
	public void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	public byte[] getPayload()
	{
		return _payload;
	}

	/**
	 * The fixed 12-byte header followed by the payload.
	 */
	public byte[] getBytes()
	{
		byte[] bytes = new byte[12 + _payload.length];
		bytes[0] = (byte)0x80;
		bytes[1] = (byte)((_marker ? 0x80 : 0) | (_payloadType & 0x7F));
		RTCPPacket.writeInt(bytes, 2, _sequenceNumber, 2);
		RTCPPacket.writeInt(bytes, 4, _timestamp, 4);
		RTCPPacket.writeInt(bytes, 8, _synchronizationSource, 4);
		System.arraycopy(_payload, 0, bytes, 12, _payload.length);
		return bytes;
	}

	/**
	 * The length of the header of an RTP packet, contributing sources and extension included, or
	 * -1 when the bytes are not RTP version 2 or too short.
	 */
	static int getHeaderLength(byte[] bytes, int length)
	{
		if (length < 12 || (bytes[0] & 0xC0) != 0x80)
		{
			return -1;
		}
		int headerLength = 12 + 4 * (bytes[0] & 0x0F);
		if ((bytes[0] & 0x10) != 0)
		{
			if (length < headerLength + 4)
			{
				return -1;
			}
			headerLength += 4 + 4 * (int)RTCPPacket.readInt(bytes, headerLength + 2, 2);
		}
		return (headerLength > length) ? -1 : headerLength;
	}

	/**
	 * Null when the bytes are not a valid RTP packet.
	 */
	public static RTPPacket parseBytes(byte[] bytes)
	{
		return parseBytes(bytes, bytes.length);
	}

	static RTPPacket parseBytes(byte[] bytes, int length)
	{
		int headerLength = getHeaderLength(bytes, length);
		if (headerLength < 0)
		{
			return null;
		}
		int payloadLength = length - headerLength;
		if ((bytes[0] & 0x20) != 0)
		{
			// The last byte counts the padding, itself included.
			int padding = bytes[length - 1] & 0xFF;
			if (padding == 0 || padding > payloadLength)
			{
				return null;
			}
			payloadLength -= padding;
		}
		byte[] payload = new byte[payloadLength];
		System.arraycopy(bytes, headerLength, payload, 0, payloadLength);
		RTPPacket packet = new RTPPacket(payload);
		packet.setMarker((bytes[1] & 0x80) != 0);
		packet.setPayloadType((byte)(bytes[1] & 0x7F));
		packet.setSequenceNumber((int)RTCPPacket.readInt(bytes, 2, 2));
		packet.setTimestamp(RTCPPacket.readInt(bytes, 4, 4));
		packet.setSynchronizationSource(RTCPPacket.readInt(bytes, 8, 4));
		return packet;
	}
}
