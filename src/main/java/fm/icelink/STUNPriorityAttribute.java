package fm.icelink;

/**
 * PRIORITY (RFC 5245): the priority a peer-reflexive candidate learned from this check would get.
 */
public class STUNPriorityAttribute extends STUNAttribute
{
	private int _priority;

	public STUNPriorityAttribute(int priority)
	{
		_priority = priority;
	}

	public int getPriority()
	{
		return _priority;
	}

	@Override
	byte[] getValueBytes()
	{
		return java.nio.ByteBuffer.allocate(4).putInt(getPriority()).array();
	}

	public static STUNPriorityAttribute fromValueBytes(byte[] valueBytes)
	{
		return (valueBytes.length < 4) ? null : new STUNPriorityAttribute((int)fm.BitAssistant.toLongFromIntegerNetwork(valueBytes, 0));
	}
}
