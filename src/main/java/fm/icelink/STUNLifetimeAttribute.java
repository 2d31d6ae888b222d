/*
 * Holds an allocation lifetime in seconds and converts it to and from a four-byte big-endian value
 * for STUNMessage.
 */
package fm.icelink;

/**
 * LIFETIME: the seconds an allocation lives without a refresh.
 */
public class STUNLifetimeAttribute extends STUNAttribute
{
	private int _lifetime;

	public STUNLifetimeAttribute(int lifetime)
	{
		_lifetime = lifetime;
	}

	public int getLifetime()
	{
		return _lifetime;
	}

	@Override
	byte[] getValueBytes()
	{
		return java.nio.ByteBuffer.allocate(4).putInt(getLifetime()).array();
	}

	public static STUNLifetimeAttribute fromValueBytes(byte[] valueBytes)
	{
		// A value under four bytes gives null, so STUNMessage drops the attribute.
		return (valueBytes.length < 4) ? null : new STUNLifetimeAttribute((int)fm.BitAssistant.toLongFromIntegerNetwork(valueBytes, 0));
	}
}
