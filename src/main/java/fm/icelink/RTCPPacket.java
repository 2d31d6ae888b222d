package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * One RTCP packet (RFC 3550 section 6, RFC 4585 section 6): a 4-byte header (version 2, padding,
 * a 5-bit count or format, the packet type, the length in 32-bit words less one) and a body that
 * each kind reads and writes. Packets travel as compound packets.
 */
public abstract class RTCPPacket
{
	abstract int getPacketType();

	/**
	 * The 5-bit field of the first byte: a count for reports, SDES and BYE, a format for feedback.
	 */
	abstract int getFirstByteValue();

	/**
	 * The body after the header, a multiple of 4 bytes long.
	 */
	abstract byte[] getBodyBytes() throws Exception;

	abstract void readBody(int firstByteValue, byte[] bytes, int offset, int length) throws Exception;

	public byte[] getBytes() throws Exception
	{
		byte[] body = getBodyBytes();
		byte[] bytes = new byte[4 + body.length];
		bytes[0] = (byte)(0x80 | (getFirstByteValue() & 0x1F));
		bytes[1] = (byte)getPacketType();
		writeInt(bytes, 2, body.length / 4, 2);
		System.arraycopy(body, 0, bytes, 4, body.length);
		return bytes;
	}

	/**
	 * The compound packet: the packets one after another.
	 */
	public static byte[] getBytes(RTCPPacket[] packets) throws Exception
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (RTCPPacket packet : packets)
		{
			stream.write(packet.getBytes());
		}
		return stream.toByteArray();
	}

	/**
	 * True when the second byte is an RTCP packet type, which tells RTCP from RTP on a multiplexed
	 * port (RFC 5761 section 4).
	 */
	static boolean isRTCP(byte[] bytes, int length)
	{
		return length >= 8 && (bytes[0] & 0xC0) == 0x80 && (bytes[1] & 0xFF) >= 192 && (bytes[1] & 0xFF) <= 223;
	}

	/**
	 * The parts of a compound packet; kinds not listed here are skipped. Null when the bytes are
	 * not a well-formed compound packet.
	 */
	public static RTCPPacket[] parseBytes(byte[] bytes)
	{
		return parseBytes(bytes, bytes.length);
	}

	static RTCPPacket[] parseBytes(byte[] bytes, int length)
	{
		ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
		int offset = 0;
		try
		{
			while (offset < length)
			{
				if (length - offset < 4 || (bytes[offset] & 0xC0) != 0x80)
				{
					return null;
				}
				int firstByteValue = bytes[offset] & 0x1F;
				int packetType = bytes[offset + 1] & 0xFF;
				int packetLength = 4 * ((int)readInt(bytes, offset + 2, 2) + 1);
				if (offset + packetLength > length)
				{
					return null;
				}
				int bodyLength = packetLength - 4;
				if ((bytes[offset] & 0x20) != 0)
				{
					int padding = bytes[offset + packetLength - 1] & 0xFF;
					if (padding == 0 || padding > bodyLength)
					{
						return null;
					}
					bodyLength -= padding;
				}
				RTCPPacket packet = create(packetType, firstByteValue);
				if (packet != null)
				{
					packet.readBody(firstByteValue, bytes, offset + 4, bodyLength);
					packets.add(packet);
				}
				offset += packetLength;
			}
		}
		catch (Exception ex)
		{
			return null;
		}
		return packets.toArray(new RTCPPacket[0]);
	}

	private static RTCPPacket create(int packetType, int firstByteValue)
	{
		switch (packetType)
		{
			case 200: return new RTCPSrPacket();
			case 201: return new RTCPRrPacket();
			case 202: return new RTCPSdesPacket();
			case 203: return new RTCPByePacket();
			case 204: return new RTCPAppPacket();
			case 205: return (firstByteValue == 1) ? new RTCPGenericNackPacket() : null;
			case 206:
				switch (firstByteValue)
				{
					case 1: return new RTCPPliPacket();
					case 2: return new RTCPSliPacket();
					case 3: return new RTCPRpsiPacket();
					case 15: return new RTCPAfbPacket();
				}
		}
		return null;
	}

	static long readInt(byte[] bytes, int offset, int byteCount) throws ArrayIndexOutOfBoundsException
	{
		long value = 0;
		for (int i = 0; i < byteCount; i++)
		{
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		}
		return value;
	}

	static void writeInt(byte[] bytes, int offset, long value, int byteCount)
	{
		for (int i = byteCount - 1; i >= 0; i--)
		{
			bytes[offset + i] = (byte)value;
			value >>= 8;
		}
	}

	static byte[] copy(byte[] bytes, int offset, int length)
	{
		byte[] copy = new byte[length];
		System.arraycopy(bytes, offset, copy, 0, length);
		return copy;
	}
}
