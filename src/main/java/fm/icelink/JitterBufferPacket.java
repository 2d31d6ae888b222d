package fm.icelink;

/**
 * A received RTP packet held in a jitter buffer, with the stream and format it came for.
 */
public class JitterBufferPacket
{
	private RTPPacket _packet;
	private ICEMediaStream _mediaStream;
	private ICEMediaFormat _mediaFormat;

	public RTPPacket getPacket()
	{
		return _packet;
	}
	public void setPacket(RTPPacket value)
	{
		_packet = value;
	}

	ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}
	void setMediaStream(ICEMediaStream value)
	{
		_mediaStream = value;
	}

	ICEMediaFormat getMediaFormat()
	{
		return _mediaFormat;
	}
	void setMediaFormat(ICEMediaFormat value)
	{
		_mediaFormat = value;
	}
}
