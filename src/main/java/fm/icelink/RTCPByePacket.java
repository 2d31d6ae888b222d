/*
 * Reads and writes a BYE body. The source count goes in the header's 5-bit field, and the optional
 * reason follows the sources as a length byte plus UTF-8 text, zero-padded to a word.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * A goodbye (RFC 3550 section 6.6): the sources leaving and an optional reason.
 */
public class RTCPByePacket extends RTCPPacket
{
	private long[] _synchronizationSources;
	private String _reasonForLeaving;

	/**
	 * Used when parsing; the source array stays null until readBody fills it.
	 */
	RTCPByePacket()
	{
	}

	public RTCPByePacket(long[] synchronizationSources)
	{
		_synchronizationSources = synchronizationSources;
	}

	public long[] getSynchronizationSources()
	{
		return _synchronizationSources;
	}

	/**
	 * Null when none was given.
	 */
	public String getReasonForLeaving()
	{
		return _reasonForLeaving;
	}
	public void setReasonForLeaving(String value)
	{
		_reasonForLeaving = value;
	}

	@Override
	int getPacketType()
	{
		return 203;
	}

	@Override
	int getFirstByteValue()
	{
		return _synchronizationSources.length;
	}

	@Override
	byte[] getBodyBytes()
	{
		byte[] reason = (_reasonForLeaving == null) ? new byte[0] : _reasonForLeaving.getBytes(StandardCharsets.UTF_8);
		// The reason's length must fit in one byte, so at most 255 encoded bytes are written.
		int reasonLength = Math.min(reason.length, 255);
		// The sources take 4 bytes each; the reason, if any, starts right after them.
		int length = 4 * _synchronizationSources.length;
		// The reason is a length byte and the text, padded with zeros to a 32-bit boundary.
		byte[] bytes = new byte[length + ((_reasonForLeaving == null) ? 0 : (reasonLength + 4) & ~3)];
		for (int i = 0; i < _synchronizationSources.length; i++)
		{
			writeInt(bytes, 4 * i, _synchronizationSources[i], 4);
		}
		if (_reasonForLeaving != null)
		{
			bytes[length] = (byte)reasonLength;
			System.arraycopy(reason, 0, bytes, length + 1, reasonLength);
		}
		return bytes;
	}

	@Override
	void readBody(int firstByteValue, byte[] bytes, int offset, int length) throws Exception
	{
		// The body must hold every source the header counts, 4 bytes each.
		if (length < 4 * firstByteValue)
		{
			throw new Exception("RTCP goodbye is too short.");
		}
		_synchronizationSources = new long[firstByteValue];
		for (int i = 0; i < firstByteValue; i++)
		{
			_synchronizationSources[i] = readInt(bytes, offset + 4 * i, 4);
		}
		int reasonOffset = 4 * firstByteValue;
		// Any bytes after the sources are taken as the reason; with none, the reason stays null.
		if (length > reasonOffset)
		{
			int reasonLength = bytes[offset + reasonOffset] & 0xFF;
			// The declared reason length must fit in the body. Padding bytes after the text are
			// ignored.
			if (reasonOffset + 1 + reasonLength > length)
			{
				throw new Exception("RTCP goodbye reason is too long.");
			}
			_reasonForLeaving = new String(bytes, offset + reasonOffset + 1, reasonLength, StandardCharsets.UTF_8);
		}
	}
}
