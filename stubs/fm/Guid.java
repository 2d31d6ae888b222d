// Stand-in for the outside fm core library: a random 128-bit identifier.
package fm;

import java.nio.ByteBuffer;
import java.util.UUID;

public class Guid
{
	private UUID _uuid;

	private Guid(UUID uuid)
	{
		_uuid = uuid;
	}

	public static Guid newGuid()
	{
		return new Guid(UUID.randomUUID());
	}

	public byte[] toByteArray()
	{
		return ByteBuffer.allocate(16).putLong(_uuid.getMostSignificantBits()).putLong(_uuid.getLeastSignificantBits()).array();
	}

	public String toString()
	{
		return _uuid.toString();
	}

	public boolean equals(Object obj)
	{
		return obj instanceof Guid && ((Guid)obj)._uuid.equals(_uuid);
	}

	public int hashCode()
	{
		return _uuid.hashCode();
	}
}
