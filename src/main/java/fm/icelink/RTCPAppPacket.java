/*
 * Reads and writes the body of an RTCP APP packet. The subtype rides in the header's 5-bit field,
 * and the body is the source followed by the name and data kept as one byte block.
 */
package fm.icelink;

/**
 * An application-defined packet (RFC 3550 section 6.7): subtype, source, 4-character name and
 * data.
 */
public class RTCPAppPacket extends RTCPPacket
{
	private int _subtype;
	private long _synchronizationSource;
	/**
	 * Defaults to a 4-byte all-zero name with no data, so a fresh packet still writes an 8-byte
	 * body.
	 */
	private byte[] _nameAndData = new byte[4];

	@Override
	int getPacketType()
	{
		return 204;
	}

	@Override
	int getFirstByteValue()
	{
		return _subtype;
	}

	@Override
	byte[] getBodyBytes()
	{
		byte[] bytes = new byte[4 + _nameAndData.length];
		writeInt(bytes, 0, _synchronizationSource, 4);
		System.arraycopy(_nameAndData, 0, bytes, 4, _nameAndData.length);
		return bytes;
	}

	@Override
	void readBody(int firstByteValue, byte[] bytes, int offset, int length) throws Exception
	{
		// The body needs at least the 4-byte source and the 4-byte name.
		if (length < 8)
		{
			throw new Exception("RTCP application packet is too short.");
		}
		_subtype = firstByteValue;
		_synchronizationSource = readInt(bytes, offset, 4);
		// Keeps whole words only: a 13-byte body gives (13 - 4) & ~3 = 8 bytes of name and data,
		// dropping the last byte.
		_nameAndData = copy(bytes, offset + 4, (length - 4) & ~3);
	}
}
