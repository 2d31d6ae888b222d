/*
 * Reads and writes the body shared by RTCP feedback messages: the sender's and media source's
 * synchronization sources, then feedback control information. Subclasses supply only the packet
 * type and format.
 */
package fm.icelink;

/**
 * A feedback message (RFC 4585 section 6.1): the sender's and the media source's synchronization
 * sources, then feedback control information, kept as it came.
 */
public abstract class RTCPFeedbackPacket extends RTCPPacket
{
	private long _packetSenderSynchronizationSource;
	private long _mediaSourceSynchronizationSource;
	/**
	 * Starts empty and has no setter, so a packet built in code writes just the two sources, an
	 * 8-byte body.
	 */
	private byte[] _feedbackControlInformation = new byte[0];

	public long getPacketSenderSynchronizationSource()
	{
		return _packetSenderSynchronizationSource;
	}
	public void setPacketSenderSynchronizationSource(long value)
	{
		_packetSenderSynchronizationSource = value;
	}

	public long getMediaSourceSynchronizationSource()
	{
		return _mediaSourceSynchronizationSource;
	}
	public void setMediaSourceSynchronizationSource(long value)
	{
		_mediaSourceSynchronizationSource = value;
	}

	@Override
	byte[] getBodyBytes()
	{
		byte[] bytes = new byte[8 + _feedbackControlInformation.length];
		writeInt(bytes, 0, _packetSenderSynchronizationSource, 4);
		writeInt(bytes, 4, _mediaSourceSynchronizationSource, 4);
		System.arraycopy(_feedbackControlInformation, 0, bytes, 8, _feedbackControlInformation.length);
		return bytes;
	}

	@Override
	void readBody(int firstByteValue, byte[] bytes, int offset, int length) throws Exception
	{
		// Both 4-byte sources are required; feedback control information may be empty.
		if (length < 8)
		{
			throw new Exception("RTCP feedback is too short.");
		}
		_packetSenderSynchronizationSource = readInt(bytes, offset, 4);
		_mediaSourceSynchronizationSource = readInt(bytes, offset + 4, 4);
		// Only whole words are kept: a 14-byte body gives (14 - 8) & ~3 = 4 bytes.
		_feedbackControlInformation = copy(bytes, offset + 8, (length - 8) & ~3);
	}
}
