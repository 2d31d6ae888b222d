/*
 * Holds a TURN-TCP connection id and converts it to and from a four-byte value that STUNMessage
 * writes and parses.
 */
package fm.icelink;

/**
 * CONNECTION-ID (RFC 6062): the unsigned 32-bit id of a TURN TCP peer connection.
 */
public class STUNConnectionIdAttribute extends STUNAttribute
{
	private long _connectionId;

	public STUNConnectionIdAttribute(long connectionId)
	{
		_connectionId = connectionId;
	}

	public long getConnectionId()
	{
		return _connectionId;
	}

	@Override
	byte[] getValueBytes()
	{
		// The cast keeps the low 32 bits, so ids up to 0xFFFFFFFF still encode as four bytes.
		return java.nio.ByteBuffer.allocate(4).putInt((int)getConnectionId()).array();
	}

	public static STUNConnectionIdAttribute fromValueBytes(byte[] valueBytes)
	{
		return (valueBytes.length < 4) ? null : new STUNConnectionIdAttribute(fm.BitAssistant.toLongFromIntegerNetwork(valueBytes, 0));
	}
}
