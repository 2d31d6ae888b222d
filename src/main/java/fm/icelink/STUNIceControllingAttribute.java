package fm.icelink;

/**
 * ICE-CONTROLLING (RFC 5245): the sender's role, with the 64-bit tie-breaker that settles a conflict.
 */
public class STUNIceControllingAttribute extends STUNAttribute
{
	private long _tieBreaker;

	public STUNIceControllingAttribute(long tieBreaker)
	{
		_tieBreaker = tieBreaker;
	}

	public long getTieBreaker()
	{
		return _tieBreaker;
	}

	@Override
	byte[] getValueBytes()
	{
		return java.nio.ByteBuffer.allocate(8).putLong(getTieBreaker()).array();
	}

	public static STUNIceControllingAttribute fromValueBytes(byte[] valueBytes)
	{
		return (valueBytes.length < 8) ? null : new STUNIceControllingAttribute(fm.BitAssistant.toLongNetwork(valueBytes, 0));
	}
}
