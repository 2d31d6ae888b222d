package fm.icelink;

/**
 * A source description (RFC 3550 section 6.5). Its chunks are kept as they came.
 */
public class RTCPSdesPacket extends RTCPPacket
{
	private int _chunkCount;
	private byte[] _chunks = new byte[0];

	@Override
	int getPacketType()
	{
		return 202;
	}

	@Override
	int getFirstByteValue()
	{
		return _chunkCount;
	}

	@Override
	byte[] getBodyBytes()
	{
		return _chunks;
	}

	@Override
	void readBody(int firstByteValue, byte[] bytes, int offset, int length)
	{
		_chunkCount = firstByteValue;
		_chunks = copy(bytes, offset, length & ~3);
	}
}
